/*
 * Variant of the SQL entity action that opens the new-entity wizard straight from the schema found
 * among the selected nodes, using the inherited SQL type filter and promote-fields panel. Unlike
 * the pivot variant, it does no license check first.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.ijc.core.api.util.IJCCoreUtils;

public class NewSqlEntityWithoutDataTreeAction extends NewSqlEntityAction {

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
        return org.openide.util.NbBundle.getMessage(NewSqlEntityWithoutDataTreeAction.class, "NAME_NewSqlEntityWithoutDataTree");
    }

}
