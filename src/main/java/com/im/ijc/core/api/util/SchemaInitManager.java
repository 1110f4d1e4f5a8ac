/*
 * Keeps one schema provider and one background init task per schema cookie, and drives each
 * provider through its initialization steps with dialogs for connection, password, step options
 * and errors. findSchema creates or reuses the provider and can schedule its InitTask on a shared
 * request processor, and that task runs startInit. startInit takes the provider's lock, records it
 * in INITIALIZING_SCHEMA, and loops proceedToNextState until a schema exists, the user gives up or
 * cancellation is seen. forceCloseSchema works with that loop through CANCEL_AND_CLOSE_SCHEMAS: it
 * marks the provider, and testCancelled, called between steps, closes the schema and aborts with a
 * CancelException. Registered listeners hear about each init run that got the lock, whether it
 * succeeded or not.
 */
package com.im.ijc.core.api.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.beans.BeanUtils;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.sprovider.options.UpgradeConfirmationOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.datatransfer.impl.ClipboardCleaner;
import com.im.ijc.core.ui.SelectConnectionPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.springframework.util.StopWatch;

public final class SchemaInitManager {

  //~ Static fields/initializers -------------------------------------------------------------------------------------

  private static final  Logger LOG = Logger.getLogger(SchemaInitManager.class.getName());
  /**
   * Guards INITIALIZING_SCHEMA, CANCEL_AND_CLOSE_SCHEMAS and the lock release calls;
   * ALL_SCHEMA_PROVIDERS is guarded by its own monitor instead.
   */
  private static final Object SYNC_LOCK = new Object();
  /**
   * Weak keys let an entry go away once its cookie is no longer referenced elsewhere; lookups rely
   * on the cookie's equals and hashCode.
   */
  private static final Map<SchemaProviderCookie, InitTask> ALL_SCHEMA_PROVIDERS = new WeakHashMap<>();
  /**
   * Providers whose init is in progress, mapped to the lock startInit obtained; a present key is
   * what blocks a second startInit and what forceCloseSchema polls for.
   */
  private static final Map<DFSchemaProvider, DFLock> INITIALIZING_SCHEMA = new HashMap<>();
  /**
   * Providers marked by forceCloseSchema for closing; testCancelled consumes the mark at its next
   * check inside the init loop.
   */
  private static final Set<DFSchemaProvider> CANCEL_AND_CLOSE_SCHEMAS = new HashSet<>();
  /**
   * Shared processor for init tasks, allowing up to five to run at the same time.
   */
  private static final RequestProcessor SCHEMA_INIT_RP = new RequestProcessor(getMsg("SchemaInitManager.lbl.initSchemaRequestProcessor"), 5); //NOI18N
  /**
   * Copy-on-write so listeners can be added or removed while startInit iterates the list on
   * another thread.
   */
  private static final List<SchemaInitListener> SCHEMA_INIT_OBSERVERS = Lists.newCopyOnWriteArrayList();

  //~ Constructors ---------------------------------------------------------------------------------------------------

  /** Creates a new instance of SchemaInitManager */
  private SchemaInitManager() {
  } // end constructor

  //~ Methods --------------------------------------------------------------------------------------------------------

  /**
   * Find existing or creates new schema buffer and optionally starts its initialization.
   *
   * @param   schemaCookieSupport  cookie providing the schema properties
   * @param   forceInit            starts initialization if needed
   *
   * @return  schema provider registered for the cookie
   */
  public static DFSchemaProvider findSchema(final SchemaProviderCookie schemaCookieSupport, boolean forceInit) {
    InitTask task;
    DFSchemaProvider provider;
    final DBImplSchemaProvider.PropsProvider propsProvider;
    // Lookup and creation happen under one monitor, so two callers with the same cookie get the
    // same provider and task rather than two.
    synchronized (ALL_SCHEMA_PROVIDERS) {
      task = ALL_SCHEMA_PROVIDERS.get(schemaCookieSupport);
      if (task == null) {
        propsProvider = schemaCookieSupport.getPropsProvider();
        provider = DBImplSchemaProvider.createSchemaProvider(propsProvider);
        // Registration happens only once, when the provider is first created for this cookie.
        DIFUtilities.registerWhenSchemaReady(provider, ClipboardCleaner.SchemaRegistration.INSTANCE);
        task = InitTask.create(propsProvider, provider);
        ALL_SCHEMA_PROVIDERS.put(schemaCookieSupport, task);
      } else {
        provider = task.getSchemaProvider();
      }

    }

    // Runs outside the synchronized block; InitTask.schedule ignores the call while its task is
    // still queued or running.
    if (forceInit) {
      task.schedule();
    }
    return provider;
  }

