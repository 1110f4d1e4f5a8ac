/* Stand-in for the absent commons library (com.im.commons): only the members the IJC core module calls. */
package com.im.commons;

/**
 * Something called with a value.
 */
public interface Callback<T> {

    void apply(T value);
}
