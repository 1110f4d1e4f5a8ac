/*
 * Source-retained type annotation that binds a key/value attribute pair to an integer suitability;
 * only annotation processing sees it.
 */
package com.im.ijc.core.api.views;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface BindXAttribute {
    String key();

    String value();
    /**
     * Suitability of this attribute binding
     */
    int suitability();
}
