/* Stand-in for the absent scripting module: runs a view's hook scripts with Groovy. A hook script assigns closures
   named after events (e.g. "beforeDelete = { event -> false }"); an event calls the closure of its name with the
   event's parameters, and a true result means the hook handled the event. */
package com.im.ijc.stubs.upper.scripting;

import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.api.ScriptHook;
import com.im.ijc.scripting.api.ScriptingEventManager;
import com.im.ijc.scripting.spi.ScriptingEventManagerFactory;

/** Registered in the default Lookup (META-INF/services/com.im.ijc.scripting.spi.ScriptingEventManagerFactory). */
public final class GroovyScriptingEventManagerFactory implements ScriptingEventManagerFactory {

    @Override
    public ScriptingEventManager newManager(Iterable<ScriptHook> scriptHooks, String name, ScriptContext context) {
        return new GroovyScriptingEventManager(scriptHooks, name, context);
    }
}
