/*
 * Source-retained type annotation that pairs a DFCapability subclass with an integer suitability;
 * with SOURCE retention only annotation processing sees it, and it is absent from class files.
 */
package com.im.ijc.core.api.views;

import com.im.df.api.ddl.DFCapability;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface BindCapability {
    /**
     * Class of the capability
     */
    Class<? extends DFCapability> capability();
    /**
     * Suitability of this capability
     */
    int suitability();
}
