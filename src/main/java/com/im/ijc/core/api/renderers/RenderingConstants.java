package com.im.ijc.core.api.renderers;

public class RenderingConstants {

    /**
     * Sentinel -1, so readers must test for it before treating the value as a size.
     */
    public static final int FILL_PARENT = -1;

    private RenderingConstants() {
        // This prevents instantiating this class.
    }
}
