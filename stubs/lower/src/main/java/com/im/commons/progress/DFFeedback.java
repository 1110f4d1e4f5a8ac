/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

/**
 * Receives progress and messages of a running operation and tells it whether it was cancelled.
 */
public interface DFFeedback {

    enum Type {
        PROGRESS_MESSAGE,
        PROGRESS_NAME,
        STATUS_BAR_MESSAGE,
        INFO,
        WARNING,
        ERROR
    }

    /**
     * @param messageObj a String, or a Callable shown by its toString() and called when activated
     */
    void addMessage(Type type, Object messageObj, Throwable exc);

    void switchToIndeterminate();

    void switchToDeterminate(int workunits);

    void progress(int workunit);

    void finish();

    boolean isCancelled();
}
