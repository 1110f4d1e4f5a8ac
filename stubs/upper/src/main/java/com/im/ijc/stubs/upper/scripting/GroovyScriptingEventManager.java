/* Stand-in for the absent scripting module: the hooks of one view, run with Groovy, and a plain editor of them. */
package com.im.ijc.stubs.upper.scripting;

import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.api.ScriptHook;
import com.im.ijc.scripting.api.Scriptable;
import com.im.ijc.scripting.api.ScriptableEvent;
import com.im.ijc.scripting.api.ScriptablesProvider;
import com.im.ijc.scripting.api.ScriptingEventManager;
import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyShell;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

final class GroovyScriptingEventManager implements ScriptingEventManager {

    private static final Logger LOG = Logger.getLogger(GroovyScriptingEventManager.class.getName());

    /** Scripts keyed by scriptable id; the default hook under null. */
    private final Map<String, String> hooks = new LinkedHashMap<>();
    private final String name;
    private final ScriptContext context;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private ScriptablesProvider provider;
    private JComponent ui;

    GroovyScriptingEventManager(Iterable<ScriptHook> scriptHooks, String name, ScriptContext context) {
        for (ScriptHook h : scriptHooks) {
            hooks.put(h.getScriptableID(), h.getScript());
        }
        this.name = name;
        this.context = context;
    }

    @Override
    public synchronized Iterable<ScriptHook> getScriptHooks() {
        List<ScriptHook> result = new ArrayList<>();
        for (Map.Entry<String, String> e : hooks.entrySet()) {
            result.add(new ScriptHook(e.getKey(), e.getValue()));
        }
        return result;
    }

    /** Sets (or with null/blank removes) the script of the scriptable; fires "scriptHooks". */
    void setHook(String scriptableId, String script) {
        synchronized (this) {
            if (script == null || script.trim().isEmpty()) {
                hooks.remove(scriptableId);
            } else {
                hooks.put(scriptableId, script);
            }
        }
        pcs.firePropertyChange("scriptHooks", null, getScriptHooks());
    }

    synchronized String getHook(String scriptableId) {
        return hooks.get(scriptableId);
    }

    @Override
    public boolean handleEvent(ScriptableEvent event) {
        String id = event.getSource() == null ? null : event.getSource().getID();
        String script = getHook(id);
        if (script == null) {
            return false;
        }
        Map<String, Object> params = event.getParameters() == null ? new HashMap<>() : new HashMap<>(event.getParameters());
        Binding binding = new Binding();
        binding.setVariable("view", context.getView());
        try {
            new GroovyShell(GroovyScriptingEventManager.class.getClassLoader(), binding).evaluate(script, "hook_" + name);
            if (!binding.hasVariable(event.getEventName())) {
                return false;
            }
            Object hook = binding.getVariable(event.getEventName());
            if (!(hook instanceof Closure)) {
                return false;
            }
            return DefaultTypeTransformation.castToBoolean(((Closure<?>) hook).call(params));
        } catch (RuntimeException ex) {
            LOG.log(Level.INFO, "Hook script of " + name + " failed", ex);
            DialogDisplayer.getDefault().notifyLater(new NotifyDescriptor.Message(
                    NbBundle.getMessage(GroovyScriptingEventManager.class, "MSG_ScriptFailed", event.getEventName(), ex.getMessage()),
                    NotifyDescriptor.ERROR_MESSAGE));
            return false;
        }
    }

    @Override
    public void setScriptablesProvider(ScriptablesProvider provider) {
        this.provider = provider;
    }

    /** A plain editor: pick a scriptable, edit its hook script, apply. */
    @Override
    public synchronized JComponent getUIRepresentation() {
        if (ui == null) {
            ui = new HookEditor();
        }
        return ui;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    private final class HookEditor extends JPanel {

        private final JComboBox<Item> scriptables = new JComboBox<>();
        private final JTextArea text = new JTextArea();

        HookEditor() {
            super(new BorderLayout());
            JPanel top = new JPanel(new FlowLayout(FlowLayout.LEADING));
            top.add(new JLabel(NbBundle.getMessage(GroovyScriptingEventManager.class, "LBL_Scriptable")));
            top.add(scriptables);
            JButton apply = new JButton(NbBundle.getMessage(GroovyScriptingEventManager.class, "LBL_ApplyScript"));
            top.add(apply);
            add(top, BorderLayout.NORTH);
            add(new JScrollPane(text), BorderLayout.CENTER);
            reload();
            scriptables.addActionListener(e -> showSelected());
            apply.addActionListener(e -> {
                Item it = (Item) scriptables.getSelectedItem();
                if (it != null) {
                    setHook(it.scriptable.getID(), text.getText());
                }
            });
        }

        private void reload() {
            DefaultComboBoxModel<Item> m = new DefaultComboBoxModel<>();
            if (provider != null) {
                for (Scriptable s : provider.getScriptables()) {
                    m.addElement(new Item(s));
                }
            }
            scriptables.setModel(m);
            showSelected();
        }

        private void showSelected() {
            Item it = (Item) scriptables.getSelectedItem();
            if (it == null) {
                text.setText("");
                return;
            }
            String script = getHook(it.scriptable.getID());
            text.setText(script != null ? script : it.scriptable.getTemplate());
            text.setCaretPosition(0);
        }
    }

    private static final class Item {

        final Scriptable scriptable;

        Item(Scriptable scriptable) {
            this.scriptable = scriptable;
        }

        @Override
        public String toString() {
            return scriptable.getDisplayName();
        }
    }
}
