/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.chem;

import chemaxon.formats.MolExporter;
import chemaxon.struc.Molecule;
import com.google.common.base.Optional;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/** Structure helpers: the structure field of an entity, the structure of a query, text export. */
public final class ChemUtils {

    private ChemUtils() {
    }

    /** The query structure (the "core") a structure search used. */
    public static final class MolCoreDescriptor {

        private final Molecule moleculeCore;

        public MolCoreDescriptor(Molecule moleculeCore) {
            this.moleculeCore = moleculeCore;
        }

        public Molecule getMoleculeCore() {
            return moleculeCore;
        }
    }

    /** The first field of the entity with a structure capability. */
    public static Optional<DFField> getStructureField(DFEntity entity) {
        for (DFField f : entity.getFields().getItems()) {
            if (DIFUtilities.findCapability(f, DFFieldStructureCapability.class) != null) {
                return Optional.of(f);
            }
        }
        return Optional.absent();
    }

    /**
     * The structure of the first structure search on the field in the query (depth first through
     * AND/OR), or null when the query has none.
     */
    public static MolCoreDescriptor findMolCoreDescriptor(DFTermExpression query, DFField structureField) {
        if (query == null || structureField == null) {
            return null;
        }
        return find(query, structureField, Operators.getAllStructural(structureField));
    }

    private static MolCoreDescriptor find(DFTermExpression expr, DFField field, List<DFOperator> structOps) {
        if (DFTermExpressions.isLogical(expr)) {
            for (DFTerm operand : expr.getOperands()) {
                if (operand instanceof DFTermExpression) {
                    MolCoreDescriptor d = find((DFTermExpression) operand, field, structOps);
                    if (d != null) {
                        return d;
                    }
                }
            }
        } else if (structOps.contains(expr.getOperator()) && field.equals(DFTermExpressions.getField(expr))) {
            for (DFTerm operand : expr.getOperands()) {
                if (operand instanceof DFTermValue) {
                    Object v = ((DFTermValue) operand).getValue();
                    if (v instanceof MarvinStructure) {
                        return new MolCoreDescriptor(((MarvinStructure) v).getNative());
                    }
                }
            }
        }
        return null;
    }

    /** The molecule as one line of text (SMILES), e.g. for tab-separated copies. */
    public static String convertToStringRepresentation(Molecule mol) {
        try {
            return MolExporter.exportToFormat(mol, "smiles");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
