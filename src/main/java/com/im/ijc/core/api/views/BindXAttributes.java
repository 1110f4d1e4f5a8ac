/*
 * Source-only type annotation that groups several BindXAttribute entries, so one type can carry
 * more than one.
 */
package com.im.ijc.core.api.views;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface BindXAttributes {
    BindXAttribute[] value();
}