  /**
   * Returns true when no password is needed or the user pressed Proceed, and false when the dialog
   * was cancelled or closed. A non-null lastError switches the message to the error text and is
   * passed on to the panel. An IOException thrown here sends startInit back round its loop, with
   * that error shown in the next prompt.
   */
  private static boolean maybePromptPassword(
      DBImplSchemaProvider.PropsProvider propsProvider, Throwable lastError) throws IOException {
    if (!(propsProvider instanceof SchemaProviderCookie.EncryptionSupport)) {
      return true;
    }
    SchemaProviderCookie.EncryptionSupport enc = (SchemaProviderCookie.EncryptionSupport) propsProvider;
    if (!enc.needsPassword()) {
      return true;
    }
    SchemaPasswordPanel passwordPanel = new SchemaPasswordPanel();
    SchemaInitializerPanel optionsPanel = new SchemaInitializerPanel(
            getMsg("SchemaPasswordPanel.PasswordTitle"),
            lastError == null
            ? getMsg("SchemaPasswordPanel.PasswordMessage")
            : getMsg("SchemaPasswordPanel.PasswordError"),
            lastError, lastError == null, passwordPanel);
    JButton proceedButton = new JButton(
            getMsg("SchemaPasswordPanel.PasswordProceed"));
    DialogDescriptor dd = new DialogDescriptor(optionsPanel,
            getMsg("NAME_schemaInit"), true,
            new Object[]{proceedButton, DialogDescriptor.CANCEL_OPTION},
            proceedButton,
            DialogDescriptor.DEFAULT_ALIGN,
            HelpCtx.DEFAULT_HELP, null);
    // Show the dialog
    Object ret = DialogDisplayer.getDefault().notify(dd);

    // Any result other than the proceed button, including closing the dialog, leaves the stored
    // password untouched.
    if (ret == proceedButton) {
      enc.setContentPassword(passwordPanel.getPassword(),
    		  passwordPanel.getRemember());
    }
    return (ret == proceedButton);
  }
  
  /**
   * A false result makes startInit skip every step and go straight to its cleanup.
   */
  private static boolean maybePromptSelectConnection(DBImplSchemaProvider.PropsProvider propsProvider) {
    return SelectConnectionPanel.selectConnection(propsProvider, false);
  }

