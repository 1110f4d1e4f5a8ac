/*
 * Drives the startup settings options page. update reads JDBC logger preferences, view flags and
 * the -J-Xms/-J-Xmx heap tokens into a lazily created panel. The heap tokens come from the
 * default_options property of the launcher config file, found relative to the installation.
 * applyChanges pushes the preferences and static flags back. When the panel is valid and its
 * memory fields are editable, applyChanges also rewrites the heap tokens and saves the file on the
 * EDT. config and configFile are filled only by readSettings, so update must run before a heap
 * save can write anything.
 */
package com.im.ijc.core.options;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.im.commons.db.columnhandling.impl.DefaultStringColumnHandler;
import com.im.commons.db.util.DBUtils;
import com.im.commons.ui.Dialogs;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.ListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.modules.InstalledFileLocator;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.Utilities;

class StartupSettingsOptionsPanelController extends OptionsPanelController {

    private static final Logger LOG = Logger.getLogger(StartupSettingsOptionsPanelController.class.getName());
    /**
     * Only megabyte sizes match, such as -J-Xmx512m or -J-Xmx512M; the same pattern is used both
     * to read the current size and to replace it on save.
     */
    private static final String MAX_HEAP_REGEXP_FORMAT = "-J-Xmx\\d+[mM]";
    private static final String START_HEAP_REGEXP_FORMAT = "-J-Xms\\d+[mM]";
    private static final String DEFAUL_OPTIONS_KEY = "default_options";
    private static final String DEFAUL_MAC_OPTIONS_KEY = "default_mac_options";
    /**
     * The path is resolved by InstalledFileLocator against the installation, not against the
     * working directory.
     */
    private static final String CONFIG_FILE_PATHS = "../etc/instantjchem.conf";
    //
    private StartupSettingsPanel panel;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Both flags are volatile so that values written in changed() are visible to the options
     * framework when it calls isChanged or isValid.
     */
    private volatile boolean changed = false;
    private volatile boolean valid;
    /**
     * Both fields are marked as confined to the event dispatch thread; saveSettings moves itself
     * onto that thread before touching them.
     */
    @GuardedBy("EDT")
    private File configFile;
    @GuardedBy("EDT")
    private PropertiesConfiguration config;

    @VisibleForTesting
    StartupSettingsPanel getPanel() {
        if (panel == null) {
            panel = new StartupSettingsPanel(this);
        }
        return panel;
    }

    @Override
    public void update() {
        readSettings();
        // Reset after reading, so the freshly loaded values count as the unchanged state.
        changed = false;
    }

    @Override
    public void applyChanges() {
        // Nothing is written unless an edit has been reported through changed() since the last
        // update.
        if (!changed) {
            return;
        }

        // The JDBC logger setting lives in the preferences of the module containing DBUtils, not
        // in this module's node. The legacy boolean key is dropped so that readSettings no longer
        // falls back to it.
        Preferences preferences = NbPreferences.forModule(DBUtils.class);
        preferences.put("jdbc.loggers", getPanel().getJdbcLoggers());
        // always remove the old property
        if (null != preferences.get("PROP_LOG_SQL_STATEMENTS", null)) {
            preferences.remove("PROP_LOG_SQL_STATEMENTS");
        }
        // These three settings are applied at once, whether or not the panel is valid.
        AbstractViewTopComponent.setAutoSave(getPanel().isAutoSaveViews());
        AbstractViewTopComponent.setDefaultSnapToEdge(getPanel().isDefaultSnapToEdge());
        DefaultStringColumnHandler.setHexToRawGSK(getPanel().isHex2RawGSK());

        // Heap sizes are saved only when the panel is valid and editable; otherwise changed stays
        // true and the edit remains pending.
        if (getPanel().valid() && getPanel().isMemorySettignsEditable()) {

            // Cleared before saving, so a failed save is not retried until another edit is
            // reported.
            changed = false;
            boolean savedOK = saveSettings();
            if (savedOK) {
                // The heap tokens are JVM options for the launcher, which reads them only at
                // startup, so the user is asked to restart.
                Dialogs.showInfo(NbBundle.getMessage(StartupSettingsOptionsPanelController.class, "MSG_plsRestartIJC"));
            } else {
                Dialogs.showError(NbBundle.getMessage(StartupSettingsOptionsPanelController.class, "MSG_errorWhileSaving"));
            }
        }
    }

    @Override
    public void cancel() {
        // nothing to be done here
    }

