/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

public interface DFEntity extends DFItem {

    DFSchema getSchema();

    DFContainer<DFField> getFields();

    DFField getIdField();

    DFContainer<DFList> getLists();
}
