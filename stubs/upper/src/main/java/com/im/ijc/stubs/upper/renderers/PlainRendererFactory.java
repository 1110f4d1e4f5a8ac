/* Stand-in for the absent grid and forms modules' renderers: one renderer factory (default Lookup) for text and
   structure cells. Values are shown as text; a structure is shown as its text form (no depiction); a structure
   cell keeps the R-group display mode chosen for it. A cell can be painted by a registered canvas cell handler:
   the one the grid names for its column, or one that supports the field's MIME type. */
package com.im.ijc.stubs.upper.renderers;

import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.im.df.api.capabilities.DFFieldMimeTypeCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.actions.ShowRGroupAction;
import com.im.ijc.core.api.canvas.CanvasCellHandler;
import com.im.ijc.core.api.renderers.IJCWidgetRenderer;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.IJCWidgetTextRenderer;
import com.im.ijc.core.api.renderers.RendererFactory;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/** Registered in the default Lookup (META-INF/services/com.im.ijc.core.api.renderers.RendererFactory). */
public final class PlainRendererFactory implements RendererFactory {

    public static final String TYPE_ID = "PlainText";

    @Override
    public String getRendererTypeId() {
        return TYPE_ID;
    }

    @Override
    public int getSuitabilityFor(DFField field, RendererType rendererType) {
        return rendererType == RendererType.MolMatrix ? DEFAULT_NOT_SUITABLE_BUT_STILL_POSSIBLE : DEFAULT_SUPPORTED;
    }

    @Override
    public IJCWidgetTableCellRenderer createTableCellRenderer(DFField field) {
        DFFieldMimeTypeCapability mime = DIFUtilities.findCapability(field, DFFieldMimeTypeCapability.class);
        for (CanvasCellHandler h : Lookup.getDefault().lookupAll(CanvasCellHandler.class)) {
            if (mime != null && h.supportsMimeType(mime.getMimeType())) {
                return createCanvasCellRenderer(field, h);
            }
        }
        return isStructure(field) ? new StructureCellRenderer(field) : new CellRenderer(field);
    }

