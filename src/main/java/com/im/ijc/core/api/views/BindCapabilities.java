/*
 * Source-only annotation on a type that groups several BindCapability entries, so one type can
 * declare more than one capability binding.
 */
package com.im.ijc.core.api.views;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface BindCapabilities {
    BindCapability[] value();
}
