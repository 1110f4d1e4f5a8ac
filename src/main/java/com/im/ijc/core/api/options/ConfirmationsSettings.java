/*
 * Stores the user's answers to confirmation and warning prompts as static getters and setters over
 * this module's NetBeans preferences node. Each setting is read with its own default, so a key
 * that was never written reads as its default: false for the boolean flags and ASK_USER for the
 * show-all choice. The show-all choice is written as the enum's own integer code and turned back
 * into a constant when read.
 */
package com.im.ijc.core.api.options;

import java.util.prefs.Preferences;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

public final class ConfirmationsSettings {
    
    /**
     * These strings are the keys in the preferences store, so renaming one makes earlier saved
     * answers unreachable and the getter falls back to its default.
     */
    public static final String NEVER_ASK_VIEW_SAVE_AS = "neverAskViewSaveAs";

    public static final String DECISION_ON_SHOW_ALL = "decisionOnShowAll";

    public static final String NEVER_WARN_ON_WIDGET_AUTOBIND = "neverWarnOnWidgetAutobind";

    public static final String NEVER_ASK_FOR_ITEM_NAME_WHEN_MAKING_PERMANENT = "neverAskForItemNameWhenMakingPermanent";

    public static final String REMOVE_ALSO_DB_ARTEFACTS = "removeAlsoDBArtefacts";

    private static final boolean NEVER_ASK_VIEW_SAVE_AS_DEFAULT = false;

    private static final DecisionOnShowAll DECISION_ON_SHOW_ALL_DEFAULT = DecisionOnShowAll.ASK_USER;

    private static final boolean NEVER_WARN_ON_WIDGET_AUTOBIND_DEFAULT = false;

    private static final boolean NEVER_ASK_FOR_ITEM_NAME_WHEN_MAKING_PERMANENT_DEFAULT = false;

    private static final boolean REMOVE_ALSO_DB_ARTEFACTS_DEFAULT = false;
    
    
    
    /**
     * Each constant carries an explicit stored code instead of relying on its ordinal, so
     * reordering or inserting constants does not change what saved values mean.
     */
    public static enum DecisionOnShowAll {

        ASK_USER(0),
        CLEAR_WORKING_QUERY(1),
        KEEP_WORKING_QUERY(2);

        private int valueToStore;

        DecisionOnShowAll(int valueToStore) {
            this.valueToStore = valueToStore;
        }

        int getValueToStore() {
            return valueToStore;
        }

        /**
         * Looks the code up by a linear scan over all constants. An unknown code, for example 3,
         * throws IllegalArgumentException, and getDecisionOnShowAll passes that exception on to
         * its caller.
         */
        public static DecisionOnShowAll createFromStoredValue(int valueToStore) {
            for (DecisionOnShowAll x : values()) {
                if (x.getValueToStore() == valueToStore) {
                    return x;
                }
            }
            throw new IllegalArgumentException();
        }

        public String getDisplayName() {
            // The bundle key is built from the constant name, for example
            // LBL_DecisionOnShowAll_KEEP_WORKING_QUERY, so each constant needs a matching bundle
            // entry.
            return NbBundle.getMessage(ConfirmationsSettings.class, "LBL_DecisionOnShowAll_" + toString());
        }
    }

    
    /**
     * Fetched again on every call rather than cached, so each getter and setter goes through the
     * same module-scoped node.
     */
    private static Preferences getPreferences() {
        return NbPreferences.forModule(ConfirmationsSettings.class);
    }

    public static void setNeverAskViewSaveAs(boolean ignore) {
        getPreferences().putBoolean(NEVER_ASK_VIEW_SAVE_AS, ignore);
    }

    public static boolean getNeverAskViewSaveAs() {
        return getPreferences().getBoolean(NEVER_ASK_VIEW_SAVE_AS, NEVER_ASK_VIEW_SAVE_AS_DEFAULT);
    }

    /**
     * The value must be non-null, because its stored code is read before anything is written.
     */
    public static void setDecisionOnShowAll(DecisionOnShowAll value) {
        getPreferences().putInt(DECISION_ON_SHOW_ALL, value.getValueToStore());
    }

    public static DecisionOnShowAll getDecisionOnShowAll() {
        // An empty store yields the code of ASK_USER, which always maps back to a constant.
        int storedValue = getPreferences().getInt(DECISION_ON_SHOW_ALL, DECISION_ON_SHOW_ALL_DEFAULT.getValueToStore());
        return DecisionOnShowAll.createFromStoredValue(storedValue);
    }

    public static void setNeverWarnOnWidgetAutoBind(boolean neverWarn) {
        getPreferences().putBoolean(NEVER_WARN_ON_WIDGET_AUTOBIND, neverWarn);
    }

    public static boolean getNeverWarnOnWidgetAutoBind() {
        return getPreferences().getBoolean(NEVER_WARN_ON_WIDGET_AUTOBIND, NEVER_WARN_ON_WIDGET_AUTOBIND_DEFAULT);
    }

    public static void setNeverAskForItemNameWhenMakingPermanent(boolean neverAsk) {
        getPreferences().putBoolean(NEVER_ASK_FOR_ITEM_NAME_WHEN_MAKING_PERMANENT, neverAsk);
    }

    public static boolean getNeverAskForItemNameWhenMakingPermanent() {
        return getPreferences().getBoolean(NEVER_ASK_FOR_ITEM_NAME_WHEN_MAKING_PERMANENT, NEVER_ASK_FOR_ITEM_NAME_WHEN_MAKING_PERMANENT_DEFAULT);
    }

    public static void setRemoveAlsoDBArtefacts(boolean removeAlsoDBArtefacts) {
        getPreferences().putBoolean(REMOVE_ALSO_DB_ARTEFACTS, removeAlsoDBArtefacts);
    }

    public static boolean getRemoveAlsoDBArtefacts() {
        return getPreferences().getBoolean(REMOVE_ALSO_DB_ARTEFACTS, REMOVE_ALSO_DB_ARTEFACTS_DEFAULT);
    }
}
