/* Stand-in for the absent commons library (com.im.commons.ui): only the members the IJC core module calls. */
package com.im.commons.ui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;

import org.openide.awt.HtmlBrowser;

/**
 * A label that looks like a link and opens its URL in the browser when clicked.
 */
public class JLabelLink extends JLabel {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(JLabelLink.class.getName());

    private String url;

    public JLabelLink() {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                openURL();
            }
        });
    }

    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public void setText(String text) {
        super.setText(text == null || text.isEmpty() || text.startsWith("<html>") ? text
                : "<html><a href=\"\">" + text + "</a></html>");
    }

    private void openURL() {
        if (url == null) {
            return;
        }
        try {
            HtmlBrowser.URLDisplayer.getDefault().showURL(new URL(url));
        } catch (MalformedURLException ex) {
            LOG.log(Level.INFO, "Bad link " + url, ex);
        }
    }
}
