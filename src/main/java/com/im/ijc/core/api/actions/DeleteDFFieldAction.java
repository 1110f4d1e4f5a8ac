/*
 * Deletes data fields that are picked either as field nodes or through a widget's current field
 * selection. An inner delegate that extends AbstractDeleteDFFieldAction supplies the help, icon,
 * mode and performAction. That delegate's findFields and cookieClasses route back to this outer
 * class, so both classes see the same fields and cookie types. Both enable paths refuse the action
 * when any selected field cannot be destroyed. enable also requires all of the fields to share one
 * schema, which it checks through the delegate.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.views.IJCWidget;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class DeleteDFFieldAction extends AbstractFieldSelectionAwareAction {
    /**
     * Because the delegate is an inner class, it reaches back to this instance for cookieClasses.
     */
    private final DeleteDFFieldDelegate delegate = new DeleteDFFieldDelegate();
    
    @Override
    public String getName() {
        return NbBundle.getMessage(DeleteDFFieldAction.class, "NAME_Delete_fields");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return delegate.getHelpCtx();
    }

    @Override
    protected String iconResource() {
        return delegate.iconResource();
    }

    @Override
    protected int mode() {
        return delegate.mode();
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[] {
            FieldCookie.class,
            IJCWidgetCookie.class,
        };
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        delegate.performAction(activatedNodes);
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes)) {
            // The fields are resolved with the same static findFields that the delegate uses for
            // the deletion.
            List<DFField> fields = findFields(activatedNodes);
            if (!fields.isEmpty()) {
                for (DFField f:fields) {
                    if (!DIFUtilities.canDestroy(f)) {
                        return false;
                    }
                }
                // The schema check is borrowed from the delegate's inherited allFromTheSameSchema.
                return delegate.allFromTheSameSchema(fields);
            }
        }
        return false;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        boolean retValue = super.enableAccordingToCurrentSelection(widget);
        if (retValue) {
            // An empty widget selection disables the action even when the base check passed.
            List<? extends DFField> fields = widget.getSelectedFields();
            if (fields.isEmpty()) {
                return false;
            }
            for (DFField f:fields) {
                if (!DIFUtilities.canDestroy(f)) {
                    return false;
                }
            }
        }
        return retValue;
    }

    class DeleteDFFieldDelegate extends AbstractDeleteDFFieldAction {
        @Override
        protected List<DFField> findFields(Node[] activatedNodes) {
            // This delegates to the outer class's static findFields, so the fields that get
            // deleted are the same ones enable validated.
            return DeleteDFFieldAction.findFields(activatedNodes);
        }
        
        @Override
        protected Class[] cookieClasses() {
            // Uses the outer instance's cookie list, so the delegate accepts both field and widget
            // cookies.
            return DeleteDFFieldAction.this.cookieClasses();
        }
    }
}
