/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import java.util.List;

/** A stored list of ids (or field values) of an entity's rows. */
public interface DFList extends DFUserItem {

    DFEntity getEntity();

    DFField getField();

    int getSize();

    List<Comparable<?>> getValues();

    void setValues(List<?> values, DFEnvironmentRW env);
}
