/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.friend.data;

import com.im.df.api.dml.DFResultSet;

/** Feeds the widgets of an open view from the view's result set, between start() and release(). */
public class ViewDataProvider {

    private final DFResultSet resultSet;
    private final String name;
    private boolean started;
    private boolean released;

    public ViewDataProvider(DFResultSet resultSet, String name) {
        this.resultSet = resultSet;
        this.name = name;
    }

    public synchronized void start() {
        if (started || released) {
            throw new IllegalStateException("Data provider " + name + " already started or released");
        }
        started = true;
    }

    public synchronized void release() {
        released = true;
    }

    @Override
    public String toString() {
        return "ViewDataProvider[" + name + "]";
    }
}
