/* Stand-in for the absent grid module: the grid widget's factory (layer IJC/FormComponents/GridWidget.instance); the
   canvas widget's factory is one too, with its own id, name and widget. */
package com.im.ijc.stubs.upper.views;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.AbstractWidget;
import com.google.common.base.Optional;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.Function;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;

public class GridWidgetFactory implements IJCWidgetFactory<AbstractWidget> {

    public static final String FACTORY_ID = "GridWidget";

    private final String id;
    private final String nameKey;
    private final Function<DesignerHandleDescriptor, IJCWidget.DesignerHandle> widget;

    public GridWidgetFactory() {
        this(FACTORY_ID, "LBL_GridWidget", GridWidget::new);
    }

    GridWidgetFactory(String id, String nameKey, Function<DesignerHandleDescriptor, IJCWidget.DesignerHandle> widget) {
        this.id = id;
        this.nameKey = nameKey;
        this.widget = widget;
    }

    @Override
    public String getFactoryId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(GridWidgetFactory.class, nameKey);
    }

    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor widgetDescriptor) {
        return widget.apply(widgetDescriptor);
    }

    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor widgetDescriptor) {
        return widget.apply(widgetDescriptor);
    }

    /** Replaces the widget's field references in place; a field mapped to null is dropped. */
    @Override
    public void updateWidgetFields(AbstractWidget widget, Map<? extends DFField, ? extends DFField> mapping) {
        for (ListIterator<FieldReference> it = widget.getFields().listIterator(); it.hasNext();) {
            FieldReference ref = it.next();
            for (Map.Entry<? extends DFField, ? extends DFField> e : mapping.entrySet()) {
                DFField src = e.getKey();
                if (src != null && src.getId().equals(ref.getFieldId()) && src.getEntity().getId().equals(ref.getEntityId())) {
                    DFField dest = e.getValue();
                    if (dest == null) {
                        it.remove();
                    } else {
                        it.set(new FieldReference(dest.getEntity().getId(), dest.getId()));
                    }
                    break;
                }
            }
        }
    }

    /** Lets the user pick the fields of the data tree's root entity that the grid shows. */
    @Override
    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor, List<? extends DFField> fields) {
        List<DFField> all = new ArrayList<>(descriptor.getView().getDataTree().getRootVertex().getEntity().getFields().getItems());
        JList<DFField> list = new JList<>(all.toArray(new DFField[0]));
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean sel, boolean focus) {
                return super.getListCellRendererComponent(l, ((DFField) value).getName(), index, sel, focus);
            }
        });
        for (DFField f : descriptor.getFields()) {
            int i = all.indexOf(f);
            if (i >= 0) {
                list.addSelectionInterval(i, i);
            }
        }
        DialogDescriptor dd = new DialogDescriptor(new JScrollPane(list), NbBundle.getMessage(GridWidgetFactory.class, "TITLE_BindFields"));
        if (DialogDisplayer.getDefault().notify(dd) != DialogDescriptor.OK_OPTION || list.getSelectedValuesList().isEmpty()) {
            return Optional.absent();
        }
        return Optional.of(descriptor.derive(list.getSelectedValuesList()));
    }
}
