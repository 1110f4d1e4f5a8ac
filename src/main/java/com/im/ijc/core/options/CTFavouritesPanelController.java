/*
 * Backs an options page of favourite expressions. update loads them from module preferences into
 * the panel's list model, the buttons change that model through a modal editor dialog and mark the
 * page changed, and applyChanges writes the whole list back. Preferences hold one child node per
 * favourite, named 0, 1, 2 and so on in list order, each with the type's class name, display name,
 * expression and popularity. The changed flag is shared by panel and controller: it fires
 * PROP_CHANGED once and decides whether applyChanges stores anything.
 */
package com.im.ijc.core.options;

import com.im.df.util.CTFavourite;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.Mnemonics;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * Controller of the Chemical Terms favourites options page: a list of favourite expressions that
 * can be added, edited (with {@link CTFavouriteEditor}) and removed. The favourites are kept in the
 * module preferences, one child node per favourite in list order.
 */
final class CTFavouritesPanelController extends PanelOptionsController<CTFavouritesPanelController.FavouritesPanel> {

    private static final Logger LOG = Logger.getLogger(CTFavouritesPanelController.class.getName());

    /**
     * Node under the module preferences whose numbered children hold the favourites.
     */
    private static final String PREFS_NODE = "ctFavourites"; // NOI18N
    /**
     * Fully qualified class name of the favourite's type, loaded back through this class's class
     * loader.
     */
    private static final String KEY_TYPE = "type"; // NOI18N
    private static final String KEY_NAME = "displayName"; // NOI18N
    private static final String KEY_EXPRESSION = "expression"; // NOI18N
    private static final String KEY_POPULARITY = "popularity"; // NOI18N

    /**
     * True after any add, edit or remove since the last update or storing apply.
     */
    private boolean changed;

    @Override
    protected FavouritesPanel createPanel() {
        return new FavouritesPanel();
    }

    @Override
    public void update() {
        // Replaces the list with what is stored, dropping unapplied edits, and clears the flag
        // without firing an event.
        getPanel().setFavourites(loadFavourites());
        changed = false;
    }

    @Override
    public void applyChanges() {
        // An untouched page writes nothing, so the stored favourites are not rewritten.
        if (changed) {
            storeFavourites(getPanel().getFavourites());
            changed = false;
        }
    }