    @Override
    public boolean isValid() {
        // Asks the panel each time instead of returning the cached valid flag.
        return getPanel().valid();
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public JComponent getComponent(Lookup masterLookup) {
        return getPanel();
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("options_other");
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    /**
     * Fires PROP_CHANGED only on the first change after update. PROP_VALID fires only when the
     * panel's validity flips; because valid starts false, the first call with a valid panel fires
     * false to true.
     */
    void changed() {
        if (!changed) {
            changed = true;
            pcs.firePropertyChange(OptionsPanelController.PROP_CHANGED, false, true);
        }
        boolean oldValid = valid;
        valid = getPanel().valid();
        if (oldValid != valid) {
            pcs.firePropertyChange(OptionsPanelController.PROP_VALID, oldValid, valid);
        }
    }

    private void readSettings() {

        // When netbeans.home is unset, configFile stays this empty path, which does not exist, so
        // saveSettings writes nothing.
        configFile = new File("");
        boolean ok = false;
        // The newer key wins when present. Otherwise the legacy boolean maps to "jdbc.sqlonly"
        // when true and to null when false or absent.
        String jdbcLoggers = NbPreferences.forModule(DBUtils.class).get("jdbc.loggers", null);
        if (jdbcLoggers != null) {
            getPanel().setJdbcLoggers(jdbcLoggers);
        } else {
            boolean legacyPref = NbPreferences.forModule(DBUtils.class).getBoolean("PROP_LOG_SQL_STATEMENTS", false);
            getPanel().setJdbcLoggers(legacyPref ? "jdbc.sqlonly" : null);
        }
        getPanel().setAutoSaveViews(AbstractViewTopComponent.isAutoSave());
        getPanel().setDefaultSnapToEdge(AbstractViewTopComponent.isDefaultSnapToEdge());
        getPanel().setHex2RawGSK(DefaultStringColumnHandler.isHexToRawGSK());

        if (System.getProperty("netbeans.home") == null) {
            // running on webstart ==> nothing to do here
            getPanel().setErrorMessage(NbBundle.getMessage(StartupSettingsOptionsPanelController.class, "MSG_WebstartDisableStartupSettings"));
            getPanel().setMemorySettingsEditable(false);
            return;
        }
        InstalledFileLocator fileLocator = InstalledFileLocator.getDefault();
        assert fileLocator != null : "InstalledFileLocator.getDefault() should never be null.";

        configFile = fileLocator.locate(CONFIG_FILE_PATHS, null, false);

        if (configFile != null && configFile.exists()) {
            boolean canTouch = true;
            try {
                // Used as a write probe: Guava creates the file or updates its modification time,
                // and an IOException marks it as not writable.
                Files.touch(configFile);
            } catch (IOException ex) {
                canTouch = false;
            }
            if (!canTouch || !configFile.canWrite()) {
                getPanel().setErrorMessage(NbBundle.getMessage(StartupSettingsOptionsPanelController.class, "MSG_cannotWriteToConfigFile", configFile.getAbsolutePath()));
                getPanel().setMemorySettingsEditable(false);
            }
            // Set even when the file is not writable, so the current heap values are still read
            // and shown, only read-only.
            ok = true;
        }

        if (!ok) {
            getPanel().setErrorMessage(NbBundle.getMessage(StartupSettingsOptionsPanelController.class, "MSG_cannotFindConfigFile"));
            getPanel().setMemorySettingsEditable(false);
            return;
        }

        try (Reader reader = new FileReader(configFile)) {
            config = new PropertiesConfiguration();
            // The custom IO factory keeps Windows-path backslashes when reading and writes plain
            // values without escaping.
            config.setIOFactory(new NoEscapesWriter());
            config.read(reader);
        } catch (IOException | ConfigurationException ex) {
            getPanel().setErrorMessage(NbBundle.getMessage(StartupSettingsOptionsPanelController.class, "MSG_cannotFindSettings"));
            getPanel().setMemorySettingsEditable(false);
            return;
        }

        String line = config.getString(DEFAUL_OPTIONS_KEY, null);
        if (null == line) {
            getPanel().setErrorMessage(NbBundle.getMessage(StartupSettingsOptionsPanelController.class, "MSG_cannotFindSettings"));
            getPanel().setMemorySettingsEditable(false);
            return;
        }
        // The Mac options are appended after the default options. findString returns the first
        // match, so when both contain a heap token the one in default_options is the one shown.
        if (Utilities.isMac()) {
            String macOptions = config.getString(DEFAUL_MAC_OPTIONS_KEY, null);
            if (!Strings.isNullOrEmpty(macOptions)) {
                line += " " + macOptions;
            }
        }
        // For the line "-J-Xms24m -J-Xmx512m", startString is "-J-Xms24m" and extractNumber gives
        // "24", because the "-J-Xms" prefix has no digits. Without a token, s stays null and the
        // panel gets null.
        String startString = findString(START_HEAP_REGEXP_FORMAT, line);
        Integer s = null;
        if (startString != null) {
            try {
                // This is only reached when the digits overflow an int, e.g. "-J-Xms99999999999m",
                // since the pattern guarantees at least one digit.
                s = Integer.parseInt(extractNumber(startString));
            } catch (NumberFormatException ex) {
                getPanel().setErrorMessage(NbBundle.getMessage(StartupSettingsOptionsPanelController.class, "MSG_cannotFindSettings"));
                getPanel().setMemorySettingsEditable(false);
                return;
            }
        }

        getPanel().setHeapStartSize(s);

        // Reset so that a missing -J-Xmx token yields null instead of the start size.
        s = null;
        String maxString = findString(MAX_HEAP_REGEXP_FORMAT, line);
        if (maxString != null) {
            try {
                s = Integer.parseInt(extractNumber(maxString));
            } catch (NumberFormatException ex) {
                getPanel().setErrorMessage(NbBundle.getMessage(StartupSettingsOptionsPanelController.class, "MSG_cannotFindSettings"));
                getPanel().setMemorySettingsEditable(false);
                return;
            }
        }

        getPanel().setHeapMaxSize(s);
    }

    /**
     * Returns the first run of digits, or null if there is none.
     */
    private static String extractNumber(String data) {
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(data);
        if (m.find()) {
            return m.group();
        }
        return null;
    }

    private String findString(String regexp, String data) {

        Pattern paramPattern = Pattern.compile(regexp);
        Matcher paramMatcher = paramPattern.matcher(data);

        if (paramMatcher.find()) {
            return paramMatcher.group();
        }
        return null;
    }

    private boolean saveSettings() {
        // The config fields are EDT-confined. Called from another thread, the method reruns itself
        // through invokeAndWait and blocks until the result is known; interruption or a failure
        // inside is rethrown as a RuntimeException.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                final AtomicBoolean result = new AtomicBoolean();
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        result.set(saveSettings());
                    }
                });

