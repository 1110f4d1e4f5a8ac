/* Stand-in for the absent commons library (com.im.commons.ui.beans): only the members the IJC core module calls. */
package com.im.commons.ui.beans;

import java.awt.Component;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

/**
 * State shared by customizer panels: the dataValid, modified and errorMessage properties, fired
 * as property changes of the owner component. It listens to the widgets registered under property
 * names (a user edit marks the customizer modified and calls {@link #widgetValueChanged}) and, as a
 * PropertyChangeListener of the edited bean, passes bean changes to {@link #propertyValueChanged}.
 * Either kind of notice can be switched off for a while.
 */
public class DFCustomizerSupport implements PropertyChangeListener {

    private final Component owner;
    private final Map<String, JComponent> widgets;
    private boolean dataValid = true;
    private boolean modified;
    private String errorMessage;
    private boolean ignoreWidgetChanges;
    private boolean ignoreBeanChanges;

    public DFCustomizerSupport(Component owner, Map<String, ? extends JComponent> widgets) {
        this.owner = owner;
        this.widgets = new HashMap<>(widgets);
        for (Map.Entry<String, JComponent> e : this.widgets.entrySet()) {
            listenTo(e.getKey(), e.getValue());
        }
    }

    private void listenTo(final String propName, final JComponent c) {
        if (c instanceof JTextComponent) {
            ((JTextComponent) c).getDocument().addDocumentListener(new DocumentAdapter() {
                @Override
                public void change(DocumentEvent e) {
                    widgetChanged(propName, c);
                }
            });
        } else if (c instanceof AbstractButton) {
            ((AbstractButton) c).addItemListener(e -> widgetChanged(propName, c));
        } else if (c instanceof ItemSelectable) {
            ((ItemSelectable) c).addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    widgetChanged(propName, c);
                }
            });
        } else if (c instanceof JList) {
            ((JList<?>) c).addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    widgetChanged(propName, c);
                }
            });
        } else if (c instanceof JSpinner) {
            ((JSpinner) c).addChangeListener(e -> widgetChanged(propName, c));
        }
    }

    private void widgetChanged(String propName, JComponent c) {
        if (ignoreWidgetChanges) {
            return;
        }
        setModified(true);
        widgetValueChanged(propName, c);
    }

    /** A property of the edited bean changed; the widget may be null. */
    protected void propertyValueChanged(String propName, JComponent c) {
    }

    /** The user changed the widget registered for the property. */
    protected void widgetValueChanged(String propName, JComponent c) {
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (ignoreBeanChanges || evt.getPropertyName() == null) {
            return;
        }
        propertyValueChanged(evt.getPropertyName(), widgets.get(evt.getPropertyName()));
    }

    public boolean isIgnoreWidgetChanges() {
        return ignoreWidgetChanges;
    }

    public void setIgnoreWidgetChanges(boolean ignore) {
        this.ignoreWidgetChanges = ignore;
    }

    public boolean isIgnoreBeanChanges() {
        return ignoreBeanChanges;
    }

    public void setIgnoreBeanChanges(boolean ignore) {
        this.ignoreBeanChanges = ignore;
    }

    public boolean isDataValid() {
        return dataValid;
    }

    public void setDataValid(boolean valid) {
        boolean old = dataValid;
        dataValid = valid;
        if (old != valid) {
            fire("dataValid", old, valid);
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        boolean old = this.modified;
        this.modified = modified;
        if (old != modified) {
            fire("modified", old, modified);
        }
    }

    /** The message; null when there is none. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        String old = this.errorMessage;
        this.errorMessage = errorMessage;
        if (!Objects.equals(old, errorMessage)) {
            fire("errorMessage", old, errorMessage);
        }
    }

    /** Fires on the owner's listeners, as if the owner fired the change. */
    private void fire(String name, Object oldValue, Object newValue) {
        PropertyChangeEvent evt = new PropertyChangeEvent(owner, name, oldValue, newValue);
        for (PropertyChangeListener l : owner.getPropertyChangeListeners()) {
            if (l instanceof PropertyChangeListenerProxy) {
                PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) l;
                if (name.equals(proxy.getPropertyName())) {
                    proxy.getListener().propertyChange(evt);
                }
            } else {
                l.propertyChange(evt);
            }
        }
    }
}
