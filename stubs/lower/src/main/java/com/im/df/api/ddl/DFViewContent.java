/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;

/** The stored configuration (layout) of a view. */
public interface DFViewContent {

    String getConfiguration();

    void setConfiguration(String configuration, DFEnvironmentRW env);
}