                return result.get();
            } catch (InterruptedException | InvocationTargetException ex) {
                throw new RuntimeException(ex);
            }
        }
        // Returns false when the file is missing, when changeConfig rewrote nothing, or when
        // writing fails (logged at INFO). FileWriter truncates the file, and the whole
        // configuration is written back.
        if (configFile != null && configFile.exists()) {
            if (!changeConfig()) {
                return false;
            }
            try (Writer writer = new FileWriter(configFile)) {
                config.write(writer);
                return true;
            } catch (IOException | ConfigurationException ex) {
                LOG.log(Level.INFO, null, ex);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Rewrites default_options from the panel's heap sizes. A null size removes the token, a
     * positive size replaces or appends it, and zero or a negative size leaves the token
     * untouched. Returns whether anything was rewritten.
     */
    private boolean changeConfig() {
        boolean mxChanged = false;
        boolean msChanged = false;

        String line = config.getString(DEFAUL_OPTIONS_KEY, null);

        if (null == line) {
            LOG.log(Level.INFO, "settings not found");
            return false;
        }
        // remove quotes
        boolean quotes = false;
        // Quotes are stripped so that appended tokens land inside them; they are put back after
        // the whitespace cleanup.
        if (line.length() >= 2 && line.charAt(0) == '"' && line.charAt(line.length() - 1) == '"') {
            line = line.substring(1, line.length() - 1).trim();
            quotes = true;
        }

        // Change max heap size string
        Integer mx = getPanel().getHeapMaximumSize();
        if (mx == null) {
            Pattern pMax = Pattern.compile(MAX_HEAP_REGEXP_FORMAT);
            Matcher mMax = pMax.matcher(line);
            // replaceAll removes every -J-Xmx occurrence, not just the first.
            line = mMax.replaceAll("");
            mxChanged = true;
        } else if (mx > 0) {
            String newMaxString = "-J-Xmx" + mx + "m";
            Pattern pMax = Pattern.compile(MAX_HEAP_REGEXP_FORMAT);
            Matcher mMax = pMax.matcher(line);
            if (mMax.find()) {
                // Every matching occurrence gets the new size, so duplicate tokens stay
                // consistent.
                line = mMax.replaceAll(newMaxString);
            } else {
                line += " " + newMaxString;
            }
            mxChanged = true;
        }
        // Change start heap size string
        Integer ms = getPanel().getHeapStartSize();
        if (ms == null) {
            Pattern pStart = Pattern.compile(START_HEAP_REGEXP_FORMAT);
            Matcher mStart = pStart.matcher(line);
            line = mStart.replaceAll("");
            msChanged = true;
        } else if (ms > 0) {
            String newStartString = "-J-Xms" + ms + "m";
            Pattern pStart = Pattern.compile(START_HEAP_REGEXP_FORMAT);
            Matcher mStart = pStart.matcher(line);
            if (mStart.find()) {
                line = mStart.replaceAll(newStartString);
            } else {
                line += " " + newStartString;
            }
            msChanged = true;
        }
        if (mxChanged || msChanged) {
            // Example: "\"-J-Xms24m -J-Xmx512m --laf Metal\"" with max 1024 and start null becomes
            // "-J-Xms24m -J-Xmx1024m --laf Metal", then " -J-Xmx1024m --laf Metal". Collapsing the
            // gap left by the removed token and trimming gives "-J-Xmx1024m --laf Metal", which is
            // then quoted again.
            line = line.replaceAll("\\s{2,}", " ").trim();

            if (quotes) {
                line = "\"" + line + "\"";
            }

            config.setProperty(DEFAUL_OPTIONS_KEY, line);

            // mac
            if (Utilities.isMac()) {
                String macOptions = config.getString(DEFAUL_MAC_OPTIONS_KEY, null);
                if (!Strings.isNullOrEmpty(macOptions)) {
                    // if there are some mac options, we need to derive them from all the default options
                    // or will be changes not applied on mac
                    macOptions = "\"${" + DEFAUL_OPTIONS_KEY + "}\"";
                    config.setProperty(DEFAUL_MAC_OPTIONS_KEY, macOptions);
                }
            }

        }
        // False only when both sizes are zero or negative; saveSettings then skips writing and
        // reports failure.
        return mxChanged || msChanged;
    }

    /**
     * The config file is loaded and stored by the commons-configuration library
     * and it escapes most of the special characters when saving the file. But
     * in this case there should be none and it should be OK to use single
     * backslashes when writing Windows paths.
     */
    @VisibleForTesting
    static final class NoEscapesWriter extends PropertiesConfiguration.DefaultIOFactory {

        /**
         * Matches values starting with an optional quote, a drive letter (either case), a colon
         * and a backslash, e.g. C:\Apps\x or "d:\data.
         */
        private static final Pattern WINDOWS_PATH = Pattern.compile("^\"{0,1}[A-Z]{1}\\:\\\\.*", Pattern.CASE_INSENSITIVE);

        @Override
        public PropertiesConfiguration.PropertiesReader createPropertiesReader(Reader in) {
            return new PropertiesConfiguration.PropertiesReader(in) {

                @Override
                protected void initPropertyValue(String value) {
                    // Example: C:\dir becomes C:\\dir here, and the library's unescaping in the
                    // superclass turns it back into C:\dir.
                    if (WINDOWS_PATH.matcher(value).matches()) {
                        // replace single backslashes with double backslashes,
                        // both the regexp and the replacement need each backslash escaped
                        value = value.replaceAll("\\\\", "\\\\\\\\");
                    }
                    super.initPropertyValue(value);
                }
            };
        }

        @Override
        public PropertiesConfiguration.PropertiesWriter createPropertiesWriter(Writer out, ListDelimiterHandler delimiterHandler) {
            return new PropertiesConfiguration.PropertiesWriter(out, delimiterHandler) {

                @Override
                public void writeProperty(String key, Object value, boolean forceSingleLine) throws IOException {
                    // Lists keep the library's default output. Other values are written as key,
                    // separator and String.valueOf(value), then a line end, without escaping, so
                    // single backslashes read in are written back unchanged.
                    if (value instanceof List) {
                        super.writeProperty(key, value, forceSingleLine);
                    } else {
                        write(key);
                        write(fetchSeparator(key, value));
                        write(String.valueOf(value));
                        writeln(null);
                    }
                }
            };
        }
    }
}
