/*
 * Shows a data tree's views as child nodes, plus one scripts node when the tree has any scripts.
 * ViewsChildren listens to the data tree only while its children are in use. addNotify registers
 * the listener and schedules a first key rebuild on the AWT thread, and each "views" or "scripts"
 * property change schedules another. A rebuild orders the views by their position in the
 * container's id list, re-sorts them with the shared-item comparator, appends the scripts key when
 * needed and sets the keys. createNodes then turns each key into a ScriptsNode or a ViewNode.
 */
package com.im.ijc.core.nodes;

import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;
import com.im.ijc.core.api.util.SharedDFItemComparator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

final class ViewsParentNode extends AbstractNode {

    private static final String ICON_BASE = "com/im/ijc/core/resources/nodes/DataWidget.gif"; //NOI18N

    ViewsParentNode(DFDataTree dataTree) {
        super(new ViewsChildren(dataTree));
        setIconBaseWithExtension(ICON_BASE);
        setName(NbBundle.getMessage(ViewsParentNode.class, "DataTree_Views_Label")); //NOI18N
    }
    

    
    /**
     * Keys are plain Objects because one list mixes DFView instances with the
     * ScriptsNode.CHILDREN_KEY marker.
     */
    static final class ViewsChildren extends ChildrenKeys<Object> {
        
        private final DFDataTree dataTree;
        private final ViewsListener listener;
        
        ViewsChildren(DFDataTree dataTree) {
            this.dataTree = dataTree;
            this.listener = new ViewsListener();
        }
        
        @Override
        protected void addNotify() {
            super.addNotify();
            // The listener is registered before the first rebuild is scheduled, so a change
            // arriving in between schedules its own rebuild and none is missed.
            dataTree.addPropertyChangeListener(listener);
            UIUtilities.invokeInAwtOrLater (new Runnable () {
                @Override
                public void run () {
                    listener.updateViews ();
                }
            });
        }
        
        @Override
        protected void removeNotify() {
            // Mirrors addNotify; without this the data tree would keep a reference to the listener
            // and, through it, to these children.
            dataTree.removePropertyChangeListener(listener);
            super.removeNotify();
        }

        @Override
        protected Node[] createNodes(Object o) {
            // The scripts marker is checked first; every other key is cast to DFView, so only
            // views and this marker may be passed as keys.
            if (ScriptsNode.CHILDREN_KEY.equals(o)) {
                return new Node[] {new ScriptsNode(dataTree)};
            }
            return new Node[] {new ViewNode((DFView) o, dataTree.getViews())};
        }
        
        
        private final class ViewsListener implements PropertyChangeListener {
            
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String name = evt.getPropertyName ();
                // Changes to any other property are ignored and cause no rebuild.
                if ("views".equals(name) || "scripts".equals(name)) { //NOI18N
                    UIUtilities.invokeInAwtOrLater (new Runnable () {
                        @Override
                        public void run () {
                            listener.updateViews ();
                        }
                    });
                }
            }
            
            private void updateViews () {
                // Ordering by id first gives a fixed base order; for example, ids [a, b, c] with
                // items c, a yields a, c.
                List<DFView> views = getSortedItemsByID(dataTree.getViews());
                List tempList = new ArrayList<Object>(views);
                Comparator<DFView> sharedComparator = new SharedDFItemComparator(views, dataTree);
                // Collections.sort is stable, so views the shared comparator ranks equal keep
                // their id order from the previous step.
                Collections.sort(tempList, sharedComparator);

                // The scripts key is always appended last, and only when the scripts container
                // holds at least one item.
                if (!dataTree.getScripts().getItems().isEmpty()) {
                    tempList.add(ScriptsNode.CHILDREN_KEY);
                }
                setKeysInEDT(tempList);
            }

            private List<DFView> getSortedItemsByID(DFContainer<DFView> container) {
                List<DFView> items = container.getItems();
                List<DFView> ll = new ArrayList<DFView>(items);
                final List<String> ids = container.getAllItemIds();
                //Sort list based on ID, to get the item of same ID in same position always
                Collections.sort(ll, new Comparator<DFView>() {
                    @Override
                    public int compare(DFView o1, DFView o2) {
                        // Compares index positions: with ids [x, y, z], o1 = z and o2 = x gives 2
                        // - 0 = 2, so z sorts after x; an id missing from the list gets index -1
                        // and sorts first.
                        return ids.indexOf(o1.getId()) - ids.indexOf(o2.getId());
                    }
                });
                return ll;
            }
        }
    }
    
}
