/* Stand-in for the absent scripting module (com.im.ijc.scripting.api): only the members the IJC core module calls. */
package com.im.ijc.scripting.api;

import java.util.Objects;

/** A script attached to one scriptable, or the default script when the scriptable id is null. */
public final class ScriptHook {

    private final String scriptableID;
    private final String script;

    public ScriptHook(String scriptableID, String script) {
        this.scriptableID = scriptableID;
        this.script = script;
    }

    public String getScriptableID() {
        return scriptableID;
    }

    public String getScript() {
        return script;
    }

    public boolean isDefault() {
        return scriptableID == null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScriptHook)) {
            return false;
        }
        ScriptHook other = (ScriptHook) o;
        return Objects.equals(scriptableID, other.scriptableID) && Objects.equals(script, other.script);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scriptableID, script);
    }
}
