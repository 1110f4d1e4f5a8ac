/*
 * Opens the new-entity wizard directly for the schema found among the selected nodes, offering the
 * standard entity types kept by the inherited filter. When no schema is found or the filter keeps
 * nothing, no wizard appears.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.ijc.core.api.util.IJCCoreUtils;

public class NewStandardEntityWithoutDataTreeAction extends NewStandardEntityAction {

    @Override
    protected void performAction(org.openide.nodes.Node[] activatedNodes) {
        final DFSchema schema = findSchema(activatedNodes, true);
        if (schema == null) {
            return;
        }
        java.util.List<DFNewType<DFEntity>> res = filterNewTypes(schema.getEntities().getNewTypes());
        if (!res.isEmpty()) {
            IJCCoreUtils.createNewEntityWizard(schema, res, false, false, getExtraPanel(), null);
        }
    }

    @Override
    public java.lang.String getName() {
        return org.openide.util.NbBundle.getMessage(NewStandardEntityWithoutDataTreeAction.class, "NAME_NewStandardEntityWithoutDataTree");
    }

}
