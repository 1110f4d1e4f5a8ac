/* Stand-in for the absent forms module: the canvas widget, a panel bound to a field and painted by the registered
   CanvasWidgetHandler it names (its settings, by class name), which also gets its init, mouse and row-change calls. */
package com.im.ijc.stubs.upper.views;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.ijc.core.api.canvas.CanvasUtils;
import com.im.ijc.core.api.canvas.CanvasWidgetHandler;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

final class CanvasWidget extends FormWidget {

    private final String handlerName;
    private final CanvasWidgetHandler handler;
    private final Lookup lookup = Lookups.singleton(this);
    private final JPanel canvas = new JPanel() {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            handler.onPaintComponent(CanvasWidget.this, this, g);
        }
    };
    private final PropertyChangeListener vsListener;

    CanvasWidget(DesignerHandleDescriptor desc) {
        super(desc);
        fields.addAll(desc.getFields());
        handlerName = (String) desc.getSettings();
        handler = CanvasUtils.findCanvasWidgetHandler(handlerName);
        vsListener = evt -> SwingUtilities.invokeLater(() -> handler.onVertexStateChange(this, canvas));
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                handler.onMouseClicked(CanvasWidget.this, canvas, e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (form instanceof GridViewTopComponent) {
                    ((GridViewTopComponent) form).widgetFocused(CanvasWidget.this);
                }
                handler.onMousePressed(CanvasWidget.this, canvas, e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handler.onMouseReleased(CanvasWidget.this, canvas, e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                handler.onMouseEntered(CanvasWidget.this, canvas, e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                handler.onMouseExited(CanvasWidget.this, canvas, e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                handler.onMouseDragged(CanvasWidget.this, canvas, e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                handler.onMouseMoved(CanvasWidget.this, canvas, e);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                handler.onMouseWheelMoved(CanvasWidget.this, canvas, e);
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addMouseWheelListener(mouse);
    }

    /** The class names of the registered handlers of the type (canvas widget or cell handlers). */
    static String[] handlerNames(Class<?> type) {
        return Lookup.getDefault().lookupAll(type).stream().map(h -> h.getClass().getName()).toArray(String[]::new);
    }

    @Override
    public boolean isMultipleRow() {
        return false;
    }

    @Override
    public List<? extends DFField> getSelectedFields() {
        return Collections.emptyList();
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    @Override
    public JComponent getBrowseModeComponent() {
        return canvas;
    }

    @Override
    public boolean isRebindable() {
        return false;
    }

    @Override
    public void rebind(DesignerHandleDescriptor descriptor) {
        throw new UnsupportedOperationException("A canvas widget is not rebindable");
    }

    @Override
    public String getFactoryId() {
        return CanvasWidgetFactory.FACTORY_ID;
    }

    @Override
    public AbstractWidget toFormsModel() {
        return stored(handlerName);
    }

    /** Follows the selected rows of the data tree's root, which the handler reads. */
    @Override
    public void activate(ViewDataProvider viewDataProvider) {
        vertexState = form.getResultSet().getRootVertexState();
        vertexState.addPropertyChangeListener(vsListener);
        handler.onInit(this, canvas, Collections.emptyMap());
    }

    @Override
    public void release() {
        if (vertexState != null) {
            vertexState.removePropertyChangeListener(vsListener);
            vertexState = null;
            handler.onDestroy(this, canvas, false);
        }
    }

    @Override
    public void suspend() {
        canvas.setEnabled(false);
    }

    @Override
    public void resume() {
        canvas.setEnabled(true);
    }
}
