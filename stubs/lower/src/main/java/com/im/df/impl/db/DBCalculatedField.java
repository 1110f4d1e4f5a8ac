/*
 * Part of the working replacement of the absent data framework (com.im.df) over JDBC: a calculated field,
 * and (flag "extension") the plainest stand-in extension field: the plug-in modules that supply extension
 * field types and their values are absent, so an extension field here has no expression and empty values.
 */
package com.im.df.impl.db;

import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldExtensionCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFUserItem;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A calculated field: no column of its own; it keeps the expression it is computed from. Like views,
 * scripts and lists it is a user item (made under the user's lockable, owned and shared). Its values
 * are computed when rows are read: the expression is Groovy, with the entity's other fields bound by
 * their names (com.im.df.impl.db.data.ComputedValues).
 */
public final class DBCalculatedField extends DBField implements DFUserItem {

    public static final String TYPE_KEY = "IJC_Default_Implementation_v1_DBFieldCalculated";
    public static final String EXTENSION_TYPE_KEY = "IJC_Stand_In_DBFieldExtension";

    DBCalculatedField(DBEntity entity, ItemStore.Rec rec) {
        super(entity, rec);
        capabilities.add(isExtension() ? new DFFieldExtensionCapability() {
        } : new DFFieldCalculatedCapability() {
        });
    }

    /** Whether this is an extension field (values would come from the absent plug-in: empty here). */
    public boolean isExtension() {
        return rec.get("extension") != null;
    }

    public String getExpression() {
        return rec.get("expression");
    }

    /** The ids of the entity's other fields whose names the expression mentions. */
    @Override
    public List<String> getDependencies() {
        List<String> ids = new ArrayList<>();
        String expression = getExpression();
        for (DFField f : getEntity().getFields().getItems()) {
            if (f != this && expression != null && Pattern.compile("(?<![\\w$])" + Pattern.quote(f.getName()) + "(?![\\w$])")
                    .matcher(expression).find()) {
                ids.add(f.getId());
            }
        }
        return ids;
    }

    @Override
    public String getType() {
        return isExtension() ? EXTENSION_TYPE_KEY : TYPE_KEY;
    }

    @Override
    public boolean isQueryable() {
        return false;
    }

    @Override
    public boolean isSortable() {
        return true; // sorted by its computed values (JdbcSchemaDataProvider.sortComputed)
    }
}
