/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;
import java.util.Map;

public interface DFField extends DFItem {

    DFEntity getEntity();

    String getType();

    DFDataConvertor getConvertor();

    Required getRequired();

    DefaultValue getDefaultValue();

    Map<String, String> getXAttributes();

    void putXAttribute(String name, String value, DFEnvironmentRW env);

    boolean isQueryable();

    boolean isSortable();

    /** Whether a value must be given: TRUE, FALSE, or AUTO (filled by the database). */
    enum Required {
        TRUE, FALSE, AUTO
    }
}
