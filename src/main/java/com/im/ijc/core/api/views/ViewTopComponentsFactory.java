/*
 * Declares the single method that creates a view top component from a view, a result set and an
 * environment.
 */
package com.im.ijc.core.api.views;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;

/**
 * Factory creating top components for views.
 */
public interface ViewTopComponentsFactory {

    AbstractViewTopComponent createViewTC(DFView view, DFResultSet result, DFEnvironmentRO env);

}
