/* Stand-in for the absent commons library (com.im.commons.ui.beans): only the members the IJC core module calls. */
package com.im.commons.ui.beans;

import java.beans.BeanDescriptor;
import java.beans.Customizer;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.explorer.propertysheet.PropertySheet;
import org.openide.nodes.Node;

/**
 * Bean helpers. A bean's customizer is the customizer class named by the BeanInfo of the bean's
 * class (java.beans.Introspector), or else of its nearest superclass that names one.
 */
public final class BeanUtils {

    private static final Logger LOG = Logger.getLogger(BeanUtils.class.getName());

    private BeanUtils() {
    }

    private static Class<?> customizerClass(Object bean) {
        if (bean == null) {
            return null;
        }
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                BeanDescriptor bd = Introspector.getBeanInfo(c).getBeanDescriptor();
                if (bd != null && bd.getCustomizerClass() != null) {
                    return bd.getCustomizerClass();
                }
            } catch (IntrospectionException ex) {
                LOG.log(Level.INFO, "No bean info for " + c, ex);
                return null;
            }
        }
        return null;
    }

    private static Object instantiate(Class<?> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create customizer " + clazz.getName(), ex);
        }
    }

    /**
     * A new, not yet initialized customizer of the bean, or null when it has none.
     */
    public static Customizer findCustomizer(Object bean) {
        Class<?> clazz = customizerClass(bean);
        if (clazz == null || !Customizer.class.isAssignableFrom(clazz)) {
            return null;
        }
        return (Customizer) instantiate(clazz);
    }

    /** Whether the bean has a Swing customizer. */
    public static boolean hasUICustomizer(Object bean) {
        Class<?> clazz = customizerClass(bean);
        return clazz != null && JComponent.class.isAssignableFrom(clazz);
    }

    /** A new Swing customizer of the bean, already set to the bean; null when it has none. */
    public static JComponent findUICustomizer(Object bean) {
        return findUICustomizer(bean, true);
    }

    /**
     * A new Swing customizer of the bean, or null when it has none.
     *
     * @param setObject whether the customizer is set to the bean (Customizer.setObject)
     */
    public static JComponent findUICustomizer(Object bean, boolean setObject) {
        Class<?> clazz = customizerClass(bean);
        if (clazz == null || !JComponent.class.isAssignableFrom(clazz)) {
            return null;
        }
        JComponent c = (JComponent) instantiate(clazz);
        if (setObject && c instanceof Customizer) {
            ((Customizer) c).setObject(bean);
        }
        return c;
    }

    /**
     * Shows the properties of the nodes in a modal OK/Cancel dialog.
     *
     * @return true when closed with OK
     */
    public static boolean openPropertySheetForNode(Node[] nodes) {
        PropertySheet sheet = new PropertySheet();
        sheet.setNodes(nodes);
        String title = nodes.length == 1 ? nodes[0].getDisplayName() : "Properties";
        DialogDescriptor dd = new DialogDescriptor(sheet, title, true,
                DialogDescriptor.OK_CANCEL_OPTION, DialogDescriptor.OK_OPTION, null);
        return DialogDisplayer.getDefault().notify(dd) == DialogDescriptor.OK_OPTION;
    }
}
