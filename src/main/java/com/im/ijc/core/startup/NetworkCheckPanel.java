/*
 * Checks in the background whether the internet can be reached and, after repeated failures,
 * offers the proxy settings. checkConnection builds a panel and schedules its task after 10 s.
 * Each task run tries to open the URL; an IOException reschedules it DELAY later, and the first
 * success ends the checking with nothing shown. When all three attempts fail, the fourth run shows
 * this panel in a modal dialog, unless the user disabled it through the stored showNextTime
 * preference. From that dialog the user can open the proxy options.
 */
package com.im.ijc.core.startup;

import com.google.common.base.Strings;

import java.awt.Dialog;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.netbeans.api.options.OptionsDisplayer;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.RequestProcessor;

public final class NetworkCheckPanel extends JPanel {

    /**
     * Standard logger
     */
    private static final Logger LOG = Logger.getLogger(NetworkCheckPanel.class.getName());

    /**
     * Used when checkConnection receives null or an empty string.
     */
    private static final String DEFAULT_URL_TO_CHECK = "https://chemaxon.com/";
    /**
     * Preference key; once the checkbox is ticked it is stored as false, and the dialog is never
     * shown again for this module's preferences.
     */
    private static final String SHOW_NEXT_TIME = "showNextTime";
    /**
     * 10 s between attempts, in milliseconds as RequestProcessor.Task.schedule expects.
     */
    private static final int DELAY = 10 * 1000;
    private static final int RETRIES = 3;
    
    private final String urlToCheck;

    private final RequestProcessor.Task task = RequestProcessor.getDefault().create(new Runnable() {
        // The counter lives in the task, so each panel from checkConnection gets its own three
        // attempts.
        private int retry = RETRIES;

        @Override
        public void run() {
            // Post-decrement gives attempts while retry is 3, 2 and 1; the run that sees 0 shows
            // the dialog. With every attempt failing, the dialog appears about 40 s after
            // checkConnection, plus connection time.
            if (retry-- > 0) {
                try {
                    URL url = new URL(urlToCheck);
                    URLConnection conn = url.openConnection();
                    conn.addRequestProperty("User-Agent", "Instant JChem");
                    // Opening the input stream is the whole test; the body is not read and the
                    // stream is closed at once.
                    InputStream is = conn.getInputStream();
                    is.close();
                } catch (IOException ioe) {
                    LOG.log(Level.FINE, null, ioe);
                    // Rescheduled only on failure, so after a success the task never runs again.
                    task.schedule(DELAY);
                }
            } else {
                final Preferences prefs = NbPreferences.forModule(NetworkCheckPanel.class);
                if (prefs.getBoolean(SHOW_NEXT_TIME, true)) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JButton showProxyConfigButton = new JButton(NbBundle.getMessage(NetworkCheckPanel.class, "NetworkCheckPanel.button.proxy"));
                            showProxyConfigButton.setToolTipText(NbBundle.getMessage(NetworkCheckPanel.class, "NetworkCheckPanel.tooltip.Changing_http_proxy_configuration"));
                            DialogDescriptor descriptor = new DialogDescriptor(NetworkCheckPanel.this, NbBundle.getMessage(NetworkCheckPanel.class, "NetworkCheckPanel.msg.Connection_to_internet_failed"));
                            descriptor.setOptions(new Object[]{showProxyConfigButton, DialogDescriptor.CLOSED_OPTION});
                            descriptor.setModal(true);
                            Dialog dialog = DialogDisplayer.getDefault().createDialog(descriptor);
                            // The dialog is modal, so setVisible blocks until it closes; the
                            // checkbox and the chosen option are read only after that.
                            dialog.setModal(true);
                            dialog.setVisible(true);

                            if (dontShowNextTimeCheck.isSelected()) {
                                prefs.putBoolean(SHOW_NEXT_TIME, false);
                            }

                            // Identity comparison works because getValue returns the option object
                            // the user pressed.
                            if (descriptor.getValue() == showProxyConfigButton) {
                                // proxy configuration button was clicked
                                OptionsDisplayer.getDefault().open("IJCGeneral");
                            }
                        }
                    });
                }
            }
        }
        
    });

    private JCheckBox dontShowNextTimeCheck;
    private JLabel jLabel1;
    
    private NetworkCheckPanel(String urlValue) {
        // Guava's isNullOrEmpty handles both null and "" with the default URL.
        urlToCheck = Strings.isNullOrEmpty(urlValue) ? DEFAULT_URL_TO_CHECK : urlValue;
        initComponents();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        dontShowNextTimeCheck = new JCheckBox();

        jLabel1.setText(NbBundle.getMessage(NetworkCheckPanel.class, "NetworkCheckPanel.jLabel1.text")); // NOI18N

        dontShowNextTimeCheck.setText(NbBundle.getMessage(NetworkCheckPanel.class, "NetworkCheckPanel.dontShowNextTimeCheck.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 483, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(dontShowNextTimeCheck, GroupLayout.DEFAULT_SIZE, 479, Short.MAX_VALUE)
                        .addGap(16, 16, 16))))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(18, 18, 18)
                .addComponent(dontShowNextTimeCheck)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents
    
    public static void checkConnection(String urlValue) {
        NetworkCheckPanel ncp = new NetworkCheckPanel(urlValue);
        // The first attempt runs after 10 s, the same as DELAY; nothing references the panel after
        // this except the scheduled task.
        ncp.task.schedule(10000);
    }

}
