/*
 * Builds the root node of a schema tree and wires its four folders. createSchemaChildren registers
 * data trees, entities, views and tables with a SchemaEditorChildren in that order, which is also
 * their display order, each with its own child list and context actions. Actions are bound to the
 * schema through a throwaway leaf node carrying the schema provider, so they act on this schema
 * whatever is selected. The node puts a SchemaDisplayOptions in its cookie set, which any
 * descendant reaches through findDisplayOptions by walking up the parent chain.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.NewJChemEntityAction;
import com.im.ijc.core.api.actions.NewJChemEntityWithoutDataTreeAction;
import com.im.ijc.core.api.actions.NewPivotEntityAction;
import com.im.ijc.core.api.actions.NewPivotEntityWithoutDataTreeAction;
import com.im.ijc.core.api.actions.NewSqlEntityAction;
import com.im.ijc.core.api.actions.NewSqlEntityWithoutDataTreeAction;
import com.im.ijc.core.api.actions.NewStandardEntityAction;
import com.im.ijc.core.api.actions.NewStandardEntityWithoutDataTreeAction;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.nodes.customizers.RootNodeCustomizer;

import java.awt.Component;
import java.util.EnumSet;
import java.util.logging.Logger;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

/**
 * Node for SchemaEditor.
 * 
 */

public class SchemaEditorNode extends DFItemAbstractNode<DFSchema> {

    private static final Logger log = Logger.getLogger(SchemaEditorNode.class.getName());

    /**
     * There is one options object per schema node. It is registered as a cookie in the constructor
     * so that descendant nodes can find it.
     */
    private SchemaDisplayOptions displayOptions = new SchemaDisplayOptions();
    /**
     * Constructor of SchemaEditorNode. Uses for initialisation of root node.
     *
     * @param schema SchemaEditor
     */
    public SchemaEditorNode(DFSchema schema) {
        super(schema, null, createSchemaChildren(schema));
        // The schema provider is added as a cookie so that actions invoked on this node see the
        // schema.
        SchemaProviderCookie sch = DIFUtilities.findCapability(
                schema, SchemaProviderCookie.class);
        getCookieSet().add(sch);
        getCookieSet().add(displayOptions);
    }

    @Override
    public String getDisplayName() {
        // The display name is built from the node name, which setName below refuses to change.
        return NbBundle.getMessage(SchemaEditorNode.class, "SchemaEditorNode_DisplayName", getName());
    }

    public static SchemaEditorChildren createSchemaChildren(DFSchema schema) {
        SchemaEditorChildren children = new SchemaEditorChildren(schema);

        //entities should be promotable but not views
        TableChildren.EntityTableMapper tableMap = new TableChildren.EntityTableMapper(schema);
        tableMap.setIgnoreViews(true);
        
        SchemaEntityChildren entityChildren = new SchemaEntityChildren(schema);

        TableChildren tableChildren = new TableChildren(schema, tableMap);
        
        // A separate menu that offers only views for promotion; its label and empty-popup text
        // replace the defaults.
        NotPromotedTablesSubMenu promoteViewMenu = new NotPromotedTablesSubMenu(schema, EnumSet.of(DBTableInfo.Type.VIEW));
        promoteViewMenu.setMenuLabel(NbBundle.getMessage(SchemaEditorNode.class, "SchemaEditorNode.lbl.promoteView"));
        promoteViewMenu.setEmptyPopup(NbBundle.getMessage(SchemaEditorNode.class, "SchemaEditorChildre.emptyViewPopup"));

        // Context actions of the data trees folder: four entity creators bound to the schema, a
        // submenu that derives a data tree from an entity, and a trailing null that platform menus
        // render as a separator.
        children.addItem(SchemaEditorChildren.FolderType.DATA_TREES,
                new SchemaDataTreeChildren(schema),
                new Action[]{
                    createActionForSchema(schema, SystemAction.get(NewJChemEntityAction.class)),
                    createActionForSchema(schema, SystemAction.get(NewStandardEntityAction.class)),
                    createActionForSchema(schema, SystemAction.get(NewSqlEntityAction.class)),
                    createActionForSchema(schema, SystemAction.get(NewPivotEntityAction.class)),
                    new DataTreeFromEntitySubMenu(schema),
                    null,});
        // The entities folder offers the creators that skip the data tree, plus submenus for
        // promoting tables and, through promoteViewMenu, views.
        children.addItem(
                SchemaEditorChildren.FolderType.ENTITIES,
                entityChildren,
                new Action[]{
                    createActionForSchema(schema, SystemAction.get(NewJChemEntityWithoutDataTreeAction.class)),
                    createActionForSchema(schema, SystemAction.get(NewStandardEntityWithoutDataTreeAction.class)),
                    createActionForSchema(schema, SystemAction.get(NewSqlEntityWithoutDataTreeAction.class)),
                    createActionForSchema(schema, SystemAction.get(NewPivotEntityWithoutDataTreeAction.class)),
                    new NotPromotedTablesSubMenu(schema, EnumSet.of(DBTableInfo.Type.TABLE)),
                    promoteViewMenu,});
        
        // The views and tables folders get empty action arrays, so their folder nodes show no
        // context actions.
        children.addItem(SchemaEditorChildren.FolderType.VIEWS, new DBViewChildren(schema), new Action[]{});

        children.addItem(SchemaEditorChildren.FolderType.TABLES, tableChildren, new Action[]{});

        return children;
    }

    /**
     * Searches the node and then each ancestor for SchemaDisplayOptions, returning the first one
     * found, or null once the root is passed without one. Precondition: node is non-null, since
     * the loop reads it before the first test.
     */
    static SchemaDisplayOptions findDisplayOptions(Node node) {
        do {
            SchemaDisplayOptions opts = node.getCookie(SchemaDisplayOptions.class);
            if (opts != null) {
                return opts;
            }
            node = node.getParentNode();
        } while(node != null);
        return null;
    }
    
    /**
     * Wraps the schema provider in a leaf node and gives the action a lookup holding just that
     * node, so the context-aware instance is enabled for this schema alone.
     */
    private static Action createActionForSchema(DFSchema schema, CookieAction action) {
        Lookup lkp = Lookups.singleton(DIFUtilities.findCapability(schema, SchemaProviderCookie.class));

        Node n = new AbstractNode(Children.LEAF, lkp);
        return action.createContextAwareInstance(Lookups.singleton(n));
    }

    @Override
    /**
     * This method is not supposed to be used in SchemaEditorNode.
     */
    public void setName(String name) {
        throw new UnsupportedOperationException("Schema cannot be edited this way");
    }

    @Override
    public Component getCustomizer() {
        // A new customizer is created on every call.
        return new RootNodeCustomizer();
    }
}
