/*
 * Opens or closes the fields browser depending on whether a DesignModeCookie is present in the
 * global action context. startListening registers a lookup listener once, then syncs the browser
 * with the current result on every call. The listener ignores changes while the fields browser
 * itself, or any window that is not an editor, is activated. isEditorTc asks the window manager
 * through UIUtilities.invokeInAwtOrLater and waits at most two seconds for the answer.
 */
package com.im.ijc.core.ui;

import com.im.commons.ui.UIUtilities;
import com.im.ijc.core.api.views.DesignModeCookie;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class FieldsBrowserSwitch {
    private static final Logger LOG = Logger.getLogger(FieldsBrowserSwitch.class.getName());

    private static FieldsBrowserSwitch instance;
        
    private LookupListener lkpListener = null;
    private Lookup.Result<DesignModeCookie> lkpResult = null;
    
    private FieldsBrowserSwitch() {
    }
    
    /**
     * Lazily created singleton; the method is synchronized so two threads cannot each create one.
     */
    public static synchronized FieldsBrowserSwitch getDefault() {
        if (instance == null) {
            instance = new FieldsBrowserSwitch();
        }
        
        return instance;
    }
    
    public synchronized void startListening() {
        // Only the first call registers the listener; later calls only resync the browser.
        if (null == lkpListener) {
            lkpListener = new LkpListener();
            lkpResult = Utilities.actionsGlobalContext().lookupResult(DesignModeCookie.class);
            lkpResult.addLookupListener(lkpListener);
        }
        // An empty result hides the browser and a non-empty one shows it.
        switchBrowser(!lkpResult.allClasses().isEmpty());
    }
    
    private void switchBrowser(boolean show) {
        if (show) {
            FieldsBrowserTopComponent.showBrowser();
        } else {
            FieldsBrowserTopComponent.hideBrowser();
        }
    }

    private class LkpListener implements LookupListener {

        @Override
        public void resultChanged(LookupEvent evt) {
            TopComponent activeTc = TopComponent.getRegistry().getActivated();
            // Activating the browser window itself never shows or hides it.
            if (activeTc == FieldsBrowserTopComponent.getDefault()) {
                return;
            }
            
            if (!isEditorTc(activeTc)) {
                return;
            }
            
            Collection<Collection<DesignModeCookie>> c = ((Lookup.Result) evt.getSource()).allInstances();
            
            switchBrowser(!c.isEmpty());
        }

        private boolean isEditorTc(TopComponent tc) {
            WindowManager wm = WindowManager.getDefault();
            final AtomicBoolean isEditor = new AtomicBoolean();
            final CountDownLatch latch = new CountDownLatch(1);
            UIUtilities.invokeInAwtOrLater(()-> {
                isEditor.set(wm.isEditorTopComponent(tc));
                latch.countDown();
            });
            try {
                // On timeout the flag keeps its default of false, so isEditorTc reports no editor
                // and resultChanged leaves the browser as it is.
                if (!latch.await(2, TimeUnit.SECONDS)) {
                    LOG.log(Level.WARNING, "Fields Browser switch timed out!");
                }
            } catch (InterruptedException ex) {
                // An interrupt while waiting is rethrown unchecked.
                throw new RuntimeException(ex);
            }
            
            return isEditor.get();
        }

    }
}
