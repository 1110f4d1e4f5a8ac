/*
 * Runs the application's startup sequence in a fixed order. It applies a PAC proxy setting from a
 * system property, downloads and registers a license file, records whether any product license is
 * present, and registers a UI-ready callback that sets the toolbar configuration. It also imports
 * settings from an older user directory, prefixes every root log line with a timestamp, and posts
 * background license and network checks. UI_READY_LATCH is the only state linking the steps: the
 * UI-ready callback releases it, and the no-license task waits on it before opening its dialog.
 */
package com.im.ijc.core.startup;

import chemaxon.common.util.DotfileUtil;
import chemaxon.license.LicenseHandler;
import chemaxon.license.LicenseManager;

import com.im.commons.ui.Dialogs;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.ui.FieldsBrowserSwitch;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.openide.LifecycleManager;
import org.openide.awt.ToolbarPool;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.RequestProcessor;
import org.openide.windows.WindowManager;

public class Installer implements Runnable {

	/**
	 * Constant : id of Java system property for retrieving a license.jar file
	 * URL<p>Null when not set.
	 */
	private static final String LICENSE_URL_PROPERTY_NAME = "chemaxon.license.url";
	/**
	 * Standard logger instance
	 */
	private static final Logger LOGGER = Logger.getLogger(Installer.class.getName());

	/**
	 * Millisecond-precision timestamp pattern that IjcLogFormatter puts in front of each formatted
	 * log record.
	 */
	private static final DateTimeFormatter TS_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Counted down once by the UI-ready callback in run(); the no-license task blocks on it so its
	 * dialog never opens before the main window is ready.
	 */
	private static final CountDownLatch UI_READY_LATCH = new CountDownLatch(1);
	private static final RequestProcessor REQUEST_PROCESSOR = new RequestProcessor(Installer.class);