  /**
   * Called only by schema specific init task.
   *
   * @param  provider       schemaProvider
   * @param  propsProvider  properties provider of the schema
   */
  private static void startInit(final DFSchemaProvider provider, final DBImplSchemaProvider.PropsProvider propsProvider) {
    final DFLock providerLock;

    // The check and the lock are taken together under SYNC_LOCK, so only one thread can register
    // itself as the initializer of a provider.
    synchronized (SYNC_LOCK) {
      if (INITIALIZING_SCHEMA.containsKey(provider)) {
        return; // schema is already under initialization
      }
      try {
        // If another operation holds the provider's lock, this run returns. These early returns
        // come before the try block, so its finally cleanup and listener notification do not run
        // for them.
        providerLock = provider.getLockable().obtainLock(getMsg("NAME_schemaInit"));
        INITIALIZING_SCHEMA.put(provider, providerLock); // lock startInit method call
      } catch (AlreadyLockedException exc) {
        // open process is already initializing buffer
        return;
      }
    }

    LOG.log(Level.FINE, "Starting schema-init steps");

    // Times each step; the summary is logged at INFO level in the finally block.
    StopWatch clock = new StopWatch("Schema Init steps: " + propsProvider);

    try {
      Throwable lastError = null;
      if (maybePromptSelectConnection(propsProvider)) {
        // This outer loop repeats only the password prompt after an IOException; every other path
        // leaves it, either by the break after a refused prompt or by the break after the step
        // loop.
        while(true) {
        // prompt password
        try {
          if (!maybePromptPassword(propsProvider, lastError)) {
            break;
          }
        } catch (IOException ex) {
          lastError = ex;
          continue;
        }
        DFSchemaProvider.StepInfo lastStepResult = null;
        int i = 1;
        // Each pass of the step loop reads the provider state, may ask the user for step options,
        // then runs one proceedToNextState call.
        while (true) {
          testCancelled(provider, providerLock);
          DFSchemaProvider.State state = provider.getState();
          // A non-null schema means initialization is complete.
          if (state.getSchema() != null) {
            break;
          }
          // A customizer exists only when the state carries options that BeanUtils can map to a UI
          // component.
          final JComponent optionsCustomizer = findCustomizer(state);
          if (optionsCustomizer != null) {
            final AtomicBoolean confirmed = new AtomicBoolean(false);
            final DFSchemaProvider.StepInfo lastStepResultFinal = lastStepResult;
            testCancelled(provider, providerLock);
            // The dialog is skipped when the state needs no customizer or the
            // SchemaInitManager.test.import system property is set; the options are then accepted
            // automatically, confirming any pending upgrade.
            if (state.isCustomizerNeeded() && System.getProperty("SchemaInitManager.test.import") == null) {
              try {

                // invokeAndWait runs the dialog on the event thread and blocks this worker until
                // it closes, so confirmed is set before it is read below.
                SwingUtilities.invokeAndWait(new Runnable() {

                      public void run() {
                        final SchemaInitializerPanel optionsPanel = new SchemaInitializerPanel(
                                state.getName(),
                                lastStepResultFinal, optionsCustomizer);

                        final JButton proceedButton = new JButton(state.
                                                                  getNextPhaseCommand());
                        // States that require confirmation start with Proceed disabled; the
                        // customizer enables it by firing a stepConfirmed property change with a
                        // Boolean value.
                        proceedButton.setEnabled(!state.
                                                 requiresConfirmation());
                        DialogDescriptor dd = new DialogDescriptor(optionsPanel,
                                                                   getMsg("NAME_schemaInit"),
                                                                   true,
                                                                   new Object[]{proceedButton, DialogDescriptor.CANCEL_OPTION},
                                                                   proceedButton,
                                                                   DialogDescriptor.DEFAULT_ALIGN,
                                                                   HelpCtx.DEFAULT_HELP,
                                                                   null);
                        optionsCustomizer.addPropertyChangeListener(
                            new PropertyChangeListener() {

                              @Override
                              public void propertyChange(PropertyChangeEvent evt) {
                                if ("stepConfirmed".equals(evt.getPropertyName())) {
                                  proceedButton.setEnabled((Boolean) evt.getNewValue());
                                }
                              }
                            });

                        confirmed.set(
                            DialogDisplayer.getDefault().notify(dd)
                            == proceedButton);

                      }
                    });
              } catch (InterruptedException | InvocationTargetException ex) {
                // If the dialog call fails, confirmed stays false and is handled like a cancelled
                // dialog.
                LOG.log(Level.SEVERE, ex.getMessage(), ex);
              }
            } else {
              Object options = state.getOptions();
              if(options instanceof UpgradeConfirmationOptions){
                  UpgradeConfirmationOptions ucOptions = (UpgradeConfirmationOptions) options;
                  ucOptions.confirmUpgrade();
              }
              confirmed.set(true);
            }

            // Declining an optional step does not stop the loop, and the step still runs below.
            // Declining a mandatory one ends initialization.
            if (!confirmed.get() && state.isMandatory()) {
              break;
            }
          }
          testCancelled(provider, providerLock);
          // The step's environment carries the init lock this method holds, so the step runs under
          // that lock.
          UIEnvironmentRW env = new UIEnvironmentRW(providerLock,
                                                    state.getNextPhaseProgressName(),
                                                    true);
          String cmd;
          try {
            cmd = provider.getState().getNextPhaseProgressName();
            clock.start("Step " + i + ": " + cmd);
            testCancelled(provider, providerLock);
            lastStepResult = provider.proceedToNextState(env);
            clock.stop();
            env.getFeedback().finish();
            // Clearing env after finishing keeps the finally block from finishing the feedback a
            // second time; the finally acts only when the step or a cancellation check threw.
            env = null;
            testCancelled(provider, providerLock);
          } finally {
            if (env != null) {
              env.getFeedback().finish();
            }
          }
          // A successful step loops back to re-read the state; i numbers the stopwatch entries, so
          // the third call is timed as "Step 3".
          if (lastStepResult.isSuccessful()) {
            i++;
            continue;
          }
          Throwable exc = lastStepResult.getException();
          LOG.log(Level.INFO, "Schema init failed in '" + cmd + "' with message: " + lastStepResult.getMessage(), exc);
          // If the failed state still offers a customizer, the loop goes round again without an
          // error box, and the failure reaches the next options panel as lastStepResult.
          if (findCustomizer(
              provider.getState()) != null) {
            i++;
            continue;
          }
          // When the failure allows continuing, the box offers Try again and Cancel, with Try
          // again as default; otherwise only Cancel is offered.
          JButton tryAgainButton = new JButton(getMsg("BTN_tryAgain"));
          NotifyDescriptor nd = new NotifyDescriptor(NbBundle.getMessage(
                                                         SchemaInitManager.
                                                             class,
                                                         "LBL_errOcurred", new Object[]{lastStepResult.getMessage()}),
                                                     getMsg("TITLE_error"),
                                                     NotifyDescriptor.WARNING_MESSAGE,
                                                     NotifyDescriptor.YES_NO_OPTION,
                                                     lastStepResult.
                                                     canContinue()
                                                     ? new Object[]{tryAgainButton, NotifyDescriptor.CANCEL_OPTION}
                                                     : new Object[]{
                                                         NotifyDescriptor.
                                                         CANCEL_OPTION},
                                                     lastStepResult.
                                                     canContinue()
                                                     ? tryAgainButton
                                                     : NotifyDescriptor.
                                                         CANCEL_OPTION);

          Object retValue = DialogDisplayer.getDefault().notify(nd);
          // Anything but Try again, including closing the box, ends the step loop; Try again
          // reruns the loop on the current state.
          if (retValue != tryAgainButton) {
            break;
          } // else retry
          i++;
        }
        break;
        } // while true
      } // if connection
    } catch (CancelException exc) {
      // Cancellation from testCancelled is expected here and is only logged at FINE.
      LOG.log(Level.FINE, null, exc);
    } finally {
      // A step that threw leaves the stopwatch running; it is stopped so the timing summary can be
      // logged.
      if (clock.isRunning()) {
        clock.stop();
      }
      LOG.info(clock.prettyPrint());
      // Removing the provider from both collections lets a later startInit proceed and ends any
      // forceCloseSchema polling. The lock is released only if it is still valid.
      synchronized (SYNC_LOCK) {
        INITIALIZING_SCHEMA.remove(provider);
        CANCEL_AND_CLOSE_SCHEMAS.remove(provider);
        if (providerLock.isValid()) {
          providerLock.release();
        }
      }
      // Listeners run on this worker thread after failed and cancelled runs too, so a notification
      // does not mean a schema exists.
      for (SchemaInitListener obs : SCHEMA_INIT_OBSERVERS) {
        obs.onSchemaInit(provider);
      }

      LOG.log(Level.FINE, "Finished schema-init steps");
    }

  } // end method startInit

