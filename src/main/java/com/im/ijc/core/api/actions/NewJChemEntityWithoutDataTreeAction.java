/*
 * Variant of NewJChemEntityAction that keeps its structure-capability filter and icon but replaces
 * performAction to open IJCCoreUtils.createNewEntityWizard directly on the selected schema.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class NewJChemEntityWithoutDataTreeAction extends NewJChemEntityAction {
    public NewJChemEntityWithoutDataTreeAction() {
    }

    protected void performAction(Node[] activatedNodes) {
        DFSchema schema = this.findSchema(activatedNodes, true);
        // Nothing opens when no schema is found or no type survives the filter.
        if (schema != null) {
            List<DFNewType<DFEntity>> newTypes = this.filterNewTypes(schema.getEntities().getNewTypes());
            if (!newTypes.isEmpty()) {
                // The two false flags and the inherited extra panel are passed straight through,
                // and the final argument is null.
                IJCCoreUtils.createNewEntityWizard(schema, newTypes, false, false, this.getExtraPanel(), null);
            }
        }
    }

    public String getName() {
        return NbBundle.getMessage(NewJChemEntityWithoutDataTreeAction.class, "NAME_NewJChemEntityWithoutDataTree");
    }
}
