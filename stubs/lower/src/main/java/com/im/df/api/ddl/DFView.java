/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import com.im.df.api.support.DFUndoManager;

public interface DFView extends DFUserItem {

    DFDataTree getDataTree();

    String getType();

    DFViewContent getItemContent();

    DFUndoManager getUndoManager();

    Handle<DFView> getHandle();
}
