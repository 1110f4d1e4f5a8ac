/* Stand-in for the absent chemistry toolkit (chemaxon.marvin.beans): a plain Swing component with only the members the IJC core module calls; depictions are drawn by CDK. */
package chemaxon.marvin.beans;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;
import chemaxon.util.HitDisplayTool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.isomorphism.matchers.IRGroup;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;

/**
 * A grid viewer of molecules, each cell a CDK depiction (with its R-group definitions below when
 * R-groups are visible, hit atoms highlighted when set colouring is on). Setting cell i fires the
 * property "mol" + i. When editable (not 0), a double click edits the cell's structure as text.
 */
public class MViewPane extends JPanel {

    private final List<Molecule> cells = new ArrayList<>();
    private final Map<Integer, String> errors = new HashMap<>();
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
        int before = cells.size();
        ensureCells(index + 1);
        errors.remove(index);
        Molecule old = cells.set(index, m);
        if (cells.size() != before) {
            rebuild();
        } else {
            grid.getComponent(index).repaint();
        }
        firePropertyChange("mol" + index, old, m);
    }

    /** Puts the molecule given as text into cell {@code index}; text that does not read leaves the cell empty with the reason shown. */
    public void setM(int index, String molText) {
        try {
            setM(index, new Molecule[]{MolImporter.importMol(molText)});
        } catch (IOException ex) {
            setM(index, new Molecule[]{null});
            errors.put(index, ex.getMessage());
        }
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
                    // The visibleRows and visibleCols keys end here and change nothing, while the
                    // real viewer sizes its visible area by them.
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

    /**
     * Marvin draws each of its colour schemes differently. Here the scheme is read only when
     * painting, and any value but "bw" gives the same CDK atom colours.
     */
    public void setColorScheme(String scheme) {
        this.colorScheme = scheme;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public void setSetColoringEnabled(boolean enabled) {
        this.setColoringEnabled = enabled;
        repaint();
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

    /**
     * The mode is only stored here and never reaches the depiction, while in Marvin it selects
     * which implicit hydrogens are shown.
     */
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
        for (int i = 0; i < cells.size(); i++) {
            grid.add(new Cell(i));
        }
        grid.revalidate();
        grid.repaint();
    }

    /** Edits cell {@code index} as text in a dialog; OK puts the edited structure into the cell. */
    private void edit(int index) {
        MSketchPane sketch = new MSketchPane();
        Molecule m = getM(index);
        if (m != null) {
            sketch.setMol(m);
        }
        DialogDescriptor dd = new DialogDescriptor(sketch, "Structure");
        if (DialogDisplayer.getDefault().notify(dd) == DialogDescriptor.OK_OPTION) {
            setM(index, new Molecule[]{sketch.getMol()});
        }
    }

    /** One cell of the grid: the depiction of its molecule. */
    private final class Cell extends JComponent {

        private final int index;

        Cell(int index) {
            this.index = index;
            setPreferredSize(new Dimension(120, 100));
            setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (editable != 0 && e.getClickCount() == 2) {
                        edit(Cell.this.index);
                    }
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(Color.DARK_GRAY);
            Molecule m = getM(index);
            if (errors.containsKey(index)) {
                g.drawString(errors.get(index), 2, 12);
            }
            if (m == null || m.isEmpty() || getWidth() < 10 || getHeight() < 10) {
                return;
            }
            List<String> captions = new ArrayList<>();
            if (rgroupsVisible && m instanceof RgMolecule) {
                for (Map.Entry<Integer, IRGroupList> e : ((RgMolecule) m).getDefinitions().entrySet()) {
                    StringBuilder sb = new StringBuilder("R" + e.getKey() + ":");
                    for (IRGroup rg : e.getValue().getRGroups()) {
                        try {
                            sb.append(' ').append(MolExporter.exportToFormat(new Molecule(rg.getGroup()), "smiles"));
                        } catch (IOException ex) {
                            sb.append(" ?");
                        }
                    }
                    captions.add(sb.toString());
                }
            }
            int lineH = g.getFontMetrics().getHeight();
            int h = Math.max(10, getHeight() - captions.size() * lineH);
            try {
                DepictionGenerator dg = new DepictionGenerator().withSize(getWidth(), h).withFillToFit();
                if (!"bw".equals(colorScheme)) {
                    dg = dg.withAtomColors();
                }
                if (setColoringEnabled) {
                    List<IChemObject> hit = new ArrayList<>();
                    m.getContainer().atoms().forEach(a -> addHit(hit, a));
                    m.getContainer().bonds().forEach(b -> addHit(hit, b));
                    dg = dg.withHighlight(hit, Color.RED);
                }
                g.drawImage(dg.depict(m.getContainer()).toImg(), 0, 0, null);
            } catch (CDKException | RuntimeException ex) {
                g.drawString("Cannot depict: " + ex.getMessage(), 2, 12);
            }
            for (int i = 0; i < captions.size(); i++) {
                g.drawString(captions.get(i), 2, h + (i + 1) * lineH - 3);
            }
        }

        private void addHit(List<IChemObject> hit, IChemObject o) {
            if (o.getProperty(HitDisplayTool.HIT) != null) {
                hit.add(o);
            }
        }
    }
}