  /**
   * Test if schema initialization is canceled and closes schema. Currently can only close schema where initialization
   * was performed or scheduled by this manager.
   *
   * @param  provider      schema which initialization is canceled
   * @param  lock          initialization lock
   *
   * @throws  CancelException  if schema is closed
   */
  private static void testCancelled(final DFSchemaProvider provider, final DFLock lock) {
    DFEnvironmentRW env;
    synchronized (SYNC_LOCK) {
      // An invalid lock means the init lock was released elsewhere, for example by the forced
      // close in forceCloseSchema, so initialization stops without closing again.
      if (!lock.isValid()) // if this lock is not valid then the parent step lock was released
      {
        throw new CancelException(getMsg("MSG_SchemaInitCancelled"));
      }
      // The close mark is consumed under SYNC_LOCK so the close runs once; the close itself
      // happens outside the monitor, so forceCloseSchema can keep polling.
      if (!CANCEL_AND_CLOSE_SCHEMAS.contains(provider)) {
        return;
      }
      CANCEL_AND_CLOSE_SCHEMAS.remove(provider);
      env = null;
    }
    // The close runs under the init lock. An IllegalStateException from it is only logged, and the
    // CancelException is thrown either way.
    try {
      env = new UIEnvironmentRW(lock, getMsg("MSG_CancellingSchemaInit"), false);
      provider.closeSchema(env);
    } catch (IllegalStateException ex) {
      LOG.log(Level.FINE, null, ex);
    } finally {
      if (env != null) {
        env.getFeedback().finish();
      }
    }

    throw new CancelException(getMsg("MSG_SchemaInitCancelled"));
  }

