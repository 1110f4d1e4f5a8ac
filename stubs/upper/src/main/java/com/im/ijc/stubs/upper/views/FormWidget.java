/* Stand-in for the absent forms module: what the view's widgets (grid, canvas) share: their id, view, bound fields,
   form, mode, vertex state, property changes and form data. */
package com.im.ijc.stubs.upper.views;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.View;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.FormDataBean;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JComponent;

abstract class FormWidget implements IJCWidget.DesignerHandle {

    final String id;
    final DFView view;
    final List<DFField> fields = new ArrayList<>();
    AbstractViewTopComponent form;
    DFResultSet.VertexState vertexState;
    ViewMode mode = ViewMode.BROWSE;
    final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final FormDataBean formData = new FormDataBean();

    FormWidget(DesignerHandleDescriptor desc) {
        this.id = desc.getID();
        this.view = desc.getView();
    }

    void setForm(AbstractViewTopComponent form) {
        this.form = form;
    }

    /** The stored model of the widget, with its settings as the stored title. */
    View.StoredWidget stored(String settings) {
        List<FieldReference> refs = new ArrayList<>();
        for (DFField f : fields) {
            refs.add(new FieldReference(f.getEntity().getId(), f.getId()));
        }
        return new View.StoredWidget(id, getFactoryId(), refs, settings);
    }

    @Override
    public ViewMode getViewMode() {
        return mode;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public DFView getView() {
        return view;
    }

    @Override
    public List<? extends DFField> getBoundFields() {
        return Collections.unmodifiableList(new ArrayList<>(fields));
    }

    @Override
    public AbstractViewTopComponent getForm() {
        return form;
    }

    @Override
    public DFResultSet.VertexState getVertexState() {
        return vertexState;
    }

    @Override
    public DFResultSet.VertexState getVertexState(DFField contextField) {
        return vertexState != null && fields.contains(contextField) ? vertexState : null;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    @Override
    public JComponent getBuildModeRenderer() {
        return getBrowseModeComponent();
    }

    @Override
    public void setViewMode(ViewMode viewMode) {
        ViewMode old = this.mode;
        this.mode = viewMode;
        pcs.firePropertyChange(PROP_VIEW_MODE, old, viewMode);
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    @Override
    public FormDataBean getFormData() {
        return formData;
    }
}
