/*
 * Ranks the same-type fields of a destination data tree as replacements for one source field. Each
 * candidate is scored by whether the two fields sit in the root or a detail entity, by how alike
 * the entity names are, and by how alike the field or column names are. The constructor does all
 * the work: it walks each destination entity, computes an entity weight, multiplies it by the
 * field type and name scores, and records each candidate that scores above zero with an HTML
 * explanation. Candidates are sorted best first, and the top one becomes the chosen mapping only
 * when it beats a configurable suitability limit. Callers may later replace that choice with
 * another candidate or with null.
 */
package com.im.ijc.core.api.datatransfer;

import com.google.common.base.Preconditions;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openide.util.NbBundle;

public class IJCWidgetFieldReplaceInfo {

    private static final float MATCH_ZERO = 0.0f;
    private static final float MATCH_NAME_IGNORE_CASE = 0.95f;
    /**
     * Weight used when one field is in a root entity and the other in a detail entity; it is also
     * the lowest value the entity-name factor can reach.
     */
    private static final float MATCH_ENITTY_NAME_NOWAY = 0.8f;
    /**
     * Lowest name similarity, so two completely different non-empty names still score 0.4 instead
     * of 0.
     */
    private static final float MATCH_NAME_NOWAY = 0.4f;
    /**
     * Scales a column-name match so it ranks below an equally good field-name match.
     */
    private static final float MATCH_NAME_DB_COLUMN = 0.9f;

    /**
     * Threshold between 0 and 1 that the best candidate must strictly exceed to be chosen; it is
     * read once, when the class loads.
     */
    private static final float SUITABLE_FIELD_LIMIT;

    static {
        final int defaultSuitabilityPercentage = 50;
        int suitabilityPercentage;
        try {
            // When the property is unset, parseInt(null) throws NumberFormatException and the
            // default is used; for example "70" gives 0.7, while "150" falls back to 0.5.
            suitabilityPercentage = Integer.parseInt(System.getProperty("ijc.mapfields.suitability.percentage"));
            if (suitabilityPercentage < 0 || suitabilityPercentage > 100) {
                suitabilityPercentage = defaultSuitabilityPercentage;
            }
        } catch (NumberFormatException e) {
            suitabilityPercentage = defaultSuitabilityPercentage;
        }
        SUITABLE_FIELD_LIMIT = suitabilityPercentage / 100.0f;
    }

    /**
     * Holds the field to be cloned.
     */
    private final DFField sourceField;

    /**
     * Holds a widget factory that handles the <code>sourceField</code>. May be
     * null.
     */
    private final IJCWidgetFactoriesProvider.FactoryInfo widgetFactoryInfo;

    /**
     * Chosen mapping; null when there are no candidates, when none beats the limit, or when a
     * caller cleared it.
     */
    private SingleFieldMapping dest;

    /**
     * Every candidate with a nonzero score; sorted by descending probability once the constructor
     * ends.
     */
    private final List<SingleFieldMapping> matchingFields;

    public IJCWidgetFieldReplaceInfo(DFField sourceField, DFDataTree srcDT, DFDataTree destDT, IJCWidgetFactoriesProvider.FactoryInfo widgetFactoryInfo) {
        Preconditions.checkNotNull(sourceField, "sourceField cannot be null");
        this.sourceField = sourceField;
        this.widgetFactoryInfo = widgetFactoryInfo;

        matchingFields = new ArrayList<>(50);

        boolean isFromRoot = srcDT.getRootVertex().getEntity().equals(sourceField.getEntity());

        final Set<DFEntity> destEntities = DIFUtilities.findAllTreeEntities(destDT.getRootVertex());
        for (final DFEntity entity : destEntities) {

            //Set to 1 for the case when we completely miss on something
            float entityProbability = 1;
            final StringBuilder explanation = new StringBuilder("<html><body>");

            boolean isDestRoot = destDT.getRootVertex().getEntity().equals(entity);
            // Mapping a root field into a detail entity, or the reverse, scales the entity weight
            // to 0.8 and adds a hint naming both sides.
            if (isFromRoot != isDestRoot) {
                entityProbability = MATCH_ENITTY_NAME_NOWAY;
                final String key;
                if (isFromRoot) {
                    key = "HINT_SrcMasterTargetDetail";
                } else {
                    key = "HINT_SrcDetailTargetMaster";
                }
                explanation.append(NbBundle.getMessage(IJCWidgetFieldReplaceInfo.class, key, sourceField.getEntity().getName(),
                        srcDT.getName(), entity.getName(), destDT.getName()));
                explanation.append("<br/>");
            }

            // Entity names only count when the destination has several entities. The name score,
            // which lies between 0.4 and 1, is mapped onto 0.8 to 1, so 0.4 gives a factor of
            // 0.88.
            if (destEntities.size() > 1) {
                final float entityNameProb = compareString(sourceField.getEntity().getName(), entity.getName());
                explanation.append(NbBundle.getMessage(IJCWidgetFieldReplaceInfo.class, "HINT_EntityMatch", CopyPasteFieldsConfirmPanel.percentToString(entityNameProb)));
                explanation.append("<br/>");
                entityProbability *= (entityNameProb * (1 - MATCH_ENITTY_NAME_NOWAY) + MATCH_ENITTY_NAME_NOWAY);
            }

            // Marks where the entity part of the explanation ends, so setLength can cut off the
            // previous field's line and each field gets its own text.
            final int positionInExplanation = explanation.length();
            //Now we have how important is this entity so lets match the fields..
            final List<DFField> fields = entity.getFields().getItems();
            for (final DFField f : fields) {
                // matchType returns only 0 or 1, so only fields of the same type pass the check
                // below.
                float probability = entityProbability * matchType(sourceField, f);

                if (probability > MATCH_ZERO) {
                    final float fieldNameProbability = matchName(sourceField, f);
                    explanation.setLength(positionInExplanation);
                    explanation.append(NbBundle.getMessage(IJCWidgetFieldReplaceInfo.class, "HINT_FieldMatch", CopyPasteFieldsConfirmPanel.percentToString(fieldNameProbability)));
                    explanation.append("</body></html>");
                    probability *= fieldNameProbability;
                    matchingFields.add(new SingleFieldMapping(f, probability, explanation.toString()));
                }
            }
        }
        if (!matchingFields.isEmpty()) {
            Collections.sort(matchingFields, new ProbalityComparator());
            final SingleFieldMapping top = matchingFields.get(0);
            // The comparison is strict: with the default limit of 0.5, a top score of exactly 0.5
            // leaves nothing selected.
            this.dest = top.getProbability() > SUITABLE_FIELD_LIMIT ? top : null;
        }
    }

