/* Stand-in for the absent sketch registry module (com.im.ijc.sketchreg): only the members the IJC core module calls. */
package com.im.ijc.sketchreg;

/** Told about a sketch's buttons and edits. */
public interface SketchFeedback {

    /** Whether the sketch may go on with the button's action (e.g. close). */
    boolean buttonPressed(Sketch sketch, String buttonName);

    void moleculeChanged(Sketch sketch);
}
