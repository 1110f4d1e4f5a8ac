/*
 * Opens the field type conversion wizard for a single selected field. Enablement is checked on two
 * paths: enable() looks at the activated nodes, and enableAccordingToCurrentSelection() looks at
 * the widget's selected fields. Both paths combine the base class check with canConvert().
 * performAction then takes the first field found, relying on enablement having narrowed the
 * selection to exactly one convertible field.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.wizards.newdfitem.ConvertDFFieldWizardIterator;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Action for converting fields to other types
 */
public class ConvertFieldTypeAction extends AbstractFieldSelectionAwareAction {

    @Override
    protected void performAction(Node[] activatedNodes) {
        // get(0) relies on enablement having confirmed exactly one field; an empty list would
        // throw IndexOutOfBoundsException here.
        DFField field = findFields(activatedNodes).get(0);
        ConvertDFFieldWizardIterator.showWizard(field);
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[]{FieldCookie.class, IJCWidgetCookie.class};
    }

    @Override
    protected int mode() {
        // Exactly one activated node must carry one of the two cookies for the action to be
        // offered.
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ConvertFieldTypeAction.class, "NAME_convertType");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        return super.enable(activatedNodes) && canConvert(findFields(activatedNodes));
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        if (widget == null) {
            // without a widget there is no selection to check
            return true;
        }
        return canConvert(widget.getSelectedFields()) && super.enableAccordingToCurrentSelection(widget);
    }

    // exactly one field that is not locked forever and that the wizard can convert
    private boolean canConvert(List<? extends DFField> fields) {
        // Zero or several fields give false, and a field locked forever is rejected before the
        // wizard is asked.
        if (fields.size() == 1) {
            DFField f = fields.get(0);
            if (!DIFUtilities.getLockable(f).isLockedForever()) {
                return ConvertDFFieldWizardIterator.canConvertField(f);
            }
        }
        return false;
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/ConvertFieldType.gif";
    }
}
