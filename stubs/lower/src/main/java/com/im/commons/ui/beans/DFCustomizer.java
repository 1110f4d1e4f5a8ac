/* Stand-in for the absent commons library (com.im.commons.ui.beans): only the members the IJC core module calls. */
package com.im.commons.ui.beans;

import java.beans.Customizer;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;

/**
 * A customizer editing a data framework object whose changes are applied explicitly. It fires the
 * properties "dataValid", "modified" and "errorMessage".
 */
public interface DFCustomizer extends Customizer {

    boolean isDataValid();

    boolean isModified();

    /** Message about the current state, or null. */
    String getErrorMessage();

    /** Applies the changes, locking and reporting on its own. */
    void applyChanges();

    /** Applies the changes within the given environment, which holds the lock. */
    void applyChanges(DFEnvironmentRW env);

    /** Discards the changes, reloading from the edited object. */
    void cancelChanges();

    /** What has to be locked to apply the changes. */
    DFLockable getLockable();
}
