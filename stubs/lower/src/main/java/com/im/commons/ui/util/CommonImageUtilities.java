/* Stand-in for the absent commons library (com.im.commons.ui.util): only the members the IJC core module calls. */
package com.im.commons.ui.util;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;

import javax.swing.Icon;

import org.openide.util.ImageUtilities;

/**
 * Icons of data framework items and of common messages. An item's icon comes from the BeanInfo of
 * its class; the program's own icon set is absent, so everything else falls back to the icons of
 * the NetBeans Platform (default node, dialog warning and error).
 */
public final class CommonImageUtilities {

    /** NetBeans' icon of a node without an icon of its own. */
    private static final String DEFAULT_ICON = "org/openide/nodes/defaultNode.png";
    private static final String WARNING_ICON = "org/netbeans/modules/dialogs/warning.gif";
    private static final String ERROR_ICON = "org/netbeans/modules/dialogs/error.gif";

    private CommonImageUtilities() {
    }

    /** The 16x16 color icon of the item. */
    public static Image findIcon(Object item) {
        return findIcon(item, BeanInfo.ICON_COLOR_16x16);
    }

    /**
     * @param iconType a BeanInfo icon type such as {@link BeanInfo#ICON_COLOR_16x16}
     */
    public static Image findIcon(Object item, int iconType) {
        if (item != null) {
            Class<?> clazz = item instanceof Class ? (Class<?>) item : item.getClass();
            try {
                Image img = Introspector.getBeanInfo(clazz).getIcon(iconType);
                if (img != null) {
                    return img;
                }
            } catch (IntrospectionException ex) {
                // no bean info: default icon
            }
        }
        return ImageUtilities.loadImage(DEFAULT_ICON);
    }

    /**
     * Resource path of a schema icon for the given schema type index.
     */
    public static String getSchemaIconResource(int schemaTypeIndex, boolean valid, boolean shared) {
        return DEFAULT_ICON;
    }

    /** Schema icon; shown disabled (greyed) when the schema is not valid. */
    public static Image getSchemaIcon(int schemaTypeIndex, boolean valid, boolean shared) {
        Image img = ImageUtilities.loadImage(getSchemaIconResource(schemaTypeIndex, valid, shared));
        return valid ? img : ImageUtilities.createDisabledImage(img);
    }

    public static Icon getUserIcon() {
        return ImageUtilities.loadImageIcon(DEFAULT_ICON, false);
    }

    public static Icon getWarningIcon() {
        return ImageUtilities.loadImageIcon(WARNING_ICON, false);
    }

    public static Icon getErrorIcon() {
        return ImageUtilities.loadImageIcon(ERROR_ICON, false);
    }
}
