/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

public class CannotEditScriptException extends RuntimeException {

    public CannotEditScriptException() {
        super("You do not have permission to create or edit scripts.");
    }
}
