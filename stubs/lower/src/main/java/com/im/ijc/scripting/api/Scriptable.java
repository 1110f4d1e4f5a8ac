/* Stand-in for the absent scripting module (com.im.ijc.scripting.api): only the members the IJC core module calls. */
package com.im.ijc.scripting.api;

import java.util.Map;

/** Something scripts can hook: it names the events it fires and gives the values a script receives. */
public interface Scriptable {

    /** The id script hooks use to name this scriptable; null for the default one. */
    String getID();

    String getDisplayName();

    Iterable<String> getSupportedEvents();

    /** The script text offered for a new hook. */
    String getTemplate();

    Map<String, ?> collectPropertiesFor(String eventType);
}