    @Override
    public boolean isValid() {
        // Every list is accepted, including an empty one; the editor dialog's OK button starts
        // disabled instead.
        return true;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    private void changed() {
        // Only the first edit fires the event; later edits just keep the flag set.
        if (!changed) {
            changed = true;
            pcs.firePropertyChange(OptionsPanelController.PROP_CHANGED, false, true);
        }
    }

    private static Preferences getPreferences() {
        return NbPreferences.forModule(CTFavouritesPanelController.class).node(PREFS_NODE);
    }

    private static List<CTFavourite> loadFavourites() {
        List<CTFavourite> result = new ArrayList<>();
        Preferences prefs = getPreferences();
        try {
            // Reads children 0, 1, 2 and so on up to the first missing index, so a gap ends the
            // list: with nodes 0, 1 and 3, only two favourites load.
            for (int i = 0; prefs.nodeExists(Integer.toString(i)); i++) {
                Preferences p = prefs.node(Integer.toString(i));
                // An empty or unknown type name throws ClassNotFoundException, which ends the
                // loop; favourites read before it are kept and the rest are dropped.
                Class<?> type = CTFavouritesPanelController.class.getClassLoader().loadClass(p.get(KEY_TYPE, "")); // NOI18N
                // Missing keys default to empty text and to popularity 3.
                result.add(new CTFavourite(type, p.get(KEY_NAME, ""), p.get(KEY_EXPRESSION, ""), p.getInt(KEY_POPULARITY, 3))); // NOI18N
            }
        } catch (BackingStoreException | ClassNotFoundException ex) {
            // The failure is only logged and the partly filled list is returned, so the page still
            // opens.
            LOG.log(Level.INFO, "Cannot read the Chemical Terms favourites", ex); // NOI18N
        }
        return result;
    }

    private static void storeFavourites(List<CTFavourite> favourites) {
        Preferences prefs = getPreferences();
        try {
            // All old children are removed first; otherwise, after shortening the list from five
            // entries to three, nodes 3 and 4 would remain and loadFavourites would read them
            // back.
            for (String child : prefs.childrenNames()) {
                prefs.node(child).removeNode();
            }
            // Indices follow list order, giving the gap-free numbering that loadFavourites needs.
            for (int i = 0; i < favourites.size(); i++) {
                CTFavourite f = favourites.get(i);
                Preferences p = prefs.node(Integer.toString(i));
                p.put(KEY_TYPE, f.getType().getName());
                p.put(KEY_NAME, f.getDisplayName());
                p.put(KEY_EXPRESSION, f.getExpression());
                p.putInt(KEY_POPULARITY, f.getPopularity());
            }
            // Flush pushes the writes to the backing store now; if it or a removal fails, the
            // warning is logged and the stored nodes may be left partly rewritten.
            prefs.flush();
        } catch (BackingStoreException ex) {
            LOG.log(Level.WARNING, "Cannot store the Chemical Terms favourites", ex); // NOI18N
        }
    }

    /**
     * The list of favourites with Add, Edit and Remove buttons.
     */
    final class FavouritesPanel extends JPanel {

        /**
         * Working copy shown in the list; it reaches the preferences only through getFavourites in
         * applyChanges.
         */
        private final DefaultListModel<CTFavourite> model = new DefaultListModel<>();
        private final JList<CTFavourite> list = new JList<>(model);
        private final JButton addButton = new JButton();
        private final JButton editButton = new JButton();
        private final JButton removeButton = new JButton();

        FavouritesPanel() {
            // Single selection makes the Edit and Remove handlers act on exactly one index.
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    CTFavourite f = (CTFavourite) value;
                    // Each entry shows the display name and the expression, formatted by the
                    // bundle pattern CTFavouritesPanel.item.
                    String text = NbBundle.getMessage(CTFavouritesPanelController.class, "CTFavouritesPanel.item", f.getDisplayName(), f.getExpression()); // NOI18N
                    return super.getListCellRendererComponent(l, text, index, isSelected, cellHasFocus);
                }
            });
            list.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Keeps Edit and Remove enabled only while a row is selected, since their
                    // handlers index the model by the selection.
                    updateButtons();
                }
            });
            Mnemonics.setLocalizedText(addButton, NbBundle.getMessage(CTFavouritesPanelController.class, "CTFavouritesPanel.addButton.text")); // NOI18N
            Mnemonics.setLocalizedText(editButton, NbBundle.getMessage(CTFavouritesPanelController.class, "CTFavouritesPanel.editButton.text")); // NOI18N
            Mnemonics.setLocalizedText(removeButton, NbBundle.getMessage(CTFavouritesPanelController.class, "CTFavouritesPanel.removeButton.text")); // NOI18N
            addButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A null argument opens the editor empty with the add title.
                    CTFavourite f = edit(null);
                    if (f != null) {
                        model.addElement(f);
                        // Selecting the new last entry also enables Edit and Remove through the
                        // selection listener.
                        list.setSelectedIndex(model.size() - 1);
                        changed();
                    }
                }
            });
            editButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // This button is enabled only while updateState sees a selection, so the index
                    // is not -1 here.
                    int index = list.getSelectedIndex();
                    CTFavourite f = edit(model.get(index));
                    if (f != null) {
                        // Replaces the entry in place, which keeps its position and therefore its
                        // stored index.
                        model.set(index, f);
                        changed();
                    }
                }
            });
            removeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    model.remove(list.getSelectedIndex());
                    changed();
                }
            });

            JScrollPane scrollPane = new JScrollPane(list);
            GroupLayout layout = new GroupLayout(this);
            setLayout(layout);
            layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 350, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(addButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(editButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(removeButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
            );
            layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(addButton)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(editButton)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(removeButton)))
                    .addContainerGap())
            );
            // Nothing is selected yet, so Edit and Remove start disabled.
            updateButtons();
        }

        void setFavourites(List<CTFavourite> favourites) {
            // Clearing first lets update run repeatedly without duplicating entries.
            model.clear();
            for (CTFavourite f : favourites) {
                model.addElement(f);
            }
            updateButtons();
        }

        List<CTFavourite> getFavourites() {
            // Copies the model into a new list, so later edits in the panel do not alter what the
            // caller received.
            List<CTFavourite> result = new ArrayList<>();
            for (int i = 0; i < model.size(); i++) {
                result.add(model.get(i));
            }
            return result;
        }

        private void updateButtons() {
            boolean selected = list.getSelectedIndex() != -1;
            editButton.setEnabled(selected);
            removeButton.setEnabled(selected);
        }

        /**
         * @return the edited favourite, or null if the user cancelled
         */
        private CTFavourite edit(CTFavourite favourite) {
            // OK starts disabled and is handed to the editor, so the dialog cannot be confirmed
            // until something enables the button.
            JButton okButton = new JButton(NbBundle.getMessage(CTFavouritesPanelController.class, "CTFavouritesPanel.okButton.text")); // NOI18N
            okButton.setEnabled(false);
            CTFavouriteEditor editor = new CTFavouriteEditor(okButton);
            if (favourite != null) {
                // When editing, the fields are prefilled from the existing favourite; when adding,
                // the editor keeps its defaults.
                editor.setFavourite(favourite);
            }
            String title = NbBundle.getMessage(CTFavouritesPanelController.class,
                    favourite == null ? "CTFavouritesPanel.addTitle" : "CTFavouritesPanel.editTitle"); // NOI18N
            // Modal dialog whose only options are this OK button and Cancel, with OK as the
            // default.
            DialogDescriptor dd = new DialogDescriptor(editor, title, true,
                    new Object[]{okButton, DialogDescriptor.CANCEL_OPTION}, okButton,
                    DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null);
            // Only a press of this exact OK button yields a favourite; Cancel or closing the
            // window gives null, which the callers treat as no change.
            return DialogDisplayer.getDefault().notify(dd) == okButton ? editor.getFavourite() : null;
        }
    }
}
