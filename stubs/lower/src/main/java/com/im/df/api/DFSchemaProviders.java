/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;

/** Helpers over schema providers. */
public final class DFSchemaProviders {

    private DFSchemaProviders() {
    }

    /** Closes the provider's schema under the provider's lock. */
    public static void disconnectSchema(DFSchemaProvider provider) {
        DFLock lock;
        try {
            lock = provider.getLockable().obtainLock("Closing connection");
        } catch (AlreadyLockedException ex) {
            throw new IllegalStateException("The schema is locked: " + ex.getMessage(), ex);
        }
        try {
            provider.closeSchema(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        } finally {
            if (lock.isValid()) {
                lock.release();
            }
        }
    }
}
