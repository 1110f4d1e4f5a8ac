/*
 * Opens the existing JChem entity wizard directly on the schema of the selected nodes. It reuses
 * the inherited filter and extra panel but replaces the inherited performAction.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.util.List;

import org.openide.nodes.Node;

public class ExistingJChemEntityWithoutDataTreeAction extends ExistingJChemEntityAction {

    @Override
    protected void performAction (Node [] activatedNodes) {
        DFSchema schema = findSchema(activatedNodes, true);
        // Without a schema the action silently does nothing.
        if (schema == null) return;
        List<DFNewType<DFEntity>> newTypes = filterNewTypes (schema.getEntities().getNewTypes());
        // If the filter leaves no type, no wizard opens and nothing else happens.
        if (!newTypes.isEmpty()) {
            IJCCoreUtils.createNewEntityWizard(schema, newTypes, false, false, getExtraPanel(), null);
        }
    }    
    
}
