/*
 * Opens a modal dialog for editing the conditional formatting rules of the single field selected
 * in a widget that supports conditional formatting. After the dialog closes, it marks the owning
 * form modified and repaints it. findSingleSelectedCfField decides both whether the action is
 * enabled and which field it acts on. enable also asks DIFUtilities whether the entity allows this
 * action, keyed by the action's simple class name. The action stays available when the widget is
 * not bound or has no result set.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.cf.difbridge.api.CFFieldTypes;
import com.im.ijc.cf.difbridge.api.ui.ConditionalFormattingWidget;
import com.im.ijc.cf.difbridge.api.ui.ExpressionSetPanel;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * <p>
 * ConditionalFormattingAction is used to define Conditional Formatting Expressions.</p>
 */
public class ConditionalFormattingAction extends AbstractFieldSelectionAwareAction {

    @Override
    protected void performAction(Node[] activatedNodes) {
        IJCWidget widget = findWidget(activatedNodes);
        DFField field = findSingleSelectedCfField(widget);
        if (field != null) {
            // The cast holds because a non-null field is returned only for a
            // ConditionalFormattingWidget.
            ConditionalFormattingWidget cfWidget = (ConditionalFormattingWidget) widget;
            // create the dialog panel containing the expression
            JButton closeButton = new JButton(NbBundle.getMessage(ConditionalFormattingAction.class, "LBL_Close"));
            // The same close button is handed to the panel and is also the dialog's only option
            // and its default.
            ExpressionSetPanel panel = new ExpressionSetPanel(cfWidget, closeButton);
            panel.setData(cfWidget.getClassifier(), field, cfWidget.getConditionalFormatting());
            // Fixes the editor panel's preferred size at 900 by 450 pixels.
            panel.setPreferredSize(new Dimension(900, 450));
            String title = NbBundle.getMessage(ConditionalFormattingAction.class, "Title_CF_Dialog", field.getName());
            // The true argument makes the dialog modal, so notify blocks until it closes and the
            // form update below runs afterwards.
            DialogDescriptor dd = new DialogDescriptor(panel, title, true, new Object[]{closeButton}, closeButton, DialogDescriptor.DEFAULT_ALIGN, new HelpCtx("cf_overview"), null, false);
            // show the dialog
            DialogDisplayer.getDefault().notify(dd);
            // request recompute and repaint of the form:
            AbstractViewTopComponent form = widget.getForm();
            // Runs whenever the dialog closes, since its only option is the close button.
            form.markAsModified();
            form.repaint();
        }
    }

    @Override
    public boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        return super.enableAccordingToCurrentSelection(widget) && (findSingleSelectedCfField(widget) != null);
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ConditionalFormattingAction.class, "NAME_ConditionalFormattingAction");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/conditionalFormatting.png"; // NOI18N
    }

    @Override
    protected boolean enableWhenNotBound() {
        return true;
    }

    @Override
    protected boolean enableWhenNoResultSet() {
        return true;
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        DFEntity entity = findEntity(activatedNodes);
        // The runtime simple class name is the key for the entity's enabled-action check, so a
        // subclass is checked under its own name.
        String actionName = getClass().getSimpleName();
        return super.enable(activatedNodes) && DIFUtilities.isItemActionEnabled(entity, actionName);
    }

    private static DFField findSingleSelectedCfField(IJCWidget widget) {
        if (widget instanceof ConditionalFormattingWidget) {
            List<? extends DFField> selectedFields = widget.getSelectedFields();
            // Exactly one field must be selected; two selected fields or none give null. The
            // single field must also have a conditional formatting type according to CFFieldTypes.
            if (selectedFields.size() == 1) {
                DFField field = selectedFields.get(0);
                if (CFFieldTypes.findTypeFor(field) != null) {
                    return field;
                }
            }
        }
        return null;
    }
}
