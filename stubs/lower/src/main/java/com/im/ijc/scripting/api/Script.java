/* Stand-in for the absent scripting module (com.im.ijc.scripting.api): only the members the IJC core module calls. */
package com.im.ijc.scripting.api;

import com.google.common.base.Optional;

/** A named script text. */
public final class Script {

    private final String text;
    private final String name;

    private Script(String text, String name) {
        this.text = text;
        this.name = name;
    }

    public static Script newInstance(String text, String name) {
        return new Script(text, name);
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    /**
     * The compile errors of the script, or absent when it compiles. Without the scripting module's
     * engine the script cannot be checked, which is reported as the result.
     */
    public Optional<String> validate() {
        return Optional.of("The script cannot be checked: the scripting module's script engine is not installed");
    }
}
