/*
 * Keeps the query window's content in step with the node selected elsewhere in the application.
 * While the window is open, the controller listens to the global action context for Node changes
 * and to the TopComponent registry for activation changes. A node change that arrives while
 * another window is active cancels any pending update and posts a fresh ActNodeSetter after
 * COALESCE_TIME (100 ms), so a burst of changes yields a single update. The setter moves to the
 * event thread and calls updateContext. updateContext takes the QueryCookie of the first node and
 * installs its panel and title through a BackgroundRunner. Activation changes record the last
 * other window, so Escape can return focus to it.
 */
package com.im.ijc.core.query;

import com.im.commons.progress.BackgroundRunner;
import com.im.ijc.core.api.cookie.QueryCookie;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Task;
import org.openide.util.TaskListener;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

final class QueryController implements LookupListener, PropertyChangeListener {

    private QueryTC queryTC;
    
    /**
     * Pending coalesced update. It is replaced in resultChanged and cleared in taskFinished,
     * always under NODE_SETTER_LOCK.
     */
    private RequestProcessor.Task nodeSetterTask;
    private final Object NODE_SETTER_LOCK = new Object();
    private static final Lookup.Template CUR_NODES = new Lookup.Template(Node.class);

    private Lookup.Result curNodes;
    private Node curNode;

    /**
     * Weak, so remembering a window does not keep it alive after it closes.
     */
    private Reference lastActivatedRef;
    
    public QueryController(QueryTC queryTC) {
        this.queryTC = queryTC;
    }
    
    /**
     * Must run before queryTCClosed, which removes the listeners from curNodes.
     */
    public void queryTCOpened() {
        curNodes = Utilities.actionsGlobalContext().lookup(CUR_NODES);
        curNodes.addLookupListener(this);
        TopComponent.getRegistry().addPropertyChangeListener(this);
        updateContext();
    }

    public void queryTCClosed() {
        curNodes.removeLookupListener(this);
        TopComponent.getRegistry().removePropertyChangeListener(this);
        curNodes = null;
        curNode = null;
        lastActivatedRef = null;
    }    
    
    /**
     * Changes are ignored while the query window itself is active, so the nodes it publishes
     * through setActivatedNodes do not trigger another reload.
     */
    public void resultChanged(LookupEvent ev) {
        Object activated = WindowManager.getDefault().getRegistry().getActivated();

        if (!queryTC.equals(activated)) {
            ActNodeSetter nodeSetter = new ActNodeSetter();
            synchronized (NODE_SETTER_LOCK) {
                if (nodeSetterTask != null) {
                    nodeSetterTask.cancel();
                }

                nodeSetterTask = RequestProcessor.getDefault().post(nodeSetter, COALESCE_TIME);
                // The listener is added inside the lock, so taskFinished cannot clear the field
                // before this task has been stored.
                nodeSetterTask.addTaskListener(nodeSetter);
            }
        }
    }
    
    /**
     * Returns null when the window is closed (curNodes null) or nothing is selected.
     */
    private Node obtainFirstCurNode() {
        if (curNodes != null) {
            Collection nodeList = curNodes.allInstances();
            if (!nodeList.isEmpty()) {
                return (Node)nodeList.iterator().next();
            }
        }

        return null;
    }
    
    /**
     * Held weakly and compared by identity in updateContext, so a cookie that has been collected
     * simply counts as new.
     */
    private WeakReference<QueryCookie> lastQueryCookie;
    
