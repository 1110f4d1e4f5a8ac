/*
 * Builds a Markush structure from the structure query that last ran on the current result set and
 * the structures of the selected rows, then opens it in a sketcher. performAction captures the
 * vertex state and posts the work to the default RequestProcessor. The background task reads the
 * selected molecules, extracts the query core, checks it with isCorrectQuery and passes both to
 * MarkushGenerator. The enable checks turn the action off while the flag is set, when nothing is
 * selected, and for entities that are not JChem entities or whose table type is Markush libraries
 * or reactions.
 */
package com.im.ijc.core.api.actions;

import chemaxon.jchem.db.TableType;
import chemaxon.sss.search.MarkushGenerator;
import chemaxon.sss.search.SearchException;
import chemaxon.struc.MolAtom;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.sketchreg.Sketch;
import com.im.ijc.sketchreg.SketchFeedback;
import com.im.ijc.sketchreg.SketchRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

/**
 * This action enables user to generate Markush Structure from a query molecule that has Rgroups set
 * for some atoms and selected data rows.
 */
public class GenerateMarkushStructureAction extends AbstractBrowseVertexStateCookieAction {
    private static final Logger LOG = Logger.getLogger(GenerateMarkushStructureAction.class.getName());

    /**
     * Guard flag read by enable and performAction; it is set while performAction posts the
     * background task and cleared in the finally block as soon as posting returns.
     */
    private boolean running;

    @Override
    public String getName() {
        return getMessage("NAME_GenerateMarkushStructureAction");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/CreateMarkushStructure.png";
    }

    /**
     * Without a JChemEntityCapability the action is unsupported and the entity's capabilities are
     * logged; otherwise every table type except Markush libraries and reactions is accepted.
     */
    private boolean supportsAction(Node[] activatedNodes) {
        DFResultSet.VertexState vs = findVS(activatedNodes);

        DFEntity entity = vs.getVertex().getEntity();
        final JChemEntityCapability jchemEnt = DIFUtilities.findCapability(entity, JChemEntityCapability.class);
        if (jchemEnt == null) {
            LOG.log(Level.WARNING, "JChemEntityCapability NOT found: {0}", entity.getCapabilities());
            return false;
        }
        int tableType = jchemEnt.getJchemTableType();
        return tableType != TableType.MARKUSH_LIBRARIES.getLegacyCode() && tableType != TableType.REACTIONS.getLegacyCode();
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        if (running) {
            return;
        }
        running = true;
        try {
            final DFResultSet.VertexState vs = findVS(activatedNodes);
            // vs is captured as final, so the task works on the vertex state from the moment the
            // action fired.
            RequestProcessor.getDefault().post(new Runnable() {

                @Override
                public void run() {
                    ProgressHandle handle = ProgressHandleFactory.createHandle(getMessage("GenerateMarkushStructureAction.msg.progressLabel"));
                    handle.start();
                    try {
                        final Molecule[] selectedMolecules = readSelectedMolecules(vs);
                        DFResultSet rs = vs.getResultSet();
                        DFTermExpression lastExecutedQuery = rs.getLastExecutedQuery();
                        // mcp is null when the last executed query holds no core for the structure
                        // field; the check below treats that like a non-query molecule.
                        final ChemUtils.MolCoreDescriptor mcp = ChemUtils.findMolCoreDescriptor(lastExecutedQuery, getStructureField(vs));
                        final Molecule mol = mcp == null ? null : mcp.getMoleculeCore();
                        if (mol == null || !mol.isQuery() || !isCorrectQuery(mol)) {
                            LOG.log(Level.WARNING, getMessage("GenerateMarkushStructureAction.msg.notQueryMol"));
                        } else {
                            try {
                                MarkushGenerator generator = new MarkushGenerator();
                                generator.setQuery(mol);
                                generator.setTargets(selectedMolecules);
                                RgMolecule rgMolecule = generator.generate();
                                // The handle is finished before the sketcher opens; the finally
                                // block finishes it on the other paths, including a
                                // SearchException.
                                handle.finish();
                                showEditor(rgMolecule);
                            } catch (SearchException ex) {
                                // A generator failure is only logged with its localized message,
                                // and no editor opens.
                                LOG.log(Level.WARNING, NbBundle.getMessage(GenerateMarkushStructureAction.class, "GenerateMarkushStructureAction.msg.invalidQuery", ex.getLocalizedMessage()), ex);
                            }
                        }
                    } finally {
                        handle.finish();
                    }
                }
            });
        } finally {
            running = false;
        }
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        return !running && super.enable(activatedNodes) && supportsAction(activatedNodes);
    }

