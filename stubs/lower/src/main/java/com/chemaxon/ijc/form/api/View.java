/* Stand-in for the absent forms module's model (com.chemaxon.ijc.form.api): only the members the IJC core module calls. */
package com.chemaxon.ijc.form.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The stored model of a form view: its widgets and its script hooks, kept as the view's configuration text. */
public class View implements WidgetContainer {

    private String id;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private final Map<String, String> scriptHooks = new LinkedHashMap<>();
    private String defaultScriptHooks;

    /** Reads a view from its configuration text. */
    public static View load(String configuration) throws IOException {
        throw new UnsupportedOperationException("Reading a view configuration needs the forms module's view format");
    }

    /** Writes the view as configuration text. */
    public String save() throws IOException {
        throw new UnsupportedOperationException("Writing a view configuration needs the forms module's view format");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public List<AbstractWidget> getWidgets() {
        return widgets;
    }

    /** Scripts keyed by the id of the scriptable they hook. */
    public Map<String, String> getScriptHooks() {
        return scriptHooks;
    }

    /** The script of the default hook, or null. */
    public String getDefaultScriptHooks() {
        return defaultScriptHooks;
    }

    public void setDefaultScriptHooks(String script) {
        this.defaultScriptHooks = script;
    }
}
