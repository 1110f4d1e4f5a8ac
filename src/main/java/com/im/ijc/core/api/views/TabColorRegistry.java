/*
 * Gives view top components tab colours so that views showing the same result set share one
 * colour. Registering looks up or picks the result set's colour, sets it on the component, and
 * records the component under both the colour and the result set. Unregistering removes the
 * component from both, and once a result set has no views left, its colour mapping is dropped. A
 * new colour is the first palette entry with no registered views; when all twelve are taken, a
 * round-robin index picks one. Both package methods first call UIUtilities.checkEDT, and the maps
 * have no other synchronization.
 */
package com.im.ijc.core.api.views;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.dml.DFResultSet;

import java.awt.Color;
import java.util.Map;
import java.util.Set;

final class TabColorRegistry {

    private static final TabColorRegistry INSTANCE = new TabColorRegistry();

    static TabColorRegistry getInstance() {
        return INSTANCE;
    }

    private final String[] hexColors = {"#4881D7", "#FFA20F", "#26A491", "#DF4A5F", "#7763AB", "#CF77B0", "#01BDD5", "#DFDF3A", "#6D7B7F", "#49B178", "#C58B2B", "#545EA9"
    };
    private final Color[] colors = new Color[hexColors.length];
    private final Map<DFResultSet, Color> resultSetToColor = Maps.newHashMap();
    private final Map<DFResultSet, Set<AbstractViewTopComponent>> resultSetToViews = Maps.newHashMap();
    private final Map<Color, Set<AbstractViewTopComponent>> colorToViews = Maps.newHashMap();
    /**
     * Round-robin position used only when every palette colour already has a view.
     */
    private int nextIdx = 0;

    private TabColorRegistry() {
        for (int i = 0; i < hexColors.length; i++) {
            Color color = Color.decode(hexColors[i]);
            Set<AbstractViewTopComponent> views = Sets.newHashSet();
            // Each palette colour starts with an empty view set, so nextColor can test every entry
            // with isEmpty.
            colorToViews.put(color, views);
            colors[i] = color;
        }
    }

    void registerView(AbstractViewTopComponent tc) {
        UIUtilities.checkEDT();
        Color color = getColor(tc.getResultSet());
        tc.setColor(color);
        colorToViews.get(color).add(tc);
        Set<AbstractViewTopComponent> views = resultSetToViews.get(tc.getResultSet());
        if (views == null) {
            views = Sets.newHashSet();
            resultSetToViews.put(tc.getResultSet(), views);
        }
        views.add(tc);
    }

    void unregisterView(AbstractViewTopComponent tc) {
        UIUtilities.checkEDT();
        Set<AbstractViewTopComponent> colorViews = colorToViews.get(tc.getColor());
        if (colorViews != null) {
            colorViews.remove(tc);
        }
        Set<AbstractViewTopComponent> rsViews = resultSetToViews.get(tc.getResultSet());
        if (rsViews != null) {
            rsViews.remove(tc);
            if (rsViews.isEmpty()) {
                resultSetToViews.remove(tc.getResultSet());
                // With the mapping gone, a later view on the same result set may be given a
                // different colour.
                resultSetToColor.remove(tc.getResultSet());
            }
        }
    }

    private Color getColor(DFResultSet rs) {
        if (rs == null) {
            return null;
        }
        Color color = resultSetToColor.get(rs);
        if (color == null) {
            color = nextColor();
            resultSetToColor.put(rs, color);
        }
        return color;
    }

    /**
     * If colour 3 is the first with no views, it is returned and nextIdx becomes 4. If all twelve
     * have views and nextIdx is 11, colour 11 is returned and nextIdx wraps to 0.
     */
    private Color nextColor() {
        int idx = -1;
        for (int i = 0; i < colors.length; i++) {
            if (colorToViews.get(colors[i]).isEmpty()) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            idx = nextIdx;
        }
        nextIdx = (idx + 1) % colors.length;
        return colors[idx];
    }
}
