/* Stand-in for the absent forms and grid modules: the view window factory, registered in the layer at
   IJC/ViewsTCFactories/<view type>.instance for the grid and form view types. */
package com.im.ijc.stubs.upper.views;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.ViewTopComponentsFactory;

public final class GridViewTCFactory implements ViewTopComponentsFactory {

    @Override
    public AbstractViewTopComponent createViewTC(DFView view, DFResultSet result, DFEnvironmentRO env) {
        return new GridViewTopComponent(view, result);
    }
}
