package com.im.ijc.core.api.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * Singleton over module preferences for the startup window and maximization. A valid
 * STARTUP_WINDOW_PROPERTY system property lets an administrator fix the choice.
 */
public class StartupWindow
{

    private static final Logger LOG = Logger.getLogger(StartupWindow.class.getName());
    /**
     * Key in Preferences which holds the property if window should be maximized.
     */
    private static final String MAXIMIZE_WINDOW = "MaximizeWindow";
    /**
     * Key in Preferences which holds the url address if the url starting window is active.
     */
    private static final String URL_PROPERTY = "url";
    /**
     * Name of the system property which may cause resolving to no changeable mode, the property is checked for value of enum Variant: NONE, DASHBOARD, ... 
     */
    public static final String STARTUP_WINDOW_PROPERTY = "ijc.startup.window";
    /**
     * Name of the system property which may enforce maximization of the application (if the same key in Preferences is configured for real or not).
     */
    public static final String MAXIMIZE_WINDOW_PROPERTY = "ijc.maximize.window";
    /**
     * Property name for the change of the preferred value.
     */
    public static final String PROPERTY_PREFERED = "prefered";
    /**
     * Property name for the change of the preferred url address value.
     */
    public static final String PROPERTY_PREFERED_URL = "preferedUrl";
    /**
     * Copy-on-write, so listeners may add or remove listeners while an event is being fired.
     */
    private final List<PropertyChangeListener> propChangeListeners = new CopyOnWriteArrayList<>();
    private static final StartupWindow INSTANCE = new StartupWindow();

    public enum Variant
    {
        DASHBOARD("DefaultWindow.lbl.Dashboard"),//NOI18N
        FEDERATED_SEARCH("DefaultWindow.lbl.FederatedSearch"),//NOI18N
        URL("DefaultWindow.lbl.Url"),//NOI18N
        NONE("DefaultWindow.lbl.None"),//NOI18N
        ADMINISTRATOR("DefaultWindow.lbl.Administrator");//NOI18N
        private String bundleKey;

        Variant(String bundleKey)
        {
            this.bundleKey = bundleKey;
        }

        @Override
        public String toString()
        {
            // The label is filled with the variant from the system property, which may be null.
            if (this == ADMINISTRATOR) {
                Variant value = StartupWindow.getInstance().getAdministrator();
                return NbBundle.getMessage(StartupWindow.class, bundleKey, value == this ? value.name() : value);
            } else {
                return NbBundle.getMessage(StartupWindow.class, bundleKey);
            }
        }
    }

    public static StartupWindow getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns preferred value for the startup window, based on settings or administrator's settings.
     *
     * @return not null
     */
    public Variant getPrefered()
    {
        // Stored as an ordinal, with -1 meaning never set. Reordering or inserting constants
        // changes what saved values mean.
        int selectedWindow = NbPreferences.forModule(StartupWindow.class).getInt(StartupWindow.class.getName(), -1);
        // A valid administrator property overrides any user choice. Without either, DASHBOARD is
        // used.
        if (selectedWindow != -1 && getAdministrator() == null) {
            return Variant.values()[selectedWindow];
        } else {
            return getAdministrator() != null ? Variant.ADMINISTRATOR : Variant.DASHBOARD;
        }
    }

    /**
     * Returns null if administrator variant not set properly.
     *
     * @return null if not set or illegal value
     */
    public Variant getAdministrator()
    {
        String value = System.getProperty(STARTUP_WINDOW_PROPERTY);
        if (value != null) {
            // "WELCOME_SCREEN" is accepted as an alias for DASHBOARD.
            if ("WELCOME_SCREEN".equals(value)) {
                return Variant.DASHBOARD;
            }
            try {
                return Variant.valueOf(value);
            } catch (IllegalArgumentException iae) {
                // An invalid value is logged on every call and treated as unset.
                LOG.warning(NbBundle.getMessage(StartupWindow.class, "StartupWindow.msg.invalidValue", value));
                return null;
            }
        }
        return null;
    }

    /**
     * Sets preferred variant.
     */
    public void setPrefered(Variant defaultWindow)
    {
        // While the administrator property is valid, prevVal is always ADMINISTRATOR.
        Variant prevVal = getPrefered();
        NbPreferences.forModule(StartupWindow.class).putInt(StartupWindow.class.getName(), defaultWindow.ordinal());
        firePropertyChanged(new PropertyChangeEvent(this, PROPERTY_PREFERED, prevVal, defaultWindow));
    }

    public void setPreferedUrl(String url)
    {
        String prevVal = getPreferedUrl();
        // Preferences.put throws NullPointerException for a null url.
        NbPreferences.forModule(StartupWindow.class).put(URL_PROPERTY, url);
        // Also switches the preferred variant to URL. The PROPERTY_PREFERED event therefore fires
        // before PROPERTY_PREFERED_URL.
        setPrefered(Variant.URL);
        firePropertyChanged(new PropertyChangeEvent(this, PROPERTY_PREFERED_URL, prevVal, url));
    }

    /**
     * Returns Url address from preferences.
     *
     * @return null if not set explicitly
     */
    public String getPreferedUrl()
    {
        return NbPreferences.forModule(StartupWindow.class).get(URL_PROPERTY, null);
    }

    /**
     * Returns flag to start with maximized window from preferences. However, can be forced by a system property. The override
     * is accessible only in admin mode.
     */
    public boolean isMaximizeWindow()
    {
        // The system property is honoured only in admin mode. The default is maximized.
        if (getAdministrator() != null) {
            //allow modification of the property only in admin mode.
            String maxWindowVal = System.getProperty(MAXIMIZE_WINDOW_PROPERTY);
            if (maxWindowVal != null) {
                return Boolean.parseBoolean(maxWindowVal);
            }
        }
        return NbPreferences.forModule(StartupWindow.class).getBoolean(MAXIMIZE_WINDOW, true);
    }

    /**
     * Sets the flag to start with maximized window.
     */
    public void setMaximizeWindow(boolean value)
    {
        NbPreferences.forModule(StartupWindow.class).putBoolean(MAXIMIZE_WINDOW, value);
    }

    /**
     * Returns list of windows available for setting, dependent on the setting of Administrator's value.
     *
     * @return list of variants
     */
    public List<Variant> getAvailableVariants()
    {
        boolean admin = getAdministrator() != null;
        List<Variant> retList = new ArrayList<>();
        for (Variant variant : Variant.values()) {
            // ADMINISTRATOR is offered only while the administrator property is valid.
            if (variant != Variant.ADMINISTRATOR || admin) {
                retList.add(variant);
            }
        }
        return retList;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        propChangeListeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        propChangeListeners.remove(listener);
    }

    private void firePropertyChanged(PropertyChangeEvent evt)
    {
        for (PropertyChangeListener listener : propChangeListeners) {
            listener.propertyChange(evt);
        }
    }
}
