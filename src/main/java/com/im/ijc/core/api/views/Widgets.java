/*
 * Static helpers over a nested tree of widget containers. They list every container with each
 * parent before its subtree, list the widgets of all of them, match handles to a widget, and
 * convert a widget's position into scene coordinates. The listing methods return lazy Guava views,
 * so the tree is walked again each time a result is iterated.
 */
package com.im.ijc.core.api.views;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util class for handling the {@link IJCWidget} instances in general.
 */
public final class Widgets {
    private static final Logger LOG = Logger.getLogger(Widgets.class.getName());
    
    private Widgets() {
        
    }
    
    /**
     * Joins the getWidgets result of every container that getAllContainers yields, passing the
     * same visibility flag to each.
     */
    public static Iterable<? extends VisualWidgetHandle> getAllWidgets(final WidgetContainer container, final boolean onlyVisible) {
        return Iterables.concat(Iterables.transform(getAllContainers(container, onlyVisible), 
                new Function<WidgetContainer, Iterable<? extends VisualWidgetHandle>>() {

            @Override
            public Iterable<? extends VisualWidgetHandle> apply(WidgetContainer scene) {
                return scene.getWidgets(onlyVisible);
            }
                }));
    }
    
    /**
     * Recursive: a root R with children A and B, where A holds A1, yields R, A, A1, B. The
     * recursion only unfolds as the result is iterated.
     */
    public static Iterable<WidgetContainer> getAllContainers(final WidgetContainer container, final boolean onlyVisible) {
        return Iterables.concat(Collections.singletonList(container), Iterables.concat(Iterables.transform(container.getContainers(onlyVisible), 
                new Function<WidgetContainer, Iterable<WidgetContainer>>() {

            @Override
            public Iterable<WidgetContainer> apply(WidgetContainer scene) {
                return getAllContainers(scene, onlyVisible);
            }
                })));
    }

    /**
     * Matches by equals on the handle's DesignerHandle, with the handle's widget as receiver.
     */
    public static Predicate<VisualWidgetHandle> isVisualWidgetHandleFor(final IJCWidget widget) {
        return new Predicate<VisualWidgetHandle>() {
            @Override
            public boolean apply(VisualWidgetHandle input) {
                return input.getWidget().equals(widget);
            }
        };
    }
    
    public static Rectangle getWidgetScenePosition(final VisualWidgetHandle w) {
        // Copied so the translations below do not change the rectangle that getPosition returned.
        Rectangle position = new Rectangle(w.getPosition());
        WidgetContainer container = w.getWidgetContainer();
        while (container != null) {
            // The insets of the outermost container are added too, since this runs before the
            // check for a container widget.
            position.translate(container.getInsets().left, container.getInsets().top);
            VisualWidgetHandle containerWidget = container.getContainerWidget();
            if (containerWidget == null) {
                break;
            }
            // Example: a widget at (10,5) in a container with left 2 and top 3, whose container
            // widget sits at (100,50) in a root with zero insets, ends at (112,58).
            position.translate(containerWidget.getPosition().x, containerWidget.getPosition().y);
            container = containerWidget.getWidgetContainer();
        }
        LOG.log(Level.FINE, "Postion for {0} is {1}", new Object[]{w, position});
        return position;
    }
    
}
