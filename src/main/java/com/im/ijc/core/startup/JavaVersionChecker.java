/*
 * Validates the running JVM at startup with two checks run in order. The first check reports a
 * Java version above 17. The second check, on Java 12 and later, reports when any required
 * --add-opens or --add-exports flag is missing from the JVM input arguments. The static wasError
 * flag is shared by both checks: once one reports, the other is skipped, so at most one error
 * dialog appears per JVM. Both messages are loaded from Installer's resource bundle.
 */
package com.im.ijc.core.startup;

import com.im.commons.ui.Dialogs;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class JavaVersionChecker implements Runnable {


    private static final int LATEST_COMPATIBLE_JAVA_VERSION = 17;

    /**
     * Each entry must appear as one exact input argument; the same option passed in another form,
     * such as split into two arguments, does not match.
     */
    private static final String[] OPENS_EXPORTS_CHECK = new String[] {
        "--add-opens=java.base/java.security=ALL-UNNAMED",
        "--add-exports=java.desktop/sun.awt=ALL-UNNAMED",
        "--add-opens=java.desktop/javax.swing=ALL-UNNAMED",
        "--add-opens=java.base/java.net=ALL-UNNAMED"
    };
    private static final Logger LOG = Logger.getLogger(JavaVersionChecker.class.getName());
    
    private static boolean wasError = false;
        
    @Override
    public void run() {
        checkJavaVersion();
        checkOpensExports();
    }

    private static void checkOpensExports() {
        // On Java 18 and later, checkJavaVersion has already set wasError, so in practice this
        // check runs only for versions 12 through 17.
        if (!wasError && getJavaVersion() > 11) {
            RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            List<String> arguments = runtimeMxBean.getInputArguments();
            for (String oeToCheck : OPENS_EXPORTS_CHECK) {
                if (!arguments.contains(oeToCheck)) {
                    wasError = true;
                    String message = NbBundle.getMessage(Installer.class, "MSG_MissingJava17Args");
                    LOG.log(Level.SEVERE, message);
                    Dialogs.showError(message);
                    // Stops at the first missing flag, so one dialog covers any number of missing
                    // entries.
                    break;
                }
            }
            
        }
    }
        
    private static void checkJavaVersion() {
        if (!wasError && getJavaVersion() > LATEST_COMPATIBLE_JAVA_VERSION) {
            wasError = true;
            String message = NbBundle.getMessage(Installer.class, "MSG_IncompatibleJavaVersion");
            LOG.log(Level.SEVERE, message);
            Dialogs.showError(message);
        }
    }
    
    /**
     * "1.8.0_292" gives 8 (only the one digit after "1." is taken), "17.0.2" gives 17, and "21"
     * or "21-ea" gives 21.
     */
    private static int getJavaVersion () {
        String version = System.getProperty("java.version");
        if(version.startsWith("1.")) {
            version = version.substring(2, 3);
        } else {
            int dot = version.indexOf(".");
            if(dot != -1) { version = version.substring(0, dot); }
        } return Integer.parseInt(version.replaceAll("\\D.*", ""));
    }
}
