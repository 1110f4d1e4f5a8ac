/*
 * Deletes fields that are identified only by FieldCookie nodes, and inherits the deletion flow
 * from AbstractDeleteDFFieldAction. enable passes only when the base check holds, the field list
 * is non-empty, every field can be destroyed and all of the fields share one schema.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class DeleteDFFieldSimpleAction extends AbstractDeleteDFFieldAction {
    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[] {
            FieldCookie.class,
        };
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(DeleteDFFieldSimpleAction.class, "NAME_delete");
    }
    
    @Override
    public boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes)) {
            List<DFField> fields = IJCCoreUtils.findFields(activatedNodes);
            if (!fields.isEmpty()) {
                for (DFField f:fields) {
                    if (!DIFUtilities.canDestroy(f)) {
                        return false;
                    }
                }
                return allFromTheSameSchema(fields);
            }
        }
        return false;
    }

    @Override
    protected List<DFField> findFields(Node[] activatedNodes) {
        // Resolves the same field list that enable validates, so the inherited deletion acts on
        // exactly the checked fields.
        return IJCCoreUtils.findFields(activatedNodes);
    }
}