    /** A cell painted by the handler: its value, background and tooltip from the handler. */
    public static IJCWidgetTableCellRenderer createCanvasCellRenderer(DFField field, CanvasCellHandler handler) {
        return new CellRenderer(field) {
            private Object handlerValue;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                handlerValue = handler.getValue(value);
                setBackground(handler.getBackground(handlerValue)); // null: the table's
                super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
                setToolTipText(handler.getToolTipText(handlerValue));
                return this;
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                handler.onPaintComponent(g, this, handlerValue);
            }
        };
    }

    @Override
    public IJCWidgetRenderer createWidgetRenderer() {
        return new WidgetRenderer(null);
    }

    @Override
    public IJCWidgetTextRenderer createWidgetTextRenderer() {
        return new TextRenderer(null);
    }

    @Override
    public IJCWidgetTableCellRenderer createTableCellRenderer(Renderer rend, DFSchema schema, CFClassifier cfClassifier) {
        return new CellRenderer(null);
    }

    @Override
    public IJCWidgetRenderer createWidgetRenderer(Renderer rend, DFSchema schema, CFClassifier cfClassifier) {
        return new WidgetRenderer(null);
    }

    @Override
    public IJCWidgetTextRenderer createWidgetTextRenderer(Renderer rend, DFSchema schema, CFClassifier cfClassifier) {
        return new TextRenderer(null);
    }

    static String text(Object value, DFField field) {
        String s = DFFieldsUtils.getValueAsText(value, field);
        return s == null ? "" : s;
    }

    static boolean isStructure(DFField field) {
        return field != null && DFFields.isStructure(field);
    }

    private static class CellRenderer extends DefaultTableCellRenderer implements IJCWidgetTableCellRenderer {

        private final DFField field;

        CellRenderer(DFField field) {
            this.field = field;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            String s = text(value, field);
            if (isStructure(field)) {
                s = s.replace('\n', ' ');
            }
            Component c = super.getTableCellRendererComponent(table, s, isSelected, hasFocus, row, column);
            setToolTipText(s.isEmpty() ? null : s);
            if (value instanceof Number) {
                setHorizontalAlignment(SwingConstants.RIGHT);
            } else {
                setHorizontalAlignment(SwingConstants.LEFT);
            }
            return c;
        }

        @Override
        public int getVerticalWeight() {
            return 1;
        }

        @Override
        public Lookup getLookup() {
            return Lookups.singleton(this);
        }
    }

    /** A structure cell: keeps the R-group display mode and colour scheme chosen for it (shown as text still). */
    private static final class StructureCellRenderer extends CellRenderer implements StructureRendererCapability {

        private PropertyChangeSupport support; // made on first use: the label's constructor adds listeners
        private ShowRGroupAction.ShowRGroup showRGroups = ShowRGroupAction.ShowRGroup.NO;
        private String colorScheme = COLOR_SCHEME_TAGS[0];

        StructureCellRenderer(DFField field) {
            super(field);
        }

        @Override
        public void setColorScheme(String s) {
            String old = colorScheme;
            colorScheme = s;
            support().firePropertyChange(PROP_COLOR_SCHEME, old, s);
        }

        @Override
        public String getColorScheme() {
            return colorScheme;
        }

        @Override
        public ShowRGroupAction.ShowRGroup getShowRGroups() {
            return showRGroups;
        }

        @Override
        public void setShowRGroups(ShowRGroupAction.ShowRGroup mode) {
            ShowRGroupAction.ShowRGroup old = showRGroups;
            showRGroups = mode;
            support().firePropertyChange(PROP_SHOW_R_GROUPS, old, mode);
        }

        @Override
        public void addUserSettingsTo(Properties prefs) {
            prefs.setProperty(PROP_SHOW_R_GROUPS, showRGroups.name());
            prefs.setProperty(PROP_COLOR_SCHEME, colorScheme);
        }

        /** The renderer fires only text changes as a label, so its own properties have their own support. */
        private PropertyChangeSupport support() {
            if (support == null) {
                support = new PropertyChangeSupport(this);
            }
            return support;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            super.addPropertyChangeListener(listener);
            support().addPropertyChangeListener(listener);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            super.removePropertyChangeListener(listener);
            support().removePropertyChangeListener(listener);
        }

        // Depiction settings: the text form has no depiction to apply them to.
        @Override
        public void init() {
        }

        @Override
        public void release() {
        }

        @Override
        public void setParams(String params) {
        }

        @Override
        public void setImplicitH(String value) {
        }

        @Override
        public void setPopupMenusEnabled(boolean value) {
        }

        @Override
        public void setMolLabel(String value) {
        }

        @Override
        public void setAtomSize(double size) {
        }

        @Override
        public void setBallRadius(double radius) {
        }
    }

    private static final class WidgetRenderer implements IJCWidgetRenderer {

        private final DFField field;

        WidgetRenderer(DFField field) {
            this.field = field;
        }

        @Override
        public JComponent getWidgetRendererComponent(Object value, boolean isSelected) {
            JLabel l = new JLabel(text(value, field));
            l.setBorder(BORDER);
            l.setVerticalAlignment(SwingConstants.TOP);
            return l;
        }

        @Override
        public JComponent getWidgetPrintRendererComponent(Object value, boolean isSelected) {
            return getWidgetRendererComponent(value, false);
        }

        @Override
        public Lookup getLookup() {
            return Lookups.singleton(this);
        }
    }

    private static final class TextRenderer implements IJCWidgetTextRenderer {

        private final DFField field;

        TextRenderer(DFField field) {
            this.field = field;
        }

        @Override
        public TextFormatInfo getTextFormatInfo(final Object value) {
            final String s = text(value, field);
            return new TextFormatInfo() {
                @Override
                public String getValueAsText() {
                    return s.length() > MAX_TEXT_LENGTH ? s.substring(0, MAX_TEXT_LENGTH) : s;
                }

                @Override
                public Font getFont() {
                    return UIManager.getFont("Label.font");
                }

                @Override
                public int getHorizontalAlignment() {
                    return value instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEFT;
                }

                @Override
                public int getVerticalAlignment() {
                    return SwingConstants.TOP;
                }

                @Override
                public Color getBackground() {
                    return UIManager.getColor("Label.background");
                }

                @Override
                public Color getForeground() {
                    return UIManager.getColor("Label.foreground");
                }

                @Override
                public boolean getLineWrap() {
                    return false;
                }
            };
        }

        @Override
        public Lookup getLookup() {
            return Lookups.singleton(this);
        }

        @Override
        public String getExportNumberFormatPattern() {
            return null;
        }

        @Override
        public boolean isMultiLine() {
            return isStructure(field);
        }
    }
}
