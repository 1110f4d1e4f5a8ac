/* Stand-in for the absent chemistry toolkit (chemaxon.util): only the members the IJC core module calls; HitDisplayTool hands them on to CDK. */
package chemaxon.util;

/** How search hits are coloured, aligned and (for Markush targets) displayed. */
public class HitColoringAndAlignmentOptions {

    public static final int ALIGNMENT_OFF = 0;
    public static final int ALIGNMENT_ROTATE = 1;
    public static final int ALIGNMENT_PARTIAL_CLEAN = 2;

    private int markushDisplayMode;
    private int alignmentMode = ALIGNMENT_OFF;
    private boolean coloringEnabled;

    public int getMarkushDisplayMode() {
        return markushDisplayMode;
    }

    public void setMarkushDisplayMode(int markushDisplayMode) {
        this.markushDisplayMode = markushDisplayMode;
    }

    public int getAlignmentMode() {
        return alignmentMode;
    }

    public void setAlignmentMode(int alignmentMode) {
        this.alignmentMode = alignmentMode;
    }

    public boolean isColoringEnabled() {
        return coloringEnabled;
    }

    public void setColoringEnabled(boolean coloringEnabled) {
        this.coloringEnabled = coloringEnabled;
    }
}
