/* Stand-in for the absent sketch registry module (com.im.ijc.sketchreg): only the members the IJC core module calls. */
package com.im.ijc.sketchreg;

/** Makes structure editor windows; registered in the default Lookup. */
public interface SketchFactory {

    Sketch createSketcher();
}
