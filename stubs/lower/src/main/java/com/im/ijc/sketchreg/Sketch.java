/* Stand-in for the absent sketch registry module (com.im.ijc.sketchreg): only the members the IJC core module calls. */
package com.im.ijc.sketchreg;

import chemaxon.struc.Molecule;

/** A structure editor window. */
public interface Sketch {

    void setMolecule(Molecule molecule);

    void setSketchFeedback(SketchFeedback feedback);

    void openSketcher();
}
