/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.dml.DFResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Plain helpers over fields: the kind of a field (from its capabilities) and the fields of a vertex. */
public final class DFFields {

    private DFFields() {
    }

    /** A new list of the fields of the vertex's entity. */
    public static List<DFField> forVertex(DFDataTree.Vertex vertex) {
        return forVertex(vertex, false);
    }

    /**
     * A new list of the fields of the vertex's entity; with {@code includeN1or11} also the fields
     * of the vertices reached from it by many-to-one or one-to-one edges (one value per row),
     * depth first.
     */
    public static List<DFField> forVertex(DFDataTree.Vertex vertex, boolean includeN1or11) {
        List<DFField> result = new ArrayList<>(vertex.getEntity().getFields().getItems());
        if (includeN1or11) {
            for (DFDataTree.Edge edge : vertex.getEdges()) {
                DFRelationship.Type type = edge.getRelationshipDir().getType();
                if (type == DFRelationship.Type.MANY_TO_ONE || type == DFRelationship.Type.ONE_TO_ONE) {
                    result.addAll(forVertex(edge.getDestination(), true));
                }
            }
        }
        return result;
    }

    /** A new list of the fields of the vertex state's vertex. */
    public static List<DFField> forVertexState(DFResultSet.VertexState vertexState) {
        return forVertex(vertexState.getVertex());
    }

    /**
     * The calculated fields whose values depend on the given fields. Each calculated field states
     * the fields it is computed from; dependents of dependents are included.
     */
    public static Collection<DFField> findDependentFields(Set<DFField> fields) {
        Set<DFField> result = new LinkedHashSet<>();
        Set<DFField> wanted = new LinkedHashSet<>(fields);
        boolean grown = true;
        while (grown) {
            grown = false;
            for (DFField f : wanted.toArray(new DFField[0])) {
                for (DFField candidate : f.getEntity().getFields().getItems()) {
                    if (!wanted.contains(candidate) && dependsOn(candidate, f)) {
                        wanted.add(candidate);
                        result.add(candidate);
                        grown = true;
                    }
                }
            }
        }
        return result;
    }

    /** Whether the calculated field names the other field among the fields it is computed from. */
    private static boolean dependsOn(DFField calculated, DFField field) {
        return calculated instanceof com.im.df.impl.db.DBField
                && ((com.im.df.impl.db.DBField) calculated).getDependencies().contains(field.getId());
    }

    /** Whether values can be written into the field (it is not computed). */
    public static boolean hasEditableValues(DFField field) {
        return !isCalculated(field) && !isChemicalTerms(field);
    }

    public static boolean isCalculated(DFField field) {
        return DFItems.hasCapability(field, DFFieldCalculatedCapability.class);
    }

    public static boolean isChemicalTerms(DFField field) {
        return DFItems.hasCapability(field, DFFieldChemicalTermsCapability.class);
    }

    public static boolean isStructure(DFField field) {
        return DFItems.hasCapability(field, DFFieldStructureCapability.class);
    }

    public static boolean isText(DFField field) {
        return DFItems.hasCapability(field, DFFieldTextCapability.class);
    }

    public static boolean isInteger(DFField field) {
        return DFItems.hasCapability(field, DFFieldIntegerCapability.class);
    }

    public static boolean isURL(DFField field) {
        return DFItems.hasCapability(field, DFFieldURLCapability.class);
    }

    public static boolean isDateTime(DFField field) {
        return DFItems.hasCapability(field, DFFieldDateCapability.class);
    }

    /** Creates an integer field (and its column) in the entity. */
    public static DFField createIntegerField(DFEntity entity, String name, String columnName, DFEnvironmentRW env) {
        return com.im.df.impl.db.NewTypes.createField(entity, name, com.im.df.impl.db.FieldType.INTEGER, columnName, 0);
    }

    /** Creates a text field (and its column of the given length) in the entity. */
    public static DFField createTextField(DFEntity entity, String name, String columnName, int length, DFEnvironmentRW env) {
        return com.im.df.impl.db.NewTypes.createField(entity, name, com.im.df.impl.db.FieldType.TEXT, columnName, length);
    }
}
