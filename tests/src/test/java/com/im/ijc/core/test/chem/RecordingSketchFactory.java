package com.im.ijc.core.test.chem;

import chemaxon.struc.Molecule;
import com.im.ijc.sketchreg.Sketch;
import com.im.ijc.sketchreg.SketchFactory;
import com.im.ijc.sketchreg.SketchFeedback;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A structure editor for tests (registered with MockServices): records each molecule opened in it. */
public class RecordingSketchFactory implements SketchFactory {

    static final List<Molecule> OPENED = new CopyOnWriteArrayList<>();

    @Override
    public Sketch createSketcher() {
        return new Sketch() {
            private Molecule molecule;

            @Override
            public void setMolecule(Molecule m) {
                molecule = m;
            }

            @Override
            public void setSketchFeedback(SketchFeedback feedback) {
            }

            @Override
            public void openSketcher() {
                OPENED.add(molecule);
            }
        };
    }
}
