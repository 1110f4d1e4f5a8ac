/*
 * Opens the new-entity wizard for the schema found among the selected nodes, offering only the
 * pivot entity types kept by the inherited filterNewTypes. It runs only after the pivoting license
 * check passes, and it does nothing when no schema is found or no type matches.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.ijc.core.api.util.IJCCoreUtils;

public class NewPivotEntityWithoutDataTreeAction extends NewPivotEntityAction {

    @Override
    protected void performAction(org.openide.nodes.Node[] activatedNodes) {
        // The license check runs before the schema lookup, so nothing is searched when it fails.
        if (!checkAndNotifyPivotingLicense()) {
            return;
        }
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
        return org.openide.util.NbBundle.getMessage(NewPivotEntityWithoutDataTreeAction.class, "NAME_NewPivotEntityWithoutDataTree");
    }

}
