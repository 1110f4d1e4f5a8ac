/* Stand-in for the absent commons library (com.im.commons.base): only the members the IJC core module calls. */
package com.im.commons.base;

import java.util.HashSet;
import java.util.Set;

/**
 * Marks code running in the current thread as running in a named context, which code further down
 * can ask about (for example to use a different cache).
 */
public final class ThreadContext {

    private static final ThreadLocal<Set<Object>> CONTEXTS = ThreadLocal.withInitial(HashSet::new);

    private ThreadContext() {
    }

    /** Runs the runnable in this thread with the context set. */
    public static void runInContext(Runnable runnable, Object context) {
        Set<Object> current = CONTEXTS.get();
        boolean added = current.add(context);
        try {
            runnable.run();
        } finally {
            if (added) {
                current.remove(context);
            }
        }
    }

    /** Whether the current thread runs in the context. */
    public static boolean isInContext(Object context) {
        return CONTEXTS.get().contains(context);
    }
}
