/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;

/**
 * Creates environments. The default ones come from the {@link EnvironmentsFactory} registered in
 * the default lookup; without one, an environment that writes its messages to the log is used.
 */
public final class EnvUtils {

    private static final Logger LOG = Logger.getLogger(EnvUtils.class.getName());

    private EnvUtils() {
    }

    private static EnvironmentsFactory factory() {
        return Lookup.getDefault().lookup(EnvironmentsFactory.class);
    }

    public static DFEnvironmentRO createDefaultEnvironmentRO(String progressName, boolean cancelable) {
        EnvironmentsFactory f = factory();
        return f != null ? f.createRO(progressName, cancelable) : new LoggingEnvironment(null, progressName);
    }

    public static DFEnvironmentRW createDefaultEnvironmentRW(DFLock lock, String progressName, boolean cancelable) {
        EnvironmentsFactory f = factory();
        return f != null ? f.createRW(lock, progressName, cancelable) : new LoggingEnvironment(lock, progressName);
    }

    /**
     * A read-write environment reporting to the feedback of the given one and holding the lock.
     */
    public static DFEnvironmentRW createRWFromRO(final DFEnvironmentRO env, final DFLock lock) {
        return new DFEnvironmentRW() {
            @Override
            public DFLock getLock() {
                return lock;
            }

            @Override
            public DFFeedback getFeedback() {
                return env.getFeedback();
            }
        };
    }

    /** Feedback that shows no progress and is never cancelled. */
    abstract static class NoProgress implements DFFeedback {

        @Override
        public void switchToIndeterminate() {
        }

        @Override
        public void switchToDeterminate(int workunits) {
        }

        @Override
        public void progress(int workunit) {
        }

        @Override
        public void finish() {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    }

    /** Drops everything; never cancelled. */
    static final class NullEnvironment extends NoProgress implements DFEnvironmentRO {

        @Override
        public DFFeedback getFeedback() {
            return this;
        }

        @Override
        public void addMessage(Type type, Object messageObj, Throwable exc) {
        }

        @Override
        public String toString() {
            return "Env:DEV_NULL";
        }
    }

    /** Writes the messages to the log; used where no UI environment factory is registered. */
    static final class LoggingEnvironment extends NoProgress implements DFEnvironmentRW {

        private final DFLock lock;
        private final String name;

        LoggingEnvironment(DFLock lock, String name) {
            this.lock = lock;
            this.name = name;
        }

        @Override
        public DFLock getLock() {
            return lock;
        }

        @Override
        public DFFeedback getFeedback() {
            return this;
        }

        @Override
        public void addMessage(Type type, Object messageObj, Throwable exc) {
            Level level;
            switch (type) {
                case ERROR:
                    level = Level.WARNING;
                    break;
                case WARNING:
                case INFO:
                    level = Level.INFO;
                    break;
                default:
                    level = Level.FINE;
            }
            LOG.log(level, name + ": " + messageObj, exc);
        }

        @Override
        public String toString() {
            return "Env:" + name;
        }
    }
}
