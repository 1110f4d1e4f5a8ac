/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

/** Something that describes itself in a tooltip. */
public interface InfoCapability {

    String getTooltip();
}
