/* Stand-in for the absent commons library (com.im.commons.progress): helper of the runners here. */
package com.im.commons.progress;

/** Texts of the background runners. */
final class RunnerMessages {

    private RunnerMessages() {
    }

    static String errorText(String name, Throwable exc) {
        String detail = exc.getLocalizedMessage();
        if (detail == null || detail.isEmpty()) {
            detail = exc.getClass().getName();
        }
        return name + ": " + detail;
    }
}