    public IJCWidgetFactoriesProvider.FactoryInfo getWidgetFactoryInfo() {
        return widgetFactoryInfo;
    }

    public DFField getSourceField() {
        return sourceField;
    }

    public void setDestFieldMapping(final SingleFieldMapping dest) {
        // Precondition: the mapping must be null or one of the candidates built by the
        // constructor.
        assert (dest == null || this.matchingFields.contains(dest));
        this.dest = dest;
    }

    public SingleFieldMapping getDestFieldMapping() {
        return dest;
    }

    public List<SingleFieldMapping> getMatchingFields() {
        // Read-only view; the list itself stays owned by this object.
        return Collections.unmodifiableList(matchingFields);
    }

    private static class ProbalityComparator implements Comparator<SingleFieldMapping> {

        public ProbalityComparator() {
        }

        @Override
        public int compare(SingleFieldMapping o1, SingleFieldMapping o2) {
            final float f1 = o1.getProbability();
            final float f2 = o2.getProbability();
            // Sorts in descending order. Ties return 0, and Collections.sort is stable, so equal
            // scores keep the order in which they were added.
            if (f1 == f2) {
                return 0;
            }
            return f1 > f2 ? -1 : 1;
        }
    }

    private static float matchType(final DFField f1, final DFField f2) {
        if (f1.getType().equals(f2.getType())) {
            return 1;
        }

        return MATCH_ZERO;
    }

    /**
     * Takes the better of the field-name score and 0.9 times the score for the first database
     * columns. If either field lacks a DB capability, only the field name counts; if the columns
     * are identical, the score is at least 0.9.
     */
    private static float matchName(final DFField f1, final DFField f2) {
        final float fieldNameMatching = matchString(f1.getName(), f2.getName());
        float colNameMatching = 0f;
        final DBFieldCapability dbf1 = DIFUtilities.findCapability(f1, DBFieldCapability.class);
        final DBFieldCapability dbf2 = DIFUtilities.findCapability(f2, DBFieldCapability.class);
        if (dbf1 != null && dbf2 != null) {
            final String col1 = dbf1.getColumns().get(0).getColumnName();
            final String col2 = dbf2.getColumns().get(0).getColumnName();
            colNameMatching = matchString(col1, col2);
        }
        return Math.max(fieldNameMatching, MATCH_NAME_DB_COLUMN * colNameMatching);
    }

    /**
     * The case-insensitive score is capped at 0.95, so an exact match still wins. "Name" against
     * "name" gives 0.85 exactly and 1.0 × 0.95 = 0.95 ignoring case, so the result is 0.95.
     */
    private static float matchString(final String name1, final String name2) {
        final float f1 = compareString(name1, name2);
        final float f2 = compareString(name1.toUpperCase(), name2.toUpperCase()) * MATCH_NAME_IGNORE_CASE;
        return Math.max(f1, f2);
    }

    /**
     * Maps normalised Levenshtein similarity onto 0.4 to 1. For "abcd" against "abce", len is 4
     * and ld is 1, so f is 0.75 and the result is 0.75 × 0.6 + 0.4 = 0.85.
     */
    private static float compareString(final String name1, final String name2) {
        final int len = Math.max(name1.length(), name2.length());
        final int ld = StringUtils.getLevenshteinDistance(name1, name2);
        final float f = ((float) (len - ld)) / len;

        return f * (1 - MATCH_NAME_NOWAY) + MATCH_NAME_NOWAY;
    }

    /**
     * One candidate destination field together with its combined score and its HTML explanation.
     */
    public static class SingleFieldMapping {

        /**
         * Holds the <code>DFField</code> in the destination
         * <code>DataTree</code> with the property, that it is the best
         * candidate for holding the result of the transfer operation.
         */
        private final DFField destField;

        /**
         * Holds the probability of the mapping, at most 1.0f.
         */
        private final float probability;

        /**
         * Holds the detailed explanation of the mapping with html body tags.
         */
        private final String explanation;

        SingleFieldMapping(final DFField destField, final float probability, final String explanation) {
            this.destField = destField;
            this.probability = probability;
            this.explanation = explanation;
        }

        public DFField getField() {
            return destField;
        }

        public float getProbability() {
            return probability;
        }

        public String getExplanation() {
            return explanation;
        }
    }

}
