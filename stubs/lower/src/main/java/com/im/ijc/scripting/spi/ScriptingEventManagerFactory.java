/* Stand-in for the absent scripting module (com.im.ijc.scripting.spi): only the members the IJC core module calls. */
package com.im.ijc.scripting.spi;

import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.api.ScriptHook;
import com.im.ijc.scripting.api.ScriptingEventManager;

/** Registered in the default Lookup by the scripting module. */
public interface ScriptingEventManagerFactory {

    ScriptingEventManager newManager(Iterable<ScriptHook> scriptHooks, String name, ScriptContext context);
}
