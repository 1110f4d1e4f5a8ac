/*
 * A node action that works on exactly one node whose lookup offers a PromotableToEntity. It opens
 * the schema editor for that entity's schema and selects the entity there. enable and
 * performAction both use getEntity, so the action is enabled only when performAction will find an
 * entity.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.ijc.core.api.ui.DFItemTCRegistry;
import com.im.ijc.core.nodes.PromotableToEntity;
import com.im.ijc.core.ui.SchemaEditorTopComponent;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.util.actions.NodeAction;

public final class SelectEntityAction extends NodeAction {

    protected void performAction(Node[] activatedNodes) {
      DFEntity entity = getEntity(activatedNodes);
      if (entity != null)
      {
        DFSchema schema = DFSchemas.find(entity);
        DFItemTCRegistry<DFSchema, SchemaEditorTopComponent> schemaRegistry = SchemaEditorTopComponent.getSchemaRegistry();
        // Opens or brings up the editor first, so that getIfOpened can return it; the null check
        // covers an editor that did not end up open.
        schemaRegistry.open(schema);
        SchemaEditorTopComponent schemaTc = schemaRegistry.getIfOpened(schema);
        if (schemaTc != null)
          schemaTc.selectEntity(entity);
      }
    }

    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    public String getName() {
        return NbBundle.getMessage(SelectEntityAction.class, "CTL_SelectEntityAction");
    }
    @Override
    protected void initialize() {
        super.initialize();
        // Tells the NetBeans menu code not to show an icon for this action in menus.
        putValue("noIconInMenu", Boolean.TRUE);
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    protected boolean enable(Node[] nodes)
    {
      return getEntity(nodes) != null;
    }
    
    /**
     * Returns null for zero or several nodes, or when the single node's lookup has no
     * PromotableToEntity; otherwise returns whatever getEntity yields, possibly null.
     */
    private DFEntity getEntity(Node[] nodes)
    {
      if (nodes.length == 1)
      {
        PromotableToEntity pte = nodes[0].getLookup().lookup(PromotableToEntity.class);
        if (pte != null)
          return pte.getEntity();
      }
      return null;
    }    
}
