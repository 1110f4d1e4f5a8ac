/* Stand-in for the program's project module: the project's node with one child per schema connection in ".config/". */
package com.im.ijc.stubs.upper.project;

import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Action;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.Lookups;

final class IjcLogicalView implements LogicalViewProvider {

    private final IjcProject project;

    IjcLogicalView(IjcProject project) {
        this.project = project;
    }

    @Override
    public Node createLogicalView() {
        return new ProjectNode(project);
    }

    @Override
    public Node findPath(Node root, Object target) {
        for (Node n : root.getChildren().getNodes(true)) {
            DataObject d = n.getLookup().lookup(DataObject.class);
            if (d != null && (d.equals(target) || d.files().contains(target))) {
                return n;
            }
        }
        return null;
    }

    static final class ProjectNode extends AbstractNode {

        private final IjcProject project;

        ProjectNode(IjcProject project) {
            super(new ConnectionChildren(project), Lookups.fixed(project, project.getProjectDirectory()));
            this.project = project;
            setName(project.getProjectDirectory().getNameExt());
            setIconBaseWithExtension(IjcProject.ICON);
        }

        @Override
        public String getShortDescription() {
            return project.getProjectDirectory().getPath();
        }

        @Override
        public Action[] getActions(boolean context) {
            return new Action[]{
                new NewSchemaConnectionAction(project),
                null,
                new CloseProjectAction(project)
            };
        }

        @Override
        public boolean canRename() {
            return false;
        }
    }

    /** The connections: the data objects of ".config/" that offer a SchemaProviderCookie. */
    private static final class ConnectionChildren extends Children.Keys<DataObject> implements PropertyChangeListener {

        private final IjcProject project;
        private DataFolder folder;

        ConnectionChildren(IjcProject project) {
            this.project = project;
        }

        @Override
        protected void addNotify() {
            FileObject config = project.getConfigFolder();
            if (config != null && folder == null) {
                folder = DataFolder.findFolder(config);
                folder.addPropertyChangeListener(WeakListeners.propertyChange(this, folder));
            }
            refreshKeys();
        }

        @Override
        protected void removeNotify() {
            setKeys(new DataObject[0]);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (DataFolder.PROP_CHILDREN.equals(evt.getPropertyName())) {
                refreshKeys();
            }
        }

        private void refreshKeys() {
            List<DataObject> keys = new ArrayList<>();
            if (folder != null) {
                for (DataObject d : folder.getChildren()) {
                    if (d.getLookup().lookup(SchemaProviderCookie.class) != null) {
                        keys.add(d);
                    }
                }
            }
            setKeys(keys);
        }

        @Override
        protected Node[] createNodes(DataObject key) {
            return new Node[]{new FilterNode(key.getNodeDelegate())};
        }
    }
}
