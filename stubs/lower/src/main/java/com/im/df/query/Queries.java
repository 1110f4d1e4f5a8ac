/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.query;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.TermErrors;

/** Helpers for queries. */
public final class Queries {

    private Queries() {
    }

    /** Puts each validation error as an error message into the environment's feedback. */
    public static void reportErrors(TermErrors errors, DFEnvironmentRO env) {
        for (String msg : errors.getMessages()) {
            env.getFeedback().addMessage(DFFeedback.Type.ERROR, msg, null);
        }
    }
}
