package com.im.ijc.core.api.nodes;

import com.im.commons.ui.spi.ChildrenKeys;
import com.im.commons.ui.spi.FilterNodeChildren;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.ui.TreeViewPanel;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.actions.SystemAction;

/**
 * Selector for {@linkplain DFEntity entities}.
 *
 * The main method is {@link #createTreeViewPanel()} which creates a {@link TreeViewPanel}. The panel will have
 * all selectable nodes of all open projects as root node.
 *
 */
public class EntitySelector {

  /**
   * Creates a {@link TreeViewPanel} which has all selectable nodes of all open projects as root node.
   * @return A new TreeViewPanel which has all selectable nodes of all open projects as root node.
   */
  public static TreeViewPanel createTreeViewPanel() {
    TreeViewPanel schemaExplorer = new TreeViewPanel();
    // Uses only the projects open at this moment; projects opened later are not added to the tree.
    Project[] projects = OpenProjects.getDefault().getOpenProjects();

    Node node = new AbstractNode(new ProjectsChildren(projects));
    schemaExplorer.getExplorerManager().setRootContext(node);
    return schemaExplorer;
  }

  /**
   * Creates a new {@link TreeViewPanel}.
   * @param project The project to be set as root node of the panel.
   * @return A new {@link TreeViewPanel}.
   */
  public static TreeViewPanel createTreeViewPanel(Project project) {
    TreeViewPanel schemaExplorer = new TreeViewPanel();
    schemaExplorer.getExplorerManager().setRootContext(createProjectNode(project));
    return schemaExplorer;
  }

  static Node createProjectNode(Project project) {
    Lookup lookup = project.getLookup();
    // Every project is expected to offer a LogicalViewProvider. Otherwise lvp is null and
    // createLogicalView throws NullPointerException.
    LogicalViewProvider lvp = lookup.lookup(LogicalViewProvider.class);
    Node node = lvp.createLogicalView();
    return new ProjectFilterNode(node);
  }

  static class ProjectsChildren extends ChildrenKeys<Project> {

    ProjectsChildren(Project[] projects) {
      // Keys are set once at construction, and each project gives exactly one node.
      setKeysInEDT(projects);
    }

    @Override
    protected Node[] createNodes(Project project) {
      return new Node[]{ createProjectNode(project) };
    }
  }

  /**
   * Filter node that does not delegate the actions of the original node.
   */
  static class ProjectFilterNode extends FilterNode {

    ProjectFilterNode(Node delegate) {
      super(delegate, new SchemaOnlyChildren(delegate));
      // Actions and context actions are not taken from the original project node, so the selector
      // shows none of the project's menu items.
      disableDelegation(FilterNode.DELEGATE_GET_ACTIONS);
      disableDelegation(FilterNode.DELEGATE_GET_CONTEXT_ACTIONS);
    }

    @Override
    public boolean canRename() {
      return false;
    }
  }

  /**
   * Creates filter node for DIFSchemas
   */
  static class SchemaOnlyChildren extends FilterNodeChildren {

    SchemaOnlyChildren(Node orig) {
      super(orig);
    }

    @Override
    protected Node[] createNodes(Node child) {
      // Children without a SchemaProviderCookie produce no node, so only schema nodes appear under
      // a project.
      SchemaProviderCookie cake = child.getCookie(SchemaProviderCookie.class);
      if (cake != null) {
        return new Node[]{new SchemaFilterNode(child, cake)};
      }
      return new Node[]{};
    }
  }

  /**
   * Filter node for a schema that shows only its JChem entities. It does not
   * delegate the actions of the original node and has no preferred action.
   */
  static class SchemaFilterNode extends FilterNode {

    SchemaFilterNode(Node delegate, SchemaProviderCookie cake) {
      // The schema's own children are replaced by its JChem entities.
      super(delegate, new JChemOnlyChildren(cake));
      disableDelegation(FilterNode.DELEGATE_GET_ACTIONS);
      disableDelegation(FilterNode.DELEGATE_GET_CONTEXT_ACTIONS);
    }

    @Override
    public boolean canRename() {
      return false;
    }

    @Override
    public SystemAction getPreferredAction() {
      // No preferred action, so the default action on a schema node does nothing.
      return null;
    }

  }

  /**
   * Creates nodes for all JChem entities on the schema.
   */
  static class JChemOnlyChildren extends ChildrenKeys<Object> {

    private DIFUtilities.SchemaReadyRunnable schemaReady;
    private SchemaProviderCookie cake;
    

    JChemOnlyChildren(SchemaProviderCookie cake) {
      this.cake = cake;
    }

    @Override
    protected void addNotify() {
      super.addNotify();
      // The node stays without children until the schema is ready. A new callback is registered on
      // each addNotify.
      schemaReady = new DIFUtilities.SchemaReadyRunnable() {
        @Override
        public void schemaReady(DFSchemaProvider schemaProvider, DFSchema schema) {
          // The reference is cleared once the callback has run.
          JChemOnlyChildren.this.schemaReady = null;
          JChemOnlyChildren.this.createNodes(schema);
        }
      };
      // The keys are created once the schema is ready
      DIFUtilities.registerWhenSchemaReady(cake.getSchemaProvider(true), schemaReady);
    }

    private void createNodes(DFSchema schema) {
      List<DFEntity> keys = new ArrayList<DFEntity>();
      for (DFEntity ety : schema.getEntities().getItems()) {
        // Only entities that DFEntities reports as JChem entities become keys.
        if (DFEntities.isJChemEntity(ety)) {
          keys.add(ety);
        }
      }
      setKeysInEDT(keys);
    }

    @Override
    protected Node[] createNodes(Object key) {
      // The cast holds because createNodes(DFSchema) only adds DFEntity keys.
      Node node = new EntityNode((DFEntity)key);
      return new Node[]{node};
    }

  }

  /**
   * Leaf node for entities.
   */
  static class EntityNode extends AbstractNode implements EntityCookie {

    private DFEntity ety;

    EntityNode(DFEntity ety) {
      super(org.openide.nodes.Children.LEAF);
      setName(ety.getName());
      this.ety = ety;
      // The node registers itself as its EntityCookie, so the selected entity can be found through
      // the node's cookies.
      getCookieSet().add(this);
    }

    @Override
    public Image getIcon(int i) {
      return CommonImageUtilities.findIcon(ety);
    }

    @Override
    public boolean canRename() {
      return false;
    }

    @Override
    public DFEntity getItem() {
      return ety;
    }
  }
}
