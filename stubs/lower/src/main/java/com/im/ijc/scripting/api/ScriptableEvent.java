/* Stand-in for the absent scripting module (com.im.ijc.scripting.api): only the members the IJC core module calls. */
package com.im.ijc.scripting.api;

import java.util.Map;

/** An event fired by a scriptable, with the values handed to the hooked script. */
public class ScriptableEvent {

    private final Scriptable source;
    private final String eventName;
    private final Map<String, Object> parameters;

    public ScriptableEvent(Scriptable source, String eventName, Map<String, Object> parameters) {
        this.source = source;
        this.eventName = eventName;
        this.parameters = parameters;
    }

    public Scriptable getSource() {
        return source;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
