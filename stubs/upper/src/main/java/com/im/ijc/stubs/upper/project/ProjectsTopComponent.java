/* Stand-in for the program's project module: the projects window (id "SimpleProjectViewTopComponent", the id
   IJCCoreUtils.selectInProjects looks up), a tree of the open projects and their schema connections. */
package com.im.ijc.stubs.upper.project;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class ProjectsTopComponent extends TopComponent implements ExplorerManager.Provider {

    public static final String ID = "SimpleProjectViewTopComponent";

    private static ProjectsTopComponent instance;

    private final ExplorerManager manager = new ExplorerManager();
    private final BeanTreeView tree = new BeanTreeView();

    public ProjectsTopComponent() {
        setName(NbBundle.getMessage(ProjectsTopComponent.class, "CTL_ProjectsTopComponent"));
        setLayout(new BorderLayout());
        tree.setRootVisible(false);
        add(tree, BorderLayout.CENTER);
        AbstractNode root = new AbstractNode(new ProjectChildren());
        root.setName("projects");
        manager.setRootContext(root);
        associateLookup(ExplorerUtils.createLookup(manager, getActionMap()));
    }

    /** The instance the window system keeps (layer settings file calls this). */
    public static synchronized ProjectsTopComponent getDefault() {
        if (instance == null) {
            instance = new ProjectsTopComponent();
        }
        return instance;
    }

    /** The window's instance, as the window system finds it by id, or the default one. */
    public static ProjectsTopComponent findInstance() {
        TopComponent tc = WindowManager.getDefault().findTopComponent(ID);
        return tc instanceof ProjectsTopComponent ? (ProjectsTopComponent) tc : getDefault();
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return manager;
    }

    @Override
    public int getPersistenceType() {
        return PERSISTENCE_ALWAYS;
    }

    @Override
    protected String preferredID() {
        return ID;
    }

    /** Expands the node in the tree (and its parents). */
    public void expandNode(Node node) {
        tree.expandNode(node);
    }

    @Override
    protected void componentActivated() {
        ExplorerUtils.activateActions(manager, true);
    }

    @Override
    protected void componentDeactivated() {
        ExplorerUtils.activateActions(manager, false);
    }

    @Override
    protected Object writeReplace() {
        return new ResolvableHelper();
    }

    static final class ResolvableHelper implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        public Object readResolve() {
            return getDefault();
        }
    }

    /** One node per open project: the project's logical view. */
    private static final class ProjectChildren extends Children.Keys<Project> implements PropertyChangeListener {

        @Override
        protected void addNotify() {
            OpenProjects.getDefault().addPropertyChangeListener(this);
            setKeys(Arrays.asList(OpenProjects.getDefault().getOpenProjects()));
        }

        @Override
        protected void removeNotify() {
            OpenProjects.getDefault().removePropertyChangeListener(this);
            setKeys(new Project[0]);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (OpenProjects.PROPERTY_OPEN_PROJECTS.equals(evt.getPropertyName())) {
                setKeys(Arrays.asList(OpenProjects.getDefault().getOpenProjects()));
            }
        }

        @Override
        protected Node[] createNodes(Project key) {
            LogicalViewProvider lvp = key.getLookup().lookup(LogicalViewProvider.class);
            return lvp == null ? new Node[0] : new Node[]{lvp.createLogicalView()};
        }
    }
}
