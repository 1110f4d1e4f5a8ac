/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.friend.commons;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.google.common.base.Optional;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.util.ui.DateFormatProvider;
import java.util.Date;

/** Field helpers: display names, values as text, fields from references. */
public final class DFFieldsUtils {

    private DFFieldsUtils() {
    }

    /** The field's name as shown among grouped fields; fields have no groups here, so the name itself. */
    public static String getGroupedName(DFField field, String displayName) {
        return displayName;
    }

    /** The value as text (null stays null). */
    public static String getValueAsText(Object value, DFField field) {
        if (value == null) {
            return null;
        }
        if (value instanceof MarvinStructure) {
            return ChemUtils.convertToStringRepresentation(((MarvinStructure) value).getNative());
        }
        if (value instanceof Date) {
            return DateFormatProvider.getDateFormat(field).format((Date) value);
        }
        if (value instanceof String[]) {
            return String.join(", ", (String[]) value);
        }
        return value.toString();
    }

    /** The field the reference names, when its entity and field are in the schema. */
    public static Optional<DFField> getDFField(FieldReference ref, DFSchema schema) {
        for (DFEntity entity : schema.getEntities().getItems()) {
            if (entity.getId().equals(ref.getEntityId())) {
                for (DFField field : entity.getFields().getItems()) {
                    if (field.getId().equals(ref.getFieldId())) {
                        return Optional.of(field);
                    }
                }
                return Optional.absent();
            }
        }
        return Optional.absent();
    }
}
