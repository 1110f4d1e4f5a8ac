/*
 * A single window hosts the query panel supplied by the current selection, or a centered
 * placeholder label when there is none. getInstance prefers the instance the window system knows
 * by id and falls back to a static singleton. QueryController swaps the content through
 * setQueryPanel and clearQueryPanel. Open and close events are forwarded to the lazily created
 * controller, which starts and stops its listeners.
 */
package com.im.ijc.core.query;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.openide.ErrorManager;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class QueryTC extends TopComponent {
    
    private static final String QUERY_TC_ID = "queryTC"; // NOI18N
    
    private static QueryTC instance;
    
    private JComponent panel;
    private QueryController controller;
    
    private final JLabel notAvailLbl = new JLabel(
        NbBundle.getMessage(QueryTC.class, "MSG_NotAvailable")); // NOI18N
    private final JLabel waitingLbl = new JLabel(
        NbBundle.getMessage(QueryTC.class, "LBL_loading")); // NOI18N
    
    private QueryTC() {
        setName(NbBundle.getMessage(QueryTC.class, "LBL_Query")); // NOI18N
        setIcon(ImageUtilities.loadImage("com/im/ijc/core/resources/actions/query.png")); // NOI18N
        setFocusable(true);
        putClientProperty("SlidingName", getName()); // NOI18N
        setLayout(new BorderLayout());

        // Initialize labels
        Color usualWindowBkg = UIManager.getColor("window"); // NOI18N
        // Styles both placeholders alike: i=0 is notAvailLbl, i=1 is waitingLbl, and the loop
        // breaks at i=2. The background falls back to white when the look and feel defines no
        // "window" color.
        for (int i = 0; ; i++) {
            if (i > 1) break;
            JLabel label = i == 0 ? notAvailLbl : waitingLbl;
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setEnabled(false);
            label.setBackground(usualWindowBkg != null ? usualWindowBkg : Color.white);
            label.setOpaque(true);
        }

        // Initialize
        add(notAvailLbl, BorderLayout.CENTER);
        // A null panel means requestActive has nothing to focus.
        panel = null;
        getController().installActions();
    }

    public static final QueryTC getInstance() {
        QueryTC queryTC = (QueryTC) WindowManager.getDefault().findTopComponent(QUERY_TC_ID);
        if (queryTC == null) {
            queryTC = privateGetInstance();
            // Falling back leaves a record that the window system did not provide the instance.
            ErrorManager.getDefault().log(ErrorManager.INFORMATIONAL, "Could not locate the query component via its winsys id"); // NOI18N
        }
        
        return queryTC;
    }
    
    public static final QueryTC privateGetInstance() {
        if (instance == null) {
            instance = new QueryTC();
        }
        return instance;
    }

    /**
     * Replaces the whole content. revalidate and repaint are needed because components change
     * after layout.
     */
    public void setQueryPanel(JComponent panel) {
        this.panel = panel;
        removeAll();
        add(panel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }
    
    /**
     * waiting=true shows the loading label while a panel is being fetched; false shows the
     * not-available label.
     */
    public void clearQueryPanel(boolean waiting) {
        panel = null;
        removeAll();
        add(waiting ? waitingLbl : notAvailLbl, BorderLayout.CENTER);
        revalidate();
        repaint();
    }
    
    public String preferredID() {
        return QUERY_TC_ID;
    }
    
    @Override
    public int getPersistenceType() {
        return TopComponent.PERSISTENCE_ALWAYS;
    }
    
    /**
     * After activation, focus moves into the hosted panel when there is one.
     */
    @Override
    public void requestActive() {
        super.requestActive();
        
        // Request focus for the query panel
        boolean result = false;
        if (panel != null) {
            result = panel.requestFocusInWindow();
        }
    }
    
    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("query_builder"); // NOI18N
    }
    
    @Override
    public void componentOpened() {
        getController().queryTCOpened();
    }
    
    @Override
    public void componentClosed() {
        getController().queryTCClosed();
    }
    
    /**
     * Created lazily; the constructor already calls it through installActions, so it exists from
     * construction onward.
     */
    private QueryController getController() {
        if (controller == null) {
            controller = new QueryController(this);
        }
        
        return controller;
    }
    
}
