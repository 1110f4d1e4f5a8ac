/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.friend.progress;

import com.im.commons.progress.DFFeedback;

/**
 * Follow-up tasks the framework runs for a feedback after an operation (e.g. creating default
 * constraints). This framework runs such work inside the operation itself, so no task is ever
 * pending when an operation has returned.
 */
public final class DFFeedbackTasks {

    private static final DFFeedbackTasks INSTANCE = new DFFeedbackTasks();

    private DFFeedbackTasks() {
    }

    public static DFFeedbackTasks getInstance() {
        return INSTANCE;
    }

    /** Returns once no follow-up task of the feedback is pending. */
    public void waitUntilFinished(DFFeedback feedback) {
        // nothing is ever queued: see the class comment
    }
}
