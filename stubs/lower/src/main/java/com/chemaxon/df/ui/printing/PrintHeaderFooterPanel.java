/* Stand-in for the absent printing UI of the data framework (com.chemaxon.df.ui.printing): only the members the IJC core module calls. */
package com.chemaxon.df.ui.printing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

/**
 * Edits the header and footer: one text field per section, fields written as "${NAME}" (see
 * {@link HFItem}), with a preview filled from the environment, and the path of a custom image.
 * Every edit fires a ChangeEvent.
 */
public class PrintHeaderFooterPanel extends JPanel {

    private final Map<HFSection, JTextField> fields = new EnumMap<>(HFSection.class);
    private final Map<HFSection, JLabel> previews = new EnumMap<>(HFSection.class);
    private final JTextField imagePath = new JTextField(30);
    private final HFEnvironment environment;
    private final EventListenerList listeners = new EventListenerList();

    public PrintHeaderFooterPanel(HFConfiguration configuration, String customImagePath, HFEnvironment environment) {
        super(new GridBagLayout());
        this.environment = environment;
        setBorder(BorderFactory.createTitledBorder("Header and footer"));
        DocumentListener dl = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        };
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        int row = 0;
        for (HFSection s : HFSection.values()) {
            JTextField f = new JTextField(HFItem.toMemento(configuration.getItems(s)), 20);
            JLabel preview = new JLabel();
            fields.put(s, f);
            previews.put(s, preview);
            c.gridy = row++;
            c.gridx = 0;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            add(new JLabel(s.name()), c);
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(f, c);
            c.gridx = 2;
            c.weightx = 0.5;
            add(preview, c);
        }
        c.gridy = row;
        c.gridx = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        add(new JLabel("Custom image"), c);
        c.gridx = 1;
        c.gridwidth = 2;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        imagePath.setText(customImagePath == null ? "" : customImagePath);
        add(imagePath, c);
        updatePreviews();
        for (JTextField f : fields.values()) {
            f.getDocument().addDocumentListener(dl);
        }
        imagePath.getDocument().addDocumentListener(dl);
    }

    /** The configuration as edited. */
    public HFConfiguration createConfiguration() {
        HFConfiguration conf = new HFConfiguration();
        for (Map.Entry<HFSection, JTextField> e : fields.entrySet()) {
            conf.setConfig(e.getKey(), HFItem.fromMemento(e.getValue().getText()));
        }
        return conf;
    }

    public String getCustomImagePath() {
        return imagePath.getText().trim();
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    private void changed() {
        updatePreviews();
        ChangeEvent ev = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(ev);
        }
    }

    private void updatePreviews() {
        for (Map.Entry<HFSection, JTextField> e : fields.entrySet()) {
            previews.get(e.getKey()).setText(environment == null ? ""
                    : environment.format(HFItem.fromMemento(e.getValue().getText())));
        }
    }
}
