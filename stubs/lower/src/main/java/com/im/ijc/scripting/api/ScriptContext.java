/* Stand-in for the absent scripting module (com.im.ijc.scripting.api): only the members the IJC core module calls. */
package com.im.ijc.scripting.api;

import com.im.df.api.ddl.DFView;

/** What a script runs against: here the view whose hooks it belongs to. */
public final class ScriptContext {

    private final DFView view;

    private ScriptContext(DFView view) {
        this.view = view;
    }

    public static ScriptContext defaultFor(DFView view) {
        return new ScriptContext(view);
    }

    public DFView getView() {
        return view;
    }
}
