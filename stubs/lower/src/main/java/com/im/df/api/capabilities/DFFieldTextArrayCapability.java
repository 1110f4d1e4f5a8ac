/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

public interface DFFieldTextArrayCapability extends DFFieldDataTypeCapability {
}
