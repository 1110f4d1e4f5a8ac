/* Stand-in for the absent chemistry toolkit (chemaxon.marvin.beans): a plain Swing component with only the members the IJC core module calls. */
package chemaxon.marvin.beans;

import chemaxon.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * A grid viewer of molecules. Each cell shows a short description of its molecule; a real
 * depiction needs the chemistry engine. Setting cell i fires the property "mol" + i.
 */
public class MViewPane extends JPanel {

    private static final String NEEDS_ENGINE = "needs the chemistry engine (CDK hand-on)";

    private final List<Molecule> cells = new ArrayList<>();
    private final JPanel grid = new JPanel();
    private final UserSettings userSettings = new UserSettings();
    private int rows = 1;
    private int cols = 1;
    private int border;
    private boolean rgroupsVisible = true;
    private String colorScheme = "cpk";
    private boolean setColoringEnabled;
    private int editable;
    private String implicitH = "heteroterm";

    public MViewPane() {
        super(new java.awt.BorderLayout());
        add(new JScrollPane(grid), java.awt.BorderLayout.CENTER);
        ensureCells(1);
        rebuild();
    }

    /** Display settings of the viewer. */
    public static class UserSettings {

        private boolean viewAtomMarkEnabled = true;
        private String sketchImplicitH = "heteroterm";

        public void setViewAtomMarkEnabled(boolean enabled) {
            this.viewAtomMarkEnabled = enabled;
        }

        public boolean isViewAtomMarkEnabled() {
            return viewAtomMarkEnabled;
        }

        public void setSketchImplicitH(String mode) {
            this.sketchImplicitH = mode;
        }

        public String getSketchImplicitH() {
            return sketchImplicitH;
        }
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    /** Puts the (first) molecule of {@code mols} into cell {@code index}, enlarging the grid if needed. */
    public void setM(int index, Molecule[] mols) {
        Molecule m = (mols == null || mols.length == 0) ? null : mols[0];
        ensureCells(index + 1);
        Molecule old = cells.set(index, m);
        rebuild();
        firePropertyChange("mol" + index, old, m);
    }

    /** Puts the molecule given as text into cell {@code index}. */
    public void setM(int index, String molText) {
        if (molText == null || molText.trim().isEmpty()) {
            setM(index, new Molecule[]{new Molecule()});
            return;
        }
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }

    /** The molecule of cell {@code index}, or null. */
    public Molecule getM(int index) {
        return index >= 0 && index < cells.size() ? cells.get(index) : null;
    }

    public int getCellCount() {
        return cells.size();
    }

    /**
     * Applies newline separated key=value settings: rows, cols, visibleRows, visibleCols, border,
     * rgroupsVisible. Unknown keys are ignored.
     */
    public void setParams(String params) {
        if (params == null) {
            return;
        }
        for (String line : params.split("\\r?\\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            try {
                switch (key) {
                    case "rows":
                        rows = Math.max(1, Integer.parseInt(value));
                        break;
                    case "cols":
                        cols = Math.max(1, Integer.parseInt(value));
                        break;
                    case "border":
                        border = Math.max(0, Integer.parseInt(value));
                        break;
                    case "rgroupsVisible":
                        rgroupsVisible = Boolean.parseBoolean(value);
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException ex) {
                // a bad number keeps the previous setting
            }
        }
        ensureCells(rows * cols);
        rebuild();
    }

    public void setRgroupsVisible(boolean visible) {
        this.rgroupsVisible = visible;
        rebuild();
    }

    public boolean isRgroupsVisible() {
        return rgroupsVisible;
    }

    public void setColorScheme(String scheme) {
        this.colorScheme = scheme;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public void setSetColoringEnabled(boolean enabled) {
        this.setColoringEnabled = enabled;
    }

    public boolean isSetColoringEnabled() {
        return setColoringEnabled;
    }

    /** 0: read only; other values allow editing in a separate editor window. */
    public void setEditable(int editable) {
        this.editable = editable;
    }

    public int getEditable() {
        return editable;
    }

    public void setImplicitH(String mode) {
        this.implicitH = mode;
    }

    public String getImplicitH() {
        return implicitH;
    }

    /** Closes the viewer's own windows; this stand-in opens none. */
    public void closeWindows() {
    }

    private void ensureCells(int count) {
        while (cells.size() < count) {
            cells.add(null);
        }
    }

    private void rebuild() {
        grid.removeAll();
        int r = Math.max(rows, (cells.size() + cols - 1) / cols);
        grid.setLayout(new GridLayout(r, cols, border, border));
        for (Molecule m : cells) {
            JLabel cell = new JLabel(describe(m), SwingConstants.CENTER);
            cell.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
            cell.setPreferredSize(new Dimension(120, 100));
            grid.add(cell);
        }
        grid.revalidate();
        grid.repaint();
    }

    private static String describe(Molecule m) {
        if (m == null || m.isEmpty()) {
            return "";
        }
        return m.getAtomCount() + " atoms";
    }
}
