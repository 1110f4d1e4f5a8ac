/*
 * A static facade over this module's NetBeans preferences node that stores list- and
 * query-management settings under fixed keys. Each typed getter returns a built-in default when
 * its key has never been stored. The three count setters reject values below 1. The highlight
 * color is kept as a packed int. The current result set list name falls back to a localized name
 * taken from the resource bundle.
 */
package com.im.ijc.core.options;

import java.awt.Color;
import java.util.prefs.Preferences;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

public final class ListsManagementSettings {

    // Preference keys
    public static final String MAX_TEMP_LIST_COUNT = "maxTempListCount";
    public static final String MAX_TEMP_QUERIES_COUNT = "maxTempQueriesCount";
    public static final String MAX_LIST_SIZE = "maxListSize";
    public static final String IGNORE_LISTS_OVER_LIMIT = "ignoreListsOverLimit";
    public static final String IGNORE_QUERIES_RETURNING_NO_ROWS = "ignoreQueriesReturningNoRows";
    public static final String IGNORE_QUERIES_RETURNING_ALL_ROWS = "ignoreQueriesReturningAllRows";
    public static final String QUERY_HIGHLIGHT_COLOR = "queryHighlightColor";
    public static final String QUERY_HIGHLIGHT_ENABLED = "queryHighlightEnabled";
    // Name of the current result set list
    private static final String CURRENT_RS_LIST_NAME = "currentRsListName";
    /**
     * Read from the bundle once, when the class is initialized; it is stored when a blank name is
     * set and returned when no name has been stored.
     */
    private static final String CURRENT_RS_LIST_DEFAULT_NAME = NbBundle.getMessage(ListsManagementSettings.class, "CurrentResultSetListName");

    //Default values
    private static final int MAX_TEMP_LIST_COUNT_DEFAULT = 10;
    private static final int MAX_TEMP_QUERIES_COUNT_DEFAULT = 10;
    private static final int MAX_LIST_SIZE_DEFAULT = 10000;
    private static final boolean IGNORE_LISTS_OVER_LIMIT_DEFAULT = true;
    private static final boolean IGNORE_QUERIES_RETURNING_NO_ROWS_DEFAULT = false;
    private static final boolean IGNORE_QUERIES_RETURNING_ALL_ROWS_DEFAULT = false;
    /**
     * Kept in the same packed ARGB int form that setQueryHighlightColor writes, so the getter
     * decodes stored and default values the same way.
     */
    private static final int QUERY_HIGHLIGHT_COLOR_DEFAULT = Color.YELLOW.getRGB();
    private static final boolean QUERY_HIGHLIGHT_ENABLED_DEFAULT = true;

    /**
     * The node is looked up again on each call; it is the node of the module containing this
     * class, so every key here shares one node.
     */
    private static Preferences getPreferences() {
        return NbPreferences.forModule(ListsManagementSettings.class);
    }

    public static void setMaxTempListCount(int count) {
        // Zero or a negative count throws IllegalArgumentException before anything is stored, so
        // the preference keeps its old value; the two count setters below follow the same rule.
        if (count < 1) {
            throw new IllegalArgumentException();

        }
        getPreferences().putInt(MAX_TEMP_LIST_COUNT, count);
    }

    public static int getMaxTempListCount() {
        // Returns 10 until a count has been stored.
        return getPreferences().getInt(MAX_TEMP_LIST_COUNT, MAX_TEMP_LIST_COUNT_DEFAULT);
    }

    public static void setMaxTempQueriesCount(int count) {
        if (count < 1) {
            throw new IllegalArgumentException();
        }
        getPreferences().putInt(MAX_TEMP_QUERIES_COUNT, count);
    }

    public static int getMaxTempQueriesCount() {
        return getPreferences().getInt(MAX_TEMP_QUERIES_COUNT, MAX_TEMP_QUERIES_COUNT_DEFAULT);
    }

    public static void setMaxListSize(int count) {
        if (count < 1) {
            throw new IllegalArgumentException();
        }
        getPreferences().putInt(MAX_LIST_SIZE, count);
    }

    public static int getMaxListSize() {
        // Returns 10000 until a size has been stored.
        return getPreferences().getInt(MAX_LIST_SIZE, MAX_LIST_SIZE_DEFAULT);
    }

    public static void setIgnoreListsOverLimit(boolean ignore) {
        getPreferences().putBoolean(IGNORE_LISTS_OVER_LIMIT, ignore);
    }

    public static boolean getIgnoreListsOverLimit() {
        return getPreferences().getBoolean(IGNORE_LISTS_OVER_LIMIT, IGNORE_LISTS_OVER_LIMIT_DEFAULT);
    }

    public static void setIgnoreQueriesReturningNoRows(boolean ignore) {
        getPreferences().putBoolean(IGNORE_QUERIES_RETURNING_NO_ROWS, ignore);
    }

    public static boolean getIgnoreQueriesReturningNoRows() {
        return getPreferences().getBoolean(IGNORE_QUERIES_RETURNING_NO_ROWS, IGNORE_QUERIES_RETURNING_NO_ROWS_DEFAULT);
    }

    public static void setIgnoreQueriesReturningAllRows(boolean ignore) {
        getPreferences().putBoolean(IGNORE_QUERIES_RETURNING_ALL_ROWS, ignore);
    }

    public static boolean getIgnoreQueriesReturningAllRows() {
        return getPreferences().getBoolean(IGNORE_QUERIES_RETURNING_ALL_ROWS, IGNORE_QUERIES_RETURNING_ALL_ROWS_DEFAULT);
    }

    public static void setQueryHighlightColor(Color color) {
        // Only the packed ARGB value of the color is stored, not the Color object.
        getPreferences().putInt(QUERY_HIGHLIGHT_COLOR, color.getRGB());
    }

    public static Color getQueryHighlightColor() {
        int colorRGB = getPreferences().getInt(QUERY_HIGHLIGHT_COLOR, QUERY_HIGHLIGHT_COLOR_DEFAULT);
        // The single-int Color constructor ignores the alpha byte, so the color read back is
        // always opaque; a translucent color that was set comes back without its transparency.
        return new Color(colorRGB);
    }

    public static void setQueryHighlighEnabled(boolean enabled) {
        getPreferences().putBoolean(QUERY_HIGHLIGHT_ENABLED, enabled);
    }

    public static boolean getQueryHighlighEnabled() {
        return getPreferences().getBoolean(QUERY_HIGHLIGHT_ENABLED, QUERY_HIGHLIGHT_ENABLED_DEFAULT);
    }

    public static void setCurrentRsListName(String name) {
        // A null, empty or whitespace-only name stores the localized default instead. The trim is
        // only used for this check, so a name such as " A " is stored untrimmed.
        if (name == null || name.trim().length() == 0) {
            name = CURRENT_RS_LIST_DEFAULT_NAME;
        }
        getPreferences().put(CURRENT_RS_LIST_NAME, name);
    }

    public static String getCurrentRsListName() {
        // Returns the localized default until a name has been stored.
        return getPreferences().get(CURRENT_RS_LIST_NAME, CURRENT_RS_LIST_DEFAULT_NAME);
    }
}
