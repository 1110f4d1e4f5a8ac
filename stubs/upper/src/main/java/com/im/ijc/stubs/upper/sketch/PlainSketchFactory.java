/* Stand-in for the absent sketcher module: the application's structure editor (a SketchFactory in the default Lookup).
   Its window shows the molecule it was given in the viewer bean and reports its Close button to the sketch's feedback. */
package com.im.ijc.stubs.upper.sketch;

import chemaxon.marvin.beans.MViewPane;
import chemaxon.struc.Molecule;
import com.im.ijc.sketchreg.Sketch;
import com.im.ijc.sketchreg.SketchFactory;
import com.im.ijc.sketchreg.SketchFeedback;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import javax.swing.JButton;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

public final class PlainSketchFactory implements SketchFactory {

    @Override
    public Sketch createSketcher() {
        return new PlainSketch();
    }

    /** One editor: its window is made and opened on the event thread. */
    private static final class PlainSketch implements Sketch {

        private volatile Molecule molecule;
        private volatile SketchFeedback feedback;

        @Override
        public void setMolecule(Molecule molecule) {
            this.molecule = molecule;
        }

        @Override
        public void setSketchFeedback(SketchFeedback feedback) {
            this.feedback = feedback;
        }

        @Override
        public void openSketcher() {
            EventQueue.invokeLater(() -> {
                SketchWindow window = new SketchWindow(this, molecule);
                window.open();
                window.requestActive();
            });
        }
    }

    /** The window: the molecule in a viewer, and a Close button that closes it when the feedback lets it. */
    private static final class SketchWindow extends TopComponent {

        SketchWindow(PlainSketch sketch, Molecule molecule) {
            setLayout(new BorderLayout());
            setDisplayName(NbBundle.getMessage(PlainSketchFactory.class, "LBL_Sketch"));
            MViewPane viewer = new MViewPane();
            viewer.setM(0, new Molecule[]{molecule});
            add(viewer, BorderLayout.CENTER);
            JButton close = new JButton(NbBundle.getMessage(PlainSketchFactory.class, "LBL_Close"));
            close.addActionListener(e -> {
                if (sketch.feedback == null || sketch.feedback.buttonPressed(sketch, "close")) {
                    close();
                }
            });
            add(close, BorderLayout.SOUTH);
        }

        @Override
        public int getPersistenceType() {
            return PERSISTENCE_NEVER;
        }
    }
}
