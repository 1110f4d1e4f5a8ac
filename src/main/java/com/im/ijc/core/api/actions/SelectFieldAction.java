/*
 * A node action that works on exactly one node whose lookup holds a SchemaFieldNode. It opens the
 * schema editor for the field's schema and selects the field there. enable and performAction share
 * getField, so the action is enabled only when a field will be found.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.ijc.core.api.ui.DFItemTCRegistry;
import com.im.ijc.core.nodes.SchemaFieldNode;
import com.im.ijc.core.ui.SchemaEditorTopComponent;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.util.actions.NodeAction;

public final class SelectFieldAction extends NodeAction {

  protected void performAction(Node[] activatedNodes) {
    DFField field = getField(activatedNodes);
    if (field != null) {
      DFSchema schema = DFSchemas.find(field);
      DFItemTCRegistry<DFSchema, SchemaEditorTopComponent> schemaRegistry = SchemaEditorTopComponent.
          getSchemaRegistry();
      // The editor must be opened before getIfOpened can return it; if it still is not open, no
      // field is selected.
      schemaRegistry.open(schema);
      SchemaEditorTopComponent schemaTc = schemaRegistry.getIfOpened(schema);
      if (schemaTc != null) {
        schemaTc.selectField(field);
      }
    }
  }

  protected int mode() {
    return CookieAction.MODE_EXACTLY_ONE;
  }

  public String getName() {
    return NbBundle.getMessage(SelectFieldAction.class, "CTL_SelectFieldAction");
  }

  @Override
  protected void initialize() {
    super.initialize();
    putValue("noIconInMenu", Boolean.TRUE);
  }

  public HelpCtx getHelpCtx() {
    return HelpCtx.DEFAULT_HELP;
  }

  @Override
  protected boolean asynchronous() {
    return false;
  }

  protected boolean enable(Node[] nodes) {
    return getField(nodes) != null;
  }

  /**
   * Null unless exactly one node is active and its lookup contains a SchemaFieldNode.
   */
  private DFField getField(Node[] nodes) {
    if (nodes.length == 1) {
      SchemaFieldNode node = nodes[0].getLookup().lookup(SchemaFieldNode.class);
      if (node != null) {
        return node.getField();
      }
    }
    return null;
  }
}
