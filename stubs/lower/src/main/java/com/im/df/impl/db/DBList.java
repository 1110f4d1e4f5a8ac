/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.util.DIFUtilities;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * A list of values of one field (ids when the field is the id field). The values are kept in the
 * record, one a line with a type letter (I integer, L long, D double, B decimal, T date, S text).
 */
public final class DBList extends DBItem implements DFList {

    private final DBEntity entity;

    DBList(DBEntity entity, ItemStore.Rec rec) {
        super(entity.getDBSchema(), rec);
        this.entity = entity;
    }

    static DBList create(DBEntity entity, String name, DFField field, List<?> values) {
        ItemStore.Rec rec = new ItemStore.Rec(ItemStore.newId(), entity.getId(), "LIST", 0, new Properties());
        rec.set("name", name);
        DFField f = field == null ? entity.getIdField() : field;
        rec.set("field", f.getId());
        rec.set("values", encode(DIFUtilities.convertValuesToCorrectType(f, values == null ? Collections.emptyList() : values, name)));
        DBList list = new DBList(entity, rec);
        entity.lists().addNew(list);
        return list;
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public DFField getField() {
        return entity.getFields().findItemById(rec.get("field"));
    }

    @Override
    public int getSize() {
        return getValues().size();
    }

    @Override
    public List<Comparable<?>> getValues() {
        return decode(rec.get("values"));
    }

    @Override
    public void setValues(List<?> values, DFEnvironmentRW env) {
        List<Comparable<?>> old = getValues();
        rec.set("values", encode(DIFUtilities.convertValuesToCorrectType(getField(), values == null ? Collections.emptyList() : values, getName())));
        save();
        pcs.firePropertyChange("values", old, getValues());
    }

    static String encode(List<?> values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values == null ? Collections.emptyList() : values) {
            if (v == null) {
                continue;
            }
            char t = v instanceof Integer || v instanceof Short || v instanceof Byte ? 'I' : v instanceof Long ? 'L'
                    : v instanceof Double || v instanceof Float ? 'D' : v instanceof BigDecimal ? 'B' : v instanceof Date ? 'T' : 'S';
            String s = t == 'T' ? String.valueOf(((Date) v).getTime()) : v.toString();
            sb.append(t).append(s.replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
        }
        return sb.toString();
    }

    static List<Comparable<?>> decode(String text) {
        List<Comparable<?>> result = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (String line : text.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            String s = line.substring(1).replace("\\n", "\n").replace("\\\\", "\\");
            switch (line.charAt(0)) {
                case 'I': result.add(Integer.valueOf(s)); break;
                case 'L': result.add(Long.valueOf(s)); break;
                case 'D': result.add(Double.valueOf(s)); break;
                case 'B': result.add(new BigDecimal(s)); break;
                case 'T': result.add(new Date(Long.parseLong(s))); break;
                default: result.add(s);
            }
        }
        return result;
    }
}
