/*
 * Warns the user when a schema refresh uses plain HTTP base URLs. check returns early unless the
 * properties ask for the warning and at least one base URL starts with "http:" in any letter case,
 * then shows those URLs as links in a modal dialog on the event thread. enabled turns false once
 * the user ticks the do-not-show-again box and is reported through isEnabled; check itself does
 * not read it.
 */
package com.im.ijc.core.ui;

import com.chemaxon.dif.db.support.SchemaRefreshVerificationService;
import com.google.common.base.Joiner;
import com.im.df.api.friend.server.SchemaRefreshProperties;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class SchemaRefreshVerificationServiceImpl implements SchemaRefreshVerificationService {

    private final static Logger LOG = Logger.getLogger(SchemaRefreshVerificationServiceImpl.class.getName());
    private volatile boolean enabled = true;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void check(SchemaRefreshProperties props) {
        // Without the HTTP warning flag no URLs are examined and no dialog appears.
        if (!props.isHttpWarning()) {
            return;
        }

        List<String> httpUrls = new ArrayList<>();
        for (String baseUrl : props.getBaseUrls()) {
            if (baseUrl.toLowerCase(Locale.US).startsWith("http:")) {
                httpUrls.add(baseUrl);
            }
        }

        // When every base URL uses another scheme, such as https, nothing is shown.
        if (httpUrls.isEmpty()) {
            return;
        }

        // Same threading as the feedback service: shown directly on the event thread, otherwise
        // the call blocks until the dialog closes.
        if (EventQueue.isDispatchThread()) {
            showDialog(httpUrls);
        } else {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    showDialog(httpUrls);
                });
            } catch (InterruptedException | InvocationTargetException ex) {
                // On interruption or an exception inside the dialog, enabled keeps its previous
                // value.
                LOG.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    private void showDialog(List<String> httpUrls) {
        // Each URL becomes an anchor with the URL as both link target and text, because {0}
        // appears twice in the pattern.
        List<String> urls = httpUrls.stream()
                .map(url -> MessageFormat.format("<a href=\"{0}\">{0}</a>", url))
                .collect(Collectors.toList());

        // The anchors are joined with <br/>, one URL per line, into the localized message.
        String msg = NbBundle.getMessage(SchemaRefreshVerificationServiceImpl.class,
                "PlexusConnectSchemaChangeVerificationService.baseUrlHttp",
                Joiner.on("<br/>").join(urls));
        SchemaRefreshPanel panel = new SchemaRefreshPanel(msg);
        Object[] options = {DialogDescriptor.OK_OPTION};
        DialogDescriptor dd = new DialogDescriptor(panel,
                NbBundle.getMessage(SchemaRefreshVerificationServiceImpl.class, "PlexusConnectSchemaChangeVerificationService.title"),
                true, options, this, 0, HelpCtx.DEFAULT_HELP, null);
        Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);
        dialog.setVisible(true);
        // A ticked checkbox turns the warning off for later checks.
        enabled = panel.showAgain();
    }

}
