/* Stand-in for the absent commons library (com.im.commons.util): only the members the IJC core module calls. */
package com.im.commons.util;

import java.util.TreeMap;

/**
 * A map with String keys compared ignoring case.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
