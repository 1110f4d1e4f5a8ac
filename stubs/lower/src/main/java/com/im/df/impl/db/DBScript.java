/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import java.util.Properties;

/** A script of the schema or of a data tree; its text is kept in its record ("content"). */
public final class DBScript extends DBItem implements DFScript {

    private final DFScriptParent parent;

    DBScript(DBSchema schema, DFScriptParent parent, ItemStore.Rec rec) {
        super(schema, rec);
        this.parent = parent;
    }

    static DBScript create(DBSchema schema, DFScriptParent parent, String name, DBContainer<DFScript> container) {
        ItemStore.Rec rec = new ItemStore.Rec(ItemStore.newId(), parent.getId(), "SCRIPT", 0, new Properties());
        rec.set("name", name);
        DBScript s = new DBScript(schema, parent, rec);
        container.addNew(s);
        return s;
    }

    @Override
    public DFScriptParent getParent() {
        return parent;
    }

    public String getContent() {
        return rec.get("content");
    }

    public void setContent(String content) {
        String old = getContent();
        rec.set("content", content);
        save();
        pcs.firePropertyChange("content", old, content);
    }
}
