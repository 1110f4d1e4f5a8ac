/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db.data;

import chemaxon.formats.MolImporter;
import chemaxon.sss.search.SubstructureMatcher;
import chemaxon.struc.Molecule;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Structure search terms: the structures of the field's entity are read and matched one by one
 * with CDK (through the chemistry stand-ins); the matching ids go into the SQL as parameters.
 */
final class StructureSearch {

    private static final Logger LOG = Logger.getLogger(StructureSearch.class.getName());

    private StructureSearch() {
    }

    static List<Comparable<?>> matchingIds(Connection con, DFField field, String op, Object value) throws SQLException {
        Molecule query = molecule(value);
        if (query == null) {
            throw new IllegalArgumentException("No query structure for " + field.getName());
        }
        SubstructureMatcher queryMatcher = new SubstructureMatcher(query);
        int queryAtoms = heavyAtoms(query.getContainer());
        DFEntity entity = field.getEntity();
        List<Comparable<?>> ids = new ArrayList<>();
        String sql = "SELECT " + Sql.idColumn(entity) + ", " + Sql.requireColumn(field) + " FROM " + Sql.table(entity)
                + " WHERE " + Sql.requireColumn(field) + " IS NOT NULL";
        try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Object v = Sql.read(rs, 2, field);
                Molecule target;
                try {
                    target = molecule(v);
                } catch (RuntimeException ex) {
                    LOG.log(Level.FINE, "Unreadable structure", ex);
                    continue;
                }
                if (target != null && matches(op, queryMatcher, queryAtoms, target)) {
                    ids.add(Sql.normId(entity, rs.getObject(1)));
                }
            }
        }
        return ids;
    }

    private static boolean matches(String op, SubstructureMatcher queryMatcher, int queryAtoms, Molecule target) {
        IAtomContainer t = target.getContainer();
        Aromaticity.apply(Aromaticity.Model.Daylight, t);
        switch (op) {
            case "substructure": // NOI18N
                return queryMatcher.getPattern().matches(t);
            case "superstructure": // NOI18N
                return new SubstructureMatcher(target).getPattern().matches(queryMatcher.getCore());
            case "full": // NOI18N
            case "fullFragment": // NOI18N
            case "exact": // NOI18N
            case "exactFragment": // NOI18N
                return heavyAtoms(t) == queryAtoms && queryMatcher.getPattern().matches(t);
            default:
                throw new UnsupportedOperationException("Structure operator " + op + " is not supported");
        }
    }

    private static int heavyAtoms(IAtomContainer c) {
        int n = 0;
        for (int i = 0; i < c.getAtomCount(); i++) {
            Integer z = c.getAtom(i).getAtomicNumber();
            if (z == null || z != 1) {
                n++;
            }
        }
        return n;
    }

    private static Molecule molecule(Object value) {
        if (value instanceof Molecule) {
            return (Molecule) value;
        }
        if (value instanceof MarvinStructure) {
            return ((MarvinStructure) value).getNative();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return MolImporter.importMol((String) value);
            } catch (IOException e) {
                throw new IllegalArgumentException("Not a structure: " + value, e);
            }
        }
        return null;
    }
}