  /**
   * Closes provider even if steps are performed or are planned.<br>
   * This method reschedules close of the schema if initialization is under way and blocks the thread until the schema
   * initialization is canceled. Otherwise closes schema immediately.
   *
   * @param  provider  initialization schema provider
   */
  public static void forceCloseSchema(final DFSchemaProvider provider) {
    // Two paths: if init is running, mark the provider and wait for the init thread to close it;
    // otherwise take the provider's lock and close directly.
    boolean waiting = false;
    synchronized (SYNC_LOCK) {
      if (INITIALIZING_SCHEMA.containsKey(provider)) {
        CANCEL_AND_CLOSE_SCHEMAS.add(provider);
        waiting = true;
      }
    }
    if (waiting) {
      // Twenty polls at 500 ms each. The method returns as soon as startInit's cleanup removes the
      // provider, and an interrupted sleep is logged and still counts as one poll.
      int i = 0;
// do not cancel, queue the close action
// if not canceled after 10s, close now
      while (i < 20) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException ex) {
          LOG.log(Level.SEVERE, null, ex);
        }
        synchronized (SYNC_LOCK) {
          if (INITIALIZING_SCHEMA.containsKey(provider)) {
            i++;
            continue;
          } //else
          return;
        }
      }
      // Should close now

      DFLock lock;
      synchronized (SYNC_LOCK) {
        // The lock is read again because init may have finished after the last poll, in which case
        // it is null and nothing is closed.
        lock = INITIALIZING_SCHEMA.get(provider);
      }
      if (lock != null) {
        try {
          // Closes with the init thread's own lock and a discarding progress environment, then
          // releases that lock, which testCancelled checks for at the next step.
          provider.closeSchema(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        } catch (IllegalStateException ex) {
          LOG.log(Level.SEVERE, null, ex);
        } finally {
          synchronized (SYNC_LOCK) {
            if (lock.isValid()) {
              lock.release();
            }
          }
        }
      }
      return;
    }

