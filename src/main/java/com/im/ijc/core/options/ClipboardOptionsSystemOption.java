/*
 * Reads and writes two clipboard limits, a maximum size and a maximum row count, in this module's
 * NetBeans preferences. Nothing is cached: each getter reads the store again and returns the
 * default constant when no value has been written. One shared instance is returned by
 * getDefault().
 */
package com.im.ijc.core.options;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

public class ClipboardOptionsSystemOption {

    public String displayName() {
        return org.openide.util.NbBundle.getMessage(ClipboardOptionsSystemOption.class, "NAME_clipboardOptions");
    }

    public static final String PROPERTY_MAX_SIZE = "maxSize";
    public static final String PROPERTY_MAX_ROW_COUNT = "maxRowCount";
    public static final int DEFAULT_MAX_SIZE = 2;
    public static final int DEFAULT_MAX_ROW_COUNT = 50000;
    private static ClipboardOptionsSystemOption INSTANCE = new ClipboardOptionsSystemOption();

    public static ClipboardOptionsSystemOption getDefault() {
        return INSTANCE;
    }

    public Integer getMaxRowCount(){
        return NbPreferences.forModule(ClipboardOptionsSystemOption.class).getInt(PROPERTY_MAX_ROW_COUNT, DEFAULT_MAX_ROW_COUNT);
    }

    public void setMaxRowCount(Integer maxRowCount){
        NbPreferences.forModule(ClipboardOptionsSystemOption.class).putInt(PROPERTY_MAX_ROW_COUNT, maxRowCount);
    }

    public Integer getMaxSize(){
        return NbPreferences.forModule(ClipboardOptionsSystemOption.class).getInt(PROPERTY_MAX_SIZE, DEFAULT_MAX_SIZE);
    }

    /**
     * The Integer argument is unboxed for putInt, so passing null throws NullPointerException and
     * nothing is stored; the same holds for setMaxRowCount.
     */
    public void setMaxSize(Integer maxSize){
        NbPreferences.forModule(ClipboardOptionsSystemOption.class).putInt(PROPERTY_MAX_SIZE, maxSize);
    }
}
