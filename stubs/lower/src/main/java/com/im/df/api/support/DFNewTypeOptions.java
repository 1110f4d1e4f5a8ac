/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import java.beans.PropertyChangeListener;

/** The options of a {@link DFNewType}: a bean that a customizer edits and that validates itself. */
public interface DFNewTypeOptions {

    boolean isValid();

    /** Why the options are not valid; null when they are. */
    String getErrorMessage();

    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);
}
