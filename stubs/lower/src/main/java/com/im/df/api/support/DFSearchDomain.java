/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import com.im.df.api.ddl.DFField;
import java.util.List;

public interface DFSearchDomain {

    /** Search the whole entity: no values restrict it. */
    DFSearchDomain DEFAULT = new DFSearchDomain() {
        @Override
        public List getValues() {
            return null;
        }

        @Override
        public DFField getField() {
            return null;
        }

        @Override
        public String toString() {
            return "DEFAULT";
        }
    };

    /** The values of {@link #getField()} that the search is restricted to; null for all rows. */
    List getValues();

    DFField getField();
}
