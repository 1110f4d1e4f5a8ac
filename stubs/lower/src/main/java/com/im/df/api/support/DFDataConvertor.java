/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

public interface DFDataConvertor {

    Object createOptions();

    boolean checkDataAcceptance(Object value, Object options);

    Object convert(Object value, Object options);
}
