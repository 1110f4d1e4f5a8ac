/*
 * Lets the user rebind the fields of a widget in a form designer. The selected widget must be a
 * designer handle that reports itself rebindable. performAction describes the widget's current
 * binding and passes it to the widget's factory together with every field bound anywhere in the
 * same form. Whatever descriptor the user confirms is then applied. The enableWhen overrides keep
 * the action available when nothing is bound and when there is no result set or no rows.
 */
package com.im.ijc.core.api.actions;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.core.api.views.IJCWidgetFactory;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class BindFieldToWidgetAction extends AbstractIJCWidgetCookieAction {

    @Override
    protected void performAction(Node[] activatedNodes) {
        // The cast relies on enable, which accepts only DesignerHandle widgets.
        IJCWidget.DesignerHandle widget = (IJCWidget.DesignerHandle)findWidget(activatedNodes);
        // create mapping descriptor:
        IJCWidgetFactory f = IJCWidgetFactoriesProvider.getDefault().findFactoryById(widget.getFactoryId());
        IJCWidget.Customizable<?> customizable = widget.getLookup().lookup(IJCWidget.Customizable.class);
        // A widget without a Customizable in its lookup contributes null settings to the
        // descriptor.
        Object settings = customizable==null ? null : customizable.getWidgetSettings();
        DesignerHandleDescriptor currentDesc = DesignerHandleDescriptor.of(
                widget.getID(), f, widget.getView(), settings, widget.getBoundFields());

        // ask the user for rebind operation:
        Optional<DesignerHandleDescriptor> maybeDesc = f.askRebind(currentDesc, getFieldsBoundInForm(widget.getForm()));
        // An absent result means the user declined, so the binding and the form stay untouched.
        if( maybeDesc.isPresent()) {
            widget.rebind( maybeDesc.get());
            widget.getForm().repaint();
        }
    }

    private List<DFField> getFieldsBoundInForm( final AbstractViewTopComponent form) {
        // Lists.transform gives a lazy view, and copyOf below walks it once and keeps the result.
        // Example: widgets bound to [a, b] and [c] give [a, b, c]. A field bound in two widgets
        // appears twice, and the selected widget's own fields are included.
        List<List<? extends DFField>> fieldsLists = Lists.transform(form.getWidgets(), new Function<IJCWidget, List<? extends DFField>>() {
            @Override
            public List<? extends DFField> apply(IJCWidget input) {
                return input.getBoundFields();
            }
        });
        return ImmutableList.copyOf(Iterables.concat(fieldsLists));
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(BindFieldToWidgetAction.class, "NAME_BindField");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/BindField.png";
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        // Narrows the inherited selection check to designer handles, matching the cast in
        // performAction.
        return super.enableAccordingToCurrentSelection(widget) && (widget instanceof IJCWidget.DesignerHandle);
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
    protected boolean enableWhenNoRows() {
        return true;
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        // A null widget, or one that is not a DesignerHandle, disables the action before super.enable is consulted.
        if( !(findWidget(activatedNodes) instanceof IJCWidget.DesignerHandle widget)) return false;
        return super.enable(activatedNodes) && widget.isRebindable();
    }

}
