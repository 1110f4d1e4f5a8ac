/* Stand-in for the absent sketch registry module (com.im.ijc.sketchreg): only the members the IJC core module calls. */
package com.im.ijc.sketchreg;

import org.openide.util.Lookup;

/** Finds the structure editors installed in the application. */
public final class SketchRegistry {

    private static final SketchRegistry DEFAULT = new SketchRegistry();

    private SketchRegistry() {
    }

    public static SketchRegistry getDefault() {
        return DEFAULT;
    }

    /** The first SketchFactory in the default Lookup. */
    public SketchFactory getDefaultFactory() {
        SketchFactory factory = Lookup.getDefault().lookup(SketchFactory.class);
        if (factory == null) {
            throw new UnsupportedOperationException("Opening a structure editor needs a sketcher module");
        }
        return factory;
    }
}