    // close immediately
    DFLock lock = null;
    try {
      synchronized (SYNC_LOCK) {
        // obtainLock throws AlreadyLockedException if another operation holds the lock; that is
        // reported to the user instead of closing. The close runs inside SYNC_LOCK, so init
        // bookkeeping waits for it.
        lock = provider.getLockable().obtainLock(getMsg("LOCK_closingConnection"));

        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        provider.closeSchema(env);
      }
    } catch (AlreadyLockedException exc) {
      LOG.log(Level.SEVERE, null, exc);
      ErrorManager.getDefault().notify(
          ErrorManager.getDefault().annotate(exc, getMsg("MSG_CannotDisconned")));
    } finally {
      synchronized (SYNC_LOCK) {
        // lock stays null when obtainLock threw, so only a lock actually obtained is released.
        if (lock != null) {
          lock.release();
        }
      }
    }
  } // end method forceCloseSchema

  public static void addSchemaInitListener(SchemaInitListener listener) {
    // Listeners are called from the init worker thread, not from the event thread.
    SCHEMA_INIT_OBSERVERS.add(listener);
  } // end method addSchemaInitListener

  public static void removeSchemaInitListener(SchemaInitListener listener) {
    SCHEMA_INIT_OBSERVERS.remove(listener);
  } // end method removeSchemaInitListener

  private static JComponent findCustomizer(final DFSchemaProvider.State state) {
    final Object options = state.getOptions();
    // Returns null when the state has no options, so that step gets no options dialog.
    return options == null ? null : BeanUtils.findUICustomizer(options);
  }

  //~ Methods --------------------------------------------------------------------------------------------------------

  private static String getMsg(String key) {
    // Looks up the key in this class's resource bundle.
    return NbBundle.getMessage(SchemaInitManager.class, key);
  } // end method getMsg

  //~ Inner Classes --------------------------------------------------------------------------------------------------

  /**
   * Implementor of Runnable interface able to continuously initialize given schema.
   */
  private static final class InitTask implements Runnable {

    //~ Instance fields ----------------------------------------------------------------------------------------------

    private final DBImplSchemaProvider.PropsProvider propsProvider;
    private final DFSchemaProvider schemaProvider;
    /**
     * Set once by create, so instances must come from create rather than the constructor.
     */
    private RequestProcessor.Task task;

    //~ Constructors -------------------------------------------------------------------------------------------------

    private InitTask(
        final DBImplSchemaProvider.PropsProvider propsProvider,
        final DFSchemaProvider schemaProvider) {
      Preconditions.checkNotNull(propsProvider, "propsProvider");

      Preconditions.checkNotNull(schemaProvider, "schemaProvider");

      this.propsProvider = propsProvider;
      this.schemaProvider = schemaProvider;
    } // end constructor

    //~ Methods ------------------------------------------------------------------------------------------------------

    public static InitTask create(
        final DBImplSchemaProvider.PropsProvider propsProvider,
        final DFSchemaProvider schemaProvider) {
      InitTask task = new InitTask(propsProvider, schemaProvider);
      // Created already finished, so nothing runs until schedule is called.
      task.task = SCHEMA_INIT_RP.create(task, true);
      return task;
    } // end method create

    public void schedule() {
      // Scheduling only a finished task keeps an init from being queued twice; a call made while
      // init is queued or running is dropped, not deferred.
      if (task.isFinished()) {
        task.schedule(0);
      }
    } // end method schedule

    public DFSchemaProvider getSchemaProvider() {
      return schemaProvider;
    } // end method getSchemaProvider

    //~ Methods -----------------------------------------------------------------------------------------------------

    @Override
    public void run() {
      // A provider that already has a schema is not initialized again, so findSchema with
      // forceInit does nothing after success.
      if (schemaProvider.getState().getSchema() == null) {
        startInit(schemaProvider, propsProvider);
      }
    } // end method run
  }                             // end class InitTask

  public static Properties readSchemaFile(final FileObject schemaFile) throws IOException {
    // Parses the file as XML-format Properties; the stream is closed even when parsing fails, and
    // any IOException propagates to the caller.
    final Properties properties = new Properties();

    try (InputStream is = schemaFile.getInputStream()) {
      properties.loadFromXML(is);
    }

    return properties;
  } // end method readSchemaFile
} // end class SchemaInitManager