    private static String getMessage(String key) {
        return NbBundle.getMessage(GenerateMarkushStructureAction.class, key);
    }

    /**
     * Gathers ids for the selected indices, fetches their rows in one getData call with
     * DFEnvironmentRO.DEV_NULL, and unwraps the structure field of each row. Rows with a null
     * structure or null native molecule are skipped, so the array can be shorter than the
     * selection, and its order follows the map from getData.
     */
    private static Molecule[] readSelectedMolecules(DFResultSet.VertexState vs) {
        List<Molecule> molecules = new ArrayList<Molecule>();
        SelectionDescription selection = vs.getSelection();
        final List<Comparable<?>> idsToDelete = new ArrayList<Comparable<?>>();
        // Selections may have gaps: with only indices 2 and 5 selected, the loop walks 2 to 5 and
        // isSelectedIndex keeps only 2 and 5.
        for (int i = selection.getMinSelectionIndex(); i <= selection.getMaxSelectionIndex(); i++) {
            if (selection.isSelectedIndex(i)) {
                idsToDelete.add(vs.getIdAt(i));
            }
        }
        DFEntity entity = vs.getVertex().getEntity();
        DFSchema schema = DFSchemas.find(entity);
        DFEntityDataProvider edp = schema.getDataProvider().getEntityDataProvider(entity);
        Map<Comparable<?>, Map<String, Object>> data = edp.getData(idsToDelete, DFEnvironmentRO.DEV_NULL);
        String structId = getStructureField(vs).getId();
        for (Map.Entry<Comparable<?>, Map<String, Object>> entry : data.entrySet()) {
            MarvinStructure struct = (MarvinStructure) entry.getValue().get(structId);
            if (struct != null) {
                Molecule mol = struct.getNative();
                if (mol != null) {
                    molecules.add(mol);
                }
            }
        }
        return molecules.toArray(new Molecule[molecules.size()]);
    }

    @Override
    protected boolean enableAccordingToCurrentState(DFResultSet.VertexState vertexState) {
        return super.enableAccordingToCurrentState(vertexState)
                && !vertexState.getSelection().isEmpty()
                && DFEntities.isJChemEntity(vertexState.getVertex().getEntity());
    }

    private static DFField getStructureField(DFResultSet.VertexState vs) {
        final DFEntity entity = vs.getVertex().getEntity();
        JChemEntityCapability jchemEnt = DIFUtilities.findCapability(entity, JChemEntityCapability.class);
        return jchemEnt.getStructureField();
    }

    /**
     * Shows the generated molecule in a sketcher from the default factory; its feedback returns
     * true for every button press and ignores molecule changes.
     */
    private void showEditor(RgMolecule rgMolecule) {
        Sketch sketch = SketchRegistry.getDefault().getDefaultFactory().createSketcher();
        sketch.setMolecule(rgMolecule);
        sketch.setSketchFeedback(new SketchFeedback() {

            @Override
            public boolean buttonPressed(Sketch sketch, String buttonName) {
                return true;
            }

            @Override
            public void moleculeChanged(Sketch sketch) {
                // do nothing
            }
        });
        sketch.openSketcher();
    }

    /**
     * Fails as soon as an atom with getAtno() equal to 134 has an Rgroup below 1, such as 0; any
     * other molecule, including one with no atoms, passes.
     */
    static boolean isCorrectQuery(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 134 && atom.getRgroup() < 1) {
                return false;
            }
            atom.getRgroup();
        }
        return true;
    }
}
