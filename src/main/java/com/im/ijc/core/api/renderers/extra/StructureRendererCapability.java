/*
 * Declares the settings and lifecycle calls a structure renderer exposes: colour scheme, R-group
 * display, user settings, property-change listeners, and drawing parameters such as implicit
 * hydrogens, atom size and ball radius, together with property names and colour scheme tags for
 * callers.
 */
package com.im.ijc.core.api.renderers.extra;

import com.im.df.api.friend.customproperties.DFCustomProperties;
import com.im.ijc.core.api.actions.ShowRGroupAction;

import java.beans.PropertyChangeListener;
import java.util.Properties;

public interface StructureRendererCapability {

    String PROP_SHOW_R_GROUPS = "showRGroups"; // NOI18N

    String PROP_COLOR_SCHEME = "colorScheme"; // NOI18N

    String[] COLOR_SCHEME_TAGS = {"mono", "cpk", "shapely", "group"};

    static enum RGroupRenderer {STRUCTURE, TEXT};
    /**
     * Typed custom-property key whose values are the RGroupRenderer choices, STRUCTURE or TEXT.
     */
    DFCustomProperties.Key<RGroupRenderer> RGROUP_FIELD_RENDERER = DFCustomProperties.createKey();

    void setColorScheme(String s);

    String getColorScheme();

    ShowRGroupAction.ShowRGroup getShowRGroups();

    void setShowRGroups(ShowRGroupAction.ShowRGroup mode);

    void addUserSettingsTo(Properties prefs);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void init();

    void release();

    void setParams(String params);

    void setImplicitH(String value);

    void setPopupMenusEnabled(boolean value);

    void setMolLabel(String value);

    void setAtomSize(double size);

    void setBallRadius(double radius);
}