    private void updateContext() {
        curNode = obtainFirstCurNode();
        final Node node = curNode;
        
        // Get the query cookie
        final QueryCookie cookie = node == null ? null 
                : node.getCookie(QueryCookie.class);
        
        // No need to set the query context any further if we have the same query cookie
        QueryCookie lastQC = lastQueryCookie == null ? null : lastQueryCookie.get();
        // The same cookie instance as last time means the panel is already current, so nothing is
        // reloaded. A null cookie always goes on to clear the panel.
        if (cookie != null && cookie == lastQC) {
            return;
        }

        // Shows the loading label at once, before the panel is fetched.
        queryTC.clearQueryPanel(true);        
        
        final BackgroundRunner updateContextRunner = new BackgroundRunner() {
            private JComponent panel;
            private String name;            
            
            @Override
            public void phase1InRequestProcessor() {                
                // Remember the last query cookie
                // to handle changes.
                lastQueryCookie = cookie == null ? null : new WeakReference(cookie);
                
                // Get query panel and query name from cookie.
                panel = cookie == null ? null : cookie.getQueryPanel();
                name = cookie == null ? null : cookie.getName();                
            }
            
            // Failures while fetching the panel are logged at INFO level.
            public boolean phase1Exception(Exception exc) {
                Logger.getLogger(QueryController.class.getName()).log(Level.INFO, exc.getMessage(), exc);
                return true;
            }
            
            public void phase2InAWT() {
                // Set the panel
                if (panel == null) {
                    // false selects the not-available label rather than the loading label.
                    queryTC.clearQueryPanel(false);
                } else {
                    queryTC.setQueryPanel(panel);
                }
                
                // Set the title based on query name
                updateTCTitle(name);
                
                // Set activated nodes
                queryTC.setActivatedNodes(node != null && panel != null ? (new Node[] {node}) : (new Node[] {}));
            }
        };
        
        updateContextRunner.start();
    }
    
    private void updateTCTitle(String name) {
        String newTitle;
        if (name != null) {
            // With a name the title is formatted from FMT_Query; without one it falls back to the
            // plain LBL_Query text.
            newTitle = NbBundle.getMessage(QueryTC.class, "FMT_Query", name); // NOI18N
        } else {
            newTitle = NbBundle.getMessage(QueryTC.class, "LBL_Query"); // NOI18N
        }
        queryTC.setName(newTitle);        
    }
    
    public void installActions() {
        // Install a new handler for the Escape key
        KeyStroke returnKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus sits inside the window's
        // hierarchy. The stroke fires on key release.
        queryTC.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(returnKey, "return"); // NOI18N
        queryTC.getActionMap().put("return", new ESCHandler()); // NOI18N
    }    
    
    private static final int COALESCE_TIME = 100;
    
    public void propertyChange(PropertyChangeEvent evt) {
        if (TopComponent.Registry.PROP_ACTIVATED.equals(evt.getPropertyName())) {
            TopComponent tc = TopComponent.getRegistry().getActivated();
            // The query window itself is never recorded, so Escape always has another window to
            // return to.
            if (tc != null && tc != queryTC) {
                // Remember the last activated top component
                lastActivatedRef = new WeakReference(tc);
            }
        }        
    }

    /** Focus handler for ESC key in Query TC */
    private class ESCHandler extends AbstractAction {
        public void actionPerformed(ActionEvent evt) {
            TopComponent prevFocusedTc;
            
            Component focusOwner = FocusManager.getCurrentManager().getFocusOwner();
            if (lastActivatedRef != null && 
                focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, queryTC)) {                
                // Combo boxes are skipped
                if (!(focusOwner instanceof JComboBox)) {
                    // Look up the last activated top component
                    prevFocusedTc = (TopComponent)lastActivatedRef.get();                
                    // Nothing happens if the remembered window has already been collected.
                    if (prevFocusedTc != null) prevFocusedTc.requestActive();
                }
            }
        }
    }
    
    private class ActNodeSetter implements Runnable, TaskListener {
        public void run() {
            // The first run is on the RequestProcessor thread after the delay, so it reposts
            // itself to the event thread. The second run, off that thread, performs the Swing
            // update.
            if (RequestProcessor.getDefault().isRequestProcessorThread()) {
                SwingUtilities.invokeLater(this);
            } else {
                updateContext();
            }
        }

        public void taskFinished(org.openide.util.Task task) {
            synchronized (NODE_SETTER_LOCK) {
                // Clears the field only if it still refers to this task, so a newer task posted
                // meanwhile stays cancellable.
                if (task == nodeSetterTask)
                    nodeSetterTask = null;
            }
        }
    }
    
}