	@Override
	public void run() {
		// The proxy system property is set here, before installLicense opens the license URL.
		readProxyPAC();
		installLicense();
		// Taken after installLicense so that a license file registered just now is counted; it is
		// final so the anonymous tasks below can read it.
		final boolean hasIjcLicense = hasIjcLicense();
		WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
			@Override
			public void run() {
				ToolbarPool.getDefault().setConfiguration("IJCStandard");
				UI_READY_LATCH.countDown();
			}
		});

		File oldUserDir = getPreviousUserDir();
		// Imports only when getPreviousUserDir found an older sibling directory, and never under
		// Java Web Start.
		if (oldUserDir != null && oldUserDir.exists() && (!IJCCoreUtils.isJavaWebstart())) {
			ImportUserDir iud = new ImportUserDir(oldUserDir);
			iud.doImport();
		}

        // Only the handlers attached to the root logger at this moment are wrapped. Each keeps its
        // original formatter as the delegate, so output keeps its old layout with a timestamp
        // added in front.
        Logger logger = Logger.getLogger("");
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            Formatter origFormatter = handler.getFormatter();
            IjcLogFormatter ijcFormatter = new IjcLogFormatter(origFormatter);
            handler.setFormatter(ijcFormatter);
        }
		ToolTipManager.sharedInstance().setDismissDelay(7000);
		FieldsBrowserSwitch.getDefault().startListening();

		if (!hasIjcLicense) {
			REQUEST_PROCESSOR.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Waiting happens on the request processor thread, not the event thread,
						// which stays free to run the UI-ready callback that releases the latch.
						UI_READY_LATCH.await();
					} catch (InterruptedException ex) {
						throw new RuntimeException(ex);
					}
					try {
						// invokeAndWait keeps the background task blocked until the dialog
						// sequence ends. The license state is queried again after the dialog, so a
						// license installed from the dialog avoids the exit.
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								ExpiredLicensePanel.showDialog(NbBundle.getMessage(Installer.class, "MSG_NoLicense"), true);
								if (!hasIjcLicense()) {
									Dialogs.showError(NbBundle.getMessage(Installer.class, "MSG_NoLicenseExit"));
									LifecycleManager.getDefault().exit();
								}
							}
						});
					} catch (InterruptedException | InvocationTargetException ex) {
						throw new RuntimeException(ex);
					}
				}
			});
		}

		// Always posted, whatever the license state. checkLicenses returns null when there is
		// nothing to warn about, and the null passed to checkConnection makes NetworkCheckPanel
		// use its default URL.
		REQUEST_PROCESSOR.post(new Runnable() {
			@Override
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						String licensesWarnings = IJCLicenses.checkLicenses();
						if (licensesWarnings != null) {
							ExpiredLicensePanel.showDialog(licensesWarnings, false);
						}
						NetworkCheckPanel.checkConnection(null);
					}
				});
			}
		});
	}
	
	/**
	 * True when at least one of the four license kinds is present; startup counts any of them as
	 * licensed.
	 */
	private static boolean hasIjcLicense() {
		return IJCLicenses.hasIJCLicense() || IJCLicenses.hasRemoteDBLicense() || 
				IJCLicenses.hasVisualizationLicense() || IJCLicenses.hasPivotingLicense();
	}
	
	/**
	 * check for a defined license URL and passes it to ChemAxon license-manager.
	 */
	private static void installLicense() {
		// Nothing is downloaded when the property is unset, but the license environment and
		// software information below are set in every case.
		final String licenseUrl = System.getProperty(LICENSE_URL_PROPERTY_NAME);
		if (licenseUrl != null) { // check for license.jar file URL
			String fileLicenseUrl = licenseUrl.replace('/', '_').replace(':', '_');
			File dotDir = DotfileUtil.getDotDir();
			if (!dotDir.exists()) {
				LOGGER.log(Level.INFO, "Dot dir for storing licenses {0} doesn't exist.", dotDir.getAbsolutePath());
				if (!dotDir.mkdirs()) {
					LOGGER.log(Level.INFO, "Dot dir for storing licenses {0}  was not created.", dotDir.getAbsolutePath());
					//fall back to a directory under netbeans.user
					dotDir = new File(System.getProperty("netbeans.user"), "var/licenses");
					dotDir.mkdirs();
				}
			}
			final File licenseFileNew = new File(dotDir, fileLicenseUrl);
			// read license.jar file by given URL and store it under filename
			// "fileLicenseUrl"
			try {
				URL url = new URL(licenseUrl);
				// The download overwrites any file of the same name saved by an earlier start.
				try (InputStream is = url.openStream(); FileOutputStream fos = new FileOutputStream(licenseFileNew);) {
					FileUtil.copy(is, fos);
				}
			} catch (IOException ex) {
				// The dialog appears only when no earlier copy exists. When a stale file is still
				// on disk, the failure is only logged and that file is registered below.
				if (!licenseFileNew.exists()) {
					Dialogs.showInfo(NbBundle.getMessage(Installer.class, "MSG_ErrorDeployLicense", ex.getMessage()));
				}
				LOGGER.log(Level.INFO, ex.getMessage(), ex);
			}
			if (licenseFileNew.exists()) {
				try {
					// The license manager receives the local copy as a file URL string, not the
					// original remote URL.
					String urlForm = licenseFileNew.toURI().toURL().toExternalForm();
					LicenseManager.setLicenseFile(urlForm);
					LOGGER.log(Level.INFO, "License loaded: {0}", urlForm);
				} catch (Exception ex) {
					LOGGER.log(Level.INFO, ex.getMessage(), ex);
					Dialogs.showInfo(NbBundle.getMessage(Installer.class, "MSG_ErrorLicenseInstallationFailed", ex.getMessage()));
				}
			}
		}
		LicenseHandler.getInstance().setGlobalLicenseEnvironment("InstantJChemLicenseEnvironment");
		LicenseHandler.getInstance().setSoftwareInformation("Chemaxon", "Instant JChem");
	}

	/**
	 * Lists the siblings of the netbeans.user directory whose names start with "ijc_" and sorts
	 * them by name in descending order. It returns the second entry only when the current
	 * directory sorts first. For example, with ijc_5.1 (current), ijc_5.0 and ijc_4.9 it returns
	 * ijc_5.0. It returns null when the property is unset, when nothing matches, or when the
	 * current directory is not the highest name. Names compare as plain strings, so "ijc_10" sorts
	 * below "ijc_9".
	 */
	private static File getPreviousUserDir() {
		final String netbeansUser = System.getProperty("netbeans.user");
		if (netbeansUser == null) {
			return null;
		}
		final File currectUseDir = new File(netbeansUser);
		File userDirsFolder = currectUseDir.getParentFile();
		final File[] allUserDirs = userDirsFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().startsWith("ijc_");
			}
		});
		if (allUserDirs == null || allUserDirs.length == 0) {
			return null;
		}
		final List<File> userDirsList = Arrays.asList(allUserDirs);
		Collections.sort(userDirsList, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return o2.getName().compareTo(o1.getName());
			}
		});
		return (currectUseDir.equals(userDirsList.get(0)) && userDirsList.size() > 1) ? userDirsList.get(1) : null;
	}

	/**
	 * Read proxy auto config url and force http proxy type to be PAC
	 */
	private static void readProxyPAC() {
		final String pacURL = System.getProperty("ijc.proxy.pac");
		if (pacURL != null) {
			//http proxy type is set to 'use system settings' by default. 
			//change it to manual PAC mode only when ijc.proxy.pac property exists.
			try {
				// The NetBeans core class is reached through the lookup class loader and
				// reflection, and only the name of its stored proxy-type key is read. Removing
				// that key drops any saved proxy choice. A failure here is only logged, and the
				// system property below is still set.
				ClassLoader cl = Lookup.getDefault().lookup(ClassLoader.class);
				Class clazz = cl.loadClass("org.netbeans.core.ProxySettings");
				String proxyType = (String) clazz.getDeclaredField("PROXY_TYPE").get(null);
				Preferences preferences = NbPreferences.root().node("org/netbeans/core");
				preferences.remove(proxyType);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, null, e);
			}
			final String origSystemHttpProxy = System.getProperty("netbeans.system_http_proxy");
			// The value has the form "PAC " followed by the URL from ijc.proxy.pac.
			final String newSystemHttpProxy = "PAC " + pacURL;
			System.setProperty("netbeans.system_http_proxy", newSystemHttpProxy);
			if (origSystemHttpProxy == null) {
				LOGGER.log(Level.INFO, "Setting up manual PAC proxy type according to ijc.proxy.pac property. netbeans.system_http_proxy={0}", newSystemHttpProxy);
			} else {
				LOGGER.log(Level.INFO, "Setting up manual PAC proxy type according to ijc.proxy.pac property. Overwriting netbeans.system_http_proxy=''{0}'' with netbeans.system_http_proxy=''{1}''.", new Object[]{origSystemHttpProxy, newSystemHttpProxy});
			}
		}
	}

	/**
	 * Calls the wrapped formatter first, then prefixes the record's own creation time in the
	 * system default zone and a space. Because the time comes from the record, it shows when the
	 * event was logged, not when it was written.
	 */
	private final class IjcLogFormatter extends Formatter {

		private final Formatter origFormatter;

		private IjcLogFormatter(Formatter origFormatter) {
			this.origFormatter = origFormatter;
		}

		@Override
		public String format(LogRecord record) {
			final String logMsg = origFormatter.format(record);
			final StringBuilder sb = new StringBuilder();
			final Instant instant = Instant.ofEpochMilli(record.getMillis());
			final ZonedDateTime timestamp = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
			sb.append(TS_FORMATTER.format(timestamp));
			sb.append(' ');
			sb.append(logMsg);
			return sb.toString();
		}

	}

}
