/*
 * Shows a placeholder label in place of a DFItem's real customizer, builds that customizer through
 * UIBackgroundInit, swaps it in, and then forwards the DFCustomizer calls to it. Building starts
 * from addNotify through refresh, and insertUI installs the result with setDelegate. The object
 * given to setObject is stored, so a customizer that arrives later still receives it. Until a
 * delegate exists, apply and cancel do nothing, isDataValid is false and getErrorMessage is empty.
 */
package com.im.ijc.core.ui;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.commons.ui.MacUtil;
import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.util.DIFUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.Customizer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.openide.util.NbBundle;

public class DFItemCustomizer extends JPanel implements DFCustomizer, PropertyChangeListener{
    /**
     * Checked with isValid before apply, cancel, error and modified calls are forwarded; also used
     * to obtain the lockable.
     */
    private final DFItem item;

    private DFCustomizer delegate;
    /**
     * Last object passed to setObject, kept so that setDelegate can hand it to a customizer that
     * arrives after the call.
     */
    private Object bean;

    private JLabel initializingMessage;
    /**
     * Non-null only while a build is waiting to start: refresh nulls it after handing it over, and
     * notifyCancelled puts it back.
     */
    private UIBackgroundInit.Initializer initializer;

    public DFItemCustomizer(final DFItem item, Object key, boolean notInitializingMessage) {
        setLayout(new BorderLayout());
        
        this.item = item;
        
        initializingMessage = new JLabel();
        initializingMessage.setHorizontalAlignment(SwingConstants.CENTER);
        initializingMessage.setText(org.openide.util.NbBundle.getMessage(DFItemCustomizer.class, "LBL_initPlsWait")); // NOI18N
        // When the label is not added here, the later remove in setDelegate has nothing to remove
        // and changes nothing.
        if (!notInitializingMessage) {
            add(initializingMessage, BorderLayout.CENTER);
        }
        initializer = new UIBackgroundInit.Initializer(key) {
            
            @Override
            protected Component initUI(Object key) {
                return BeanUtils.findUICustomizer(item);
            }
            
            @Override
            protected void insertUI(Object key, Component ui) {
                setDelegate(ui);
            }
            
            @Override
            protected void notifyCancelled() {
                // Restoring the reference lets the next refresh, for example on the next
                // addNotify, start the build again.
                initializer = this;
            }
        };
        MacUtil.setTransparent(this);
    }
    
    public void refresh() {
        // Starts the build at most once per pending initializer and never after a delegate is
        // installed.
        if (initializer != null && delegate == null) {
            UIBackgroundInit.getDefault().startInit(initializer);
            initializer = null;
        }
    }
    
    public void setDelegate(Component delegate) {
        // The two checks are independent: a DFCustomizer becomes the delegate, and a Customizer
        // receives the stored bean and this listener, so one component can be both.
        if (delegate instanceof DFCustomizer) {
            this.delegate = (DFCustomizer) delegate;
        }
        if (delegate instanceof Customizer) {
            Customizer cc = (Customizer) delegate;
            if (bean != null) {
                cc.setObject(bean);
            }
            cc.addPropertyChangeListener(this);
        }
        
        remove(initializingMessage);
        // The component must be a JComponent, or the cast fails.
        add((JComponent)delegate, BorderLayout.CENTER);
        // The child set changed after the panel may already be on screen, so layout and painting
        // are redone.
        revalidate();
        repaint();
    }

    @Override
    public void setObject(Object bean) {
        this.bean = bean;
        if (delegate != null) {
            delegate.setObject(bean);
        }
    }

    @Override
    public void applyChanges() {
        if(delegate != null && item.isValid()) {
            delegate.applyChanges();
        }
    }
    @Override
    public void applyChanges(DFEnvironmentRW env) {
        if(delegate != null && item.isValid()) {
            delegate.applyChanges(env);
        }
    }

    @Override
    public boolean isDataValid() {
        // Stays false until the delegate exists, so the data cannot count as valid before the real
        // UI is in place.
        return delegate == null ? false : delegate.isDataValid();
    }

    @Override
    public void cancelChanges() {
        if(delegate != null && item.isValid()) {
            delegate.cancelChanges();
        }
    }

    @Override
    public String getErrorMessage() {
        if(delegate != null && item.isValid()) {
            return delegate.getErrorMessage();
        }
        return "";
    }

    @Override
    public DFLockable getLockable() {
        return DIFUtilities.getLockable(item);
    }

    @Override
    public boolean isModified() {
        return delegate != null && delegate.isModified() && item.isValid();
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Re-fires the delegate's events with this panel as the source, so listeners registered on
        // the wrapper see them.
        firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The build starts only once the panel joins a displayable hierarchy.
        refresh();
    }
}
