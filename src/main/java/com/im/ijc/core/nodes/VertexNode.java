/*
 * Presents one data tree vertex as a node whose children come from a VertexChildren built on the
 * same vertex. A single listener is registered weakly on both the vertex and its entity. It
 * rebuilds the children when an "edges" event arrives and refreshes the node name on a "name"
 * event. The node puts itself and an EntityCookie for the vertex's entity in its cookie set, and
 * it also supplies a lazily built customizer, an icon taken from the incoming edge or the entity,
 * and a context menu of creation actions.
 */
package com.im.ijc.core.nodes;

import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.capabilities.InfoCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.ijc.core.api.actions.DeleteVertexAction;
import com.im.ijc.core.api.actions.NewDFFieldAction;
import com.im.ijc.core.api.actions.NewDFFieldCalculatedAction;
import com.im.ijc.core.api.actions.NewDFFieldChemTermsAction;
import com.im.ijc.core.api.actions.NewDetailEntityAction;
import com.im.ijc.core.api.actions.NewVertexAction;
import com.im.ijc.core.api.cookie.DFItemOperationProvider;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.VertexCookie;
import com.im.ijc.core.edit.datatree.VertexChildren;
import com.im.ijc.core.edit.datatree.VertexCustomizer;

import java.awt.Component;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 * Default <code>DFVertex</code> node.
 *
 */
public class VertexNode extends AbstractNode implements VertexCookie,
        DFItemOperationProvider, InfoCapability {

    private DFDataTree.Vertex vertex;
    private VertexCustomizer customizer;
    private PropertyChangeListener vertexAndEntityPCL;

    /** Creates a new instance of VertexNode */
    public VertexNode(DFDataTree.Vertex vertex, boolean initializeDispName) {
        super(new VertexChildren(vertex));
        this.vertex = vertex;
        vertexAndEntityPCL = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                if ("edges".equals(evt.getPropertyName())) { //NOI18N
                    // Replaces the whole children object so that added or removed edges show up;
                    // the old VertexChildren is discarded, not updated.
                    setChildren(new VertexChildren(vertex));
                } else if ("name".equals(evt.getPropertyName())) {
                    // "name" events from either the vertex or its entity end up here; only the
                    // programmatic name is refreshed, not the display name.
                    updateState();
                }
            }
        };
        // Passing the entity as the source lets the weak wrapper detach itself from the entity
        // once vertexAndEntityPCL has been collected.
        vertex.getEntity().addPropertyChangeListener(WeakListeners.
                propertyChange(
                vertexAndEntityPCL, vertex.getEntity()));
        vertex.addPropertyChangeListener(WeakListeners.propertyChange(
                vertexAndEntityPCL, vertex));
        // Adding the node itself makes it findable through its lookup as VertexCookie,
        // DFItemOperationProvider and InfoCapability.
        getCookieSet().add(this);
        getCookieSet().add(new EntityCookie() {

            public DFEntity getItem() {
                // The entity is read from the vertex on every call, so the cookie reports the
                // vertex's current entity rather than one captured at construction.
                return vertex.getEntity();
            }
        });
        // When this is false, neither name is set here; a later "name" event still sets the name
        // through updateState, but this class never sets the display name in that case.
        if (initializeDispName) {
            super.setName(vertex.getEntity().getName());
            setDisplayName(vertex.getEntity().getName());
        }
    }

    private void updateState() {
        super.setName(vertex.getEntity().getName());
    }

    /**
     * Handles only "name" events, with the same effect as the name branch of vertexAndEntityPCL.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("name".equals(evt.getPropertyName())) { //NOI18N
            updateState();
        }
    }

    @Override
    public Component getCustomizer() {
        // Built on the first request and bound to the vertex once; later calls return the same
        // instance.
        if (customizer == null) {
            customizer = new VertexCustomizer();
            customizer.setObject(vertex);
        }
        return customizer;
    }

    public DFDataTree.Vertex getVertex() {
        return vertex;
    }

    @Override
    public Image getOpenedIcon(int type) {
        return getIcon(type);
    }

    @Override
    public Image getIcon(int type) {
        // With no incoming edge, the entity's icon is used; otherwise the icon comes from the
        // edge.
        DFDataTree.Edge incomingEdge = vertex.getIncomingEdge();
        if (incomingEdge != null) {
            return CommonImageUtilities.findIcon(incomingEdge);
        } else {
            return CommonImageUtilities.findIcon(vertex.getEntity());
        }
    }

    @Override
    public Action getAction(String actionKey) {
        if ("delete".equals(actionKey)) { //NOI18N
            // Only the "delete" key is mapped; every other key yields null.
            return SystemAction.get(DeleteVertexAction.class);
        } else {
            return null;
        }
    }

    public Action[] getActions(boolean context) {

        // The null entry becomes a menu separator; the last item is a submenu built for the
        // vertex's entity.
        return new Action[]{
                    SystemAction.get(NewVertexAction.class),
                    SystemAction.get(NewDetailEntityAction.class),
                    null,
                    SystemAction.get(NewDFFieldAction.class),
                    SystemAction.get(NewDFFieldChemTermsAction.class),
                    SystemAction.get(NewDFFieldCalculatedAction.class),
                    new NotPromotedColumnsSubMenu(vertex.getEntity())
                };
    }

    public String getTooltip() {
        return NbBundle.getMessage(VertexNode.class,
                "VertexNode.tooltip", vertex.getEntity().getName());
    }
}
