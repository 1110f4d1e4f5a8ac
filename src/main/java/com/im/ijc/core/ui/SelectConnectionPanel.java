/*
 * Reads the schema connection properties, finds the named connections among their keys and, when
 * there is a choice to make, shows a modal list for the user to pick from. The static helpers work
 * only on a Properties object. selectConnection ties them together: it reads the properties, lists
 * the names, preselects the connection matching the current URL, asks the user, and writes back
 * only the chosen URL, and only when it differs. Its boolean result tells the caller whether
 * connecting should go on.
 */
package com.im.ijc.core.ui;

import com.im.df.impl.db.api.DBImplSchemaProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Choice among several named database connections stored in the schema connection properties.
 * Each named connection is a key {@code database.url.<name>} holding a JDBC URL; the chosen one is
 * written to {@code database.url}, the URL the schema connects to.
 */
public class SelectConnectionPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(SelectConnectionPanel.class.getName());

    /**
     * Both keys derive from this one: the current URL is stored under it, and each named
     * connection under it plus a dot and the name.
     */
    static final String URL_KEY = "database.url"; // NOI18N
    static final String CONNECTION_KEY_PREFIX = URL_KEY + "."; // NOI18N

    /**
     * connectionNames must not be empty: without a preselected name the first one is selected, so
     * the list always opens with a selection. schemaName fills the message text.
     */
    private SelectConnectionPanel(List<String> connectionNames, String selectedName, String schemaName) {
        initComponents();
        DefaultListModel<String> model = new DefaultListModel<>();
        for (String name : connectionNames) {
            model.addElement(name);
        }
        connectionsList.setModel(model);
        connectionsList.setSelectedValue(selectedName != null ? selectedName : connectionNames.get(0), true);
        Mnemonics.setLocalizedText(messageLabel, NbBundle.getMessage(SelectConnectionPanel.class,
                "SelectConnectionPanel.messageLabel.text", schemaName)); // NOI18N
    }

    private String getSelectedConnection() {
        return connectionsList.getSelectedValue();
    }

    /**
     * @return names of the connections stored in the properties, sorted; empty if there are none
     */
    public static List<String> getConnectionNames(Properties props) {
        List<String> names = new ArrayList<>();
        for (String key : props.stringPropertyNames()) {
            // Example: the keys database.url, database.url.prod and database.url.Test give [prod,
            // Test]. database.url itself lacks the dot, and a bare database.url. has no name after
            // it, so both are skipped.
            if (key.startsWith(CONNECTION_KEY_PREFIX) && key.length() > CONNECTION_KEY_PREFIX.length()) {
                names.add(key.substring(CONNECTION_KEY_PREFIX.length()));
            }
        }
        // Case-insensitive order puts alpha before Beta, where plain String order would put Beta
        // first.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * @return the JDBC URL of the named connection, or null if there is no such connection
     */
    public static String getConnectionValue(Properties props, String connectionName) {
        if (connectionName == null) {
            return null;
        }
        return props.getProperty(CONNECTION_KEY_PREFIX + connectionName);
    }

    /**
     * @return name of the connection whose URL is the current {@code database.url}, or null
     */
    public static String getPreselectedConectionName(Properties props) {
        // If several connections share the current URL, the first in sorted order wins; a URL that
        // matches none gives null, and the dialog then selects the first name.
        String url = props.getProperty(URL_KEY);
        if (url == null) {
            return null;
        }
        for (String name : getConnectionNames(props)) {
            if (url.equals(getConnectionValue(props, name))) {
                return name;
            }
        }
        return null;
    }

    /**
     * Lets the user choose the connection the schema connects to and stores the choice.
     *
     * @param propsProvider provider of the schema connection properties
     * @param alwaysAsk if false the user is asked only when there are two or more connections to
     *        choose from; if true also when there is just one
     * @return false if the user cancelled the choice (the schema should not connect)
     */
    public static boolean selectConnection(DBImplSchemaProvider.PropsProvider propsProvider, boolean alwaysAsk) {
        Properties props;
        try {
            props = propsProvider.readProperties();
        } catch (IOException ex) {
            // Connecting reports the unreadable properties itself.
            LOG.log(Level.INFO, null, ex);
            // Returning true lets the caller go on connecting despite the read failure.
            return true;
        }
        List<String> names = getConnectionNames(props);
        // Example: with no named connections the user is never asked; with one, only when
        // alwaysAsk is true; with two or more, always.
        if (names.isEmpty() || (names.size() < 2 && !alwaysAsk)) {
            return true;
        }
        SelectConnectionPanel panel = new SelectConnectionPanel(names, getPreselectedConectionName(props),
                props.getProperty("schema.name", "")); // NOI18N
        DialogDescriptor dd = new DialogDescriptor(panel,
                NbBundle.getMessage(SelectConnectionPanel.class, "SelectConnectionPanel.title")); // NOI18N
        dd.setModal(true);
        dd.setOptionType(DialogDescriptor.OK_CANCEL_OPTION);
        // Any result but OK, including closing the dialog, counts as a cancel.
        if (DialogDisplayer.getDefault().notify(dd) != DialogDescriptor.OK_OPTION) {
            return false;
        }
        String selected = panel.getSelectedConnection();
        String url = getConnectionValue(props, selected);
        // Nothing is written when the chosen URL already is the current one, or when no name is
        // selected or it has no URL, since getConnectionValue then gives null.
        if (url == null || url.equals(props.getProperty(URL_KEY))) {
            return true;
        }
        // Only database.url is handed to rewriteProperties; the named connection keys are not put
        // into this Properties.
        Properties toWrite = new Properties();
        toWrite.setProperty(URL_KEY, url);
        try {
            propsProvider.rewriteProperties(toWrite, Collections.<String>emptyList());
        } catch (IOException ex) {
            LOG.log(Level.INFO, null, ex);
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                    NbBundle.getMessage(SelectConnectionPanel.class, "SelectConnectionPanel.writeFailed", selected, ex.getMessage()), // NOI18N
                    NotifyDescriptor.ERROR_MESSAGE));
            // A failed write shows an error and returns false, the same result as a cancelled
            // dialog.
            return false;
        }
        return true;
    }

    private void initComponents() {
        messageLabel = new JLabel();
        jScrollPane1 = new JScrollPane();
        connectionsList = new JList<>();

        // Tying the label to the list lets the label's mnemonic, set in the constructor, move
        // focus to the list.
        messageLabel.setLabelFor(connectionsList);
        connectionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        connectionsList.setVisibleRowCount(6);
        jScrollPane1.setViewportView(connectionsList);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(messageLabel)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(messageLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    private JList<String> connectionsList;
    private JScrollPane jScrollPane1;
    private JLabel messageLabel;
}
