/*
 * Provides a Swing panel for choosing a schema connection from the open projects, connecting or
 * disconnecting it, and reporting whether the choice is usable. The explorer tree has one filtered
 * node per open project, and each project's children are narrowed to nodes that carry a
 * SchemaProviderCookie. Selecting such a node stores its cookie and provider and registers a
 * SchemaInitListener. That listener posts provider state changes back to the event thread, where
 * updateCurrentState rewrites the status text, toggles the connect and disconnect buttons and
 * calls setValidSelector. Validity and error text reach callers as the "valid", "errorMessage" and
 * "schema" property changes and as ChangeSupport events, and the project buttons rebuild the tree
 * through initData.
 */
package com.im.ijc.core.ui;

import com.im.commons.ui.spi.ChildrenKeys;
import com.im.commons.ui.spi.FilterNodeChildren;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.DisconnectSchemaAction;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.ui.SchemaSelector;
import com.im.ijc.core.api.ui.TreeViewPanel;
import com.im.ijc.core.api.util.SchemaProviders;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.netbeans.spi.project.ui.support.ProjectChooser;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.ErrorManager;
import org.openide.cookies.InstanceCookie;
import org.openide.explorer.ExplorerManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.ChangeSupport;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

/**
 * Provides GUI for selection of a schema.
 */
public final class DefaultSchemaSelector extends JPanel implements SchemaSelector {

  /**
   * Config-filesystem path of the project template, whose "project_data" attribute holds the URL
   * of a jar that createProject unpacks into the new project directory.
   */
  private static final String LOCAL_DB_PROJECT_TEMPLATE  = "Templates/Project/General/LocalDbProject.html";
  private static final String ATTR_PROJECT_DATA          = "project_data";
  /**
   * Config-filesystem path of the open-project action instance, resolved by findAction and cached
   * in openProjectAction.
   */
  private static final String IJC_OPEN_PROJECT_ACTION    = 
"Actions/IJCProject/com-im-workbench-project-simpleview-OpenProjectAction.instance";
  private final TreeViewPanel schemaExplorer;


  /**
   * Shared by all instances and filled lazily by getOpenProjectAction; if the lookup yields null
   * the field stays null, so the lookup is tried again on the next call.
   */
  private static volatile CallableSystemAction openProjectAction;

  /**
   * Marks the only listener whose callbacks still count: each new selection replaces it and
   * clearing the selection nulls it, so the identity checks in SchemaInitListener drop events from
   * earlier listeners.
   */
  private SchemaInitListener          schemaInitListener;
  private SchemaProviderCookie        currentSchemaCookie;
  private DFSchemaProvider            currentSchemaProvider;
  private String                      errorMessage = null;
  /**
   * Starts true, but preselectIfTheOnlyOne sets it false on the event thread before any schema is
   * chosen.
   */
  private boolean                     valid = true;
  /**
   * Extra text added to the status area once a schema is available and has not been rejected as
   * read-only.
   */
  private String finalMessageOnConnected = null;
  /**
   * When true, a schema whose lockable reports isLockedForever is shown with an access-rights
   * message and makes the selector invalid.
   */
  private boolean selectOnlyWriteableSchema = false;
  
  public DefaultSchemaSelector(boolean selectOnlyWriteableSchema) {
    this.selectOnlyWriteableSchema = selectOnlyWriteableSchema;
    
    initComponents();
    schemaExplorer = new TreeViewPanel();
    explorerPanel.add(schemaExplorer, BorderLayout.CENTER);
    
    
    // Deferred to the event thread, so a call to updateConnection made right after construction
    // can build the tree first; rootSet then prevents a second rebuild. The selection listener is
    // added only after preselection, so preselectIfTheOnlyOne computes that state itself.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (!rootSet)
          updateProjectView();
        
        preselectIfTheOnlyOne();
        schemaExplorer.getExplorerManager().addPropertyChangeListener(
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            // Selection events are ignored while the panel is not in a root pane, so changes made
            // while it is hidden do not touch the stored cookie or the buttons.
            boolean visibleNow = getRootPane() != null;
            if (visibleNow) {
              if (ExplorerManager.PROP_SELECTED_NODES.equals(evt.getPropertyName())) {
                updateSelectedConnection((Node[]) evt.getNewValue());
              }
            }
          }
        });
      }
    });
  }
  
  public String getName() {
    return NbBundle.getMessage(DefaultSchemaSelector.class, "DefaultSchemaSelector.title");   //NOI18N
  }
  
  public void addPropertyChangeListener(PropertyChangeListener pcl) {
    super.addPropertyChangeListener(pcl);
  }
  
  public void removePropertyChangeListener(PropertyChangeListener pcl) {
    super.removePropertyChangeListener(pcl);
  }

  /**
   * Rebuilds the project tree and tries to select the node that holds this exact cookie; see
   * initData.
   */
  public void updateConnection(SchemaProviderCookie schemaCookie) {
      initData(schemaCookie);
  }

  /**
   * Set by updateProjectView and never cleared; it only tells the constructor's deferred runnable
   * that the tree already exists.
   */
  private boolean rootSet;
  /**
   * Rebuilds the tree, then looks for a node whose cookie is the same object as schemaCookie and
   * explores and selects it. The listener added in the constructor then routes that selection to
   * updateSelectedConnection, but only while the panel is displayed.
   */
  private void initData(final SchemaProviderCookie schemaCookie) {
    updateProjectView();
    if (schemaCookie != null) {
      Node filterNode = findNodeWithCookie(schemaExplorer.getExplorerManager().getRootContext(),
                                           SchemaProviderCookie.class,
                                           schemaCookie);
      if (filterNode != null) {
        schemaExplorer.getExplorerManager().setExploredContext(filterNode, new Node[] {filterNode});
        return;
      }
    }
    // Reached when no cookie is given or its node is not in the new tree. Right after a rebuild
    // this usually means an empty selection, which leads to the invalid "no connection" or "no
    // project" state.
    updateSelectedConnection(schemaExplorer.getExplorerManager().getSelectedNodes());
  }

  
  public boolean isValidSelector() {
    return valid;
  }

  /**
   * "valid" is fired only when the flag actually flips, but the error message update and the
   * ChangeSupport event happen on every call, so change listeners hear about a new message even
   * when validity is unchanged.
   */
  protected void setValidSelector(boolean valid, String errorMessage) {
    if (this.valid != valid) {
      this.valid = valid;
      firePropertyChange("valid", !valid, valid);    //NOI18N
    }
    setErrorMessage(errorMessage);
    fireChangeEvent();
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  protected void setErrorMessage(String errorMsg) {
    // Null-safe inequality test: null to "x" fires, "x" to "x" does not, and "x" to null fires.
    if (errorMessage == null ? errorMsg != null : !errorMessage.equals(errorMsg)) {
      String oldMsg = errorMessage;
      errorMessage = errorMsg;
      firePropertyChange("errorMessage", oldMsg, errorMessage);    //NOI18N
    }
  }
  
  /**
   * Starts from a disabled, invalid state and keeps the current message. It auto-selects a node
   * only when exactly one schema provider is registered and its node is in the tree, then sets up
   * state for whatever single node is selected.
   */
  private void preselectIfTheOnlyOne() {
    List<SchemaProviderCookie> spcs = SchemaProviders.getSchemaProviders().getSchemaProviders(true);
    connectButton.setEnabled(false);
    disconnectButton.setEnabled(false);
    setValidSelector(false, errorMessage);
    
    // With two providers nothing is selected automatically here, but a single node already
    // selected is still handled by the code below.
    if (spcs.size() == 1 && spcs.get(0) != null) {
      Node filterNode = findNodeWithCookie(schemaExplorer.getExplorerManager().getRootContext(),
                                           SchemaProviderCookie.class,
                                           spcs.get(0));
      
      if (filterNode != null) {
        try {
          // try to select schema's node
          SchemaProviderCookie schemaCookie = filterNode.getCookie(SchemaProviderCookie.class);
          if (schemaCookie != null) {
            schemaExplorer.getExplorerManager().setSelectedNodes(new Node[] {filterNode});
          }
        } catch (PropertyVetoException e) {}
      }
    }
    Node[] sel = schemaExplorer.getExplorerManager().getSelectedNodes();
    if (sel != null && sel.length == 1) {
      Node n = sel[0];
      SchemaProviderCookie schemaCookie = 
          n.getCookie(SchemaProviderCookie.class);
      if (schemaCookie != null) {
        currentSchemaCookie = schemaCookie;
        // The provider is kept only if it already has a schema. Without one, updateSelectedSchema
        // fetches it again and waits for it through a listener. With one, the last step result and
        // current state are shown at once.
        currentSchemaProvider = schemaCookie.getSchemaProvider(false).
            getState().getSchema() == null ? null : schemaCookie.getSchemaProvider(false);
        if (currentSchemaProvider == null) {
          updateSelectedSchema(currentSchemaCookie);
        } else {
          DFSchemaProvider provider = schemaCookie.getSchemaProvider(false);
          updateCurrentState(provider.getLastStateResult(), provider.getState());
        }
      }
      selectedSchemaName.setText(n.getDisplayName());
    }
  }

  /**
   * Empties the keys of the previous ProjectsChildren so its project nodes are dropped, then
   * installs a new root with one child per open project and expands it fully.
   */
  private void updateProjectView() {
    rootSet = true;
    Node prev = schemaExplorer.getExplorerManager().getRootContext();
    if (prev != null && prev.getChildren() instanceof ProjectsChildren) {
      ((ProjectsChildren)prev.getChildren()).clear();
    }
    Project[] projects = OpenProjects.getDefault().getOpenProjects();
    Node node = new AbstractNode(new ProjectsChildren(projects));
    schemaExplorer.getExplorerManager().setRootContext(node);
    schemaExplorer.expandAll();
  }

  /**
   * Exactly one selected node with a schema cookie starts the connection flow. Zero nodes, several
   * nodes or a non-schema node reset the stored cookie, provider and listener, so late callbacks
   * from the old listener do nothing.
   */
  private void updateSelectedConnection(Node[] selNodes) {
    if (selNodes.length == 1) {
      Node n = selNodes[0];
      SchemaProviderCookie schemaCookie = n.getCookie(SchemaProviderCookie.class);
      if (schemaCookie != null) {
        selectedSchemaName.setText(n.getDisplayName());
        updateSelectedSchema(schemaCookie);
        return;
      }
    }
    currentSchemaCookie = null;
    currentSchemaProvider = null;
    schemaInitListener = null;
    selectedSchemaName.setText(NbBundle.getMessage(DefaultSchemaSelector.class, "LBL_noConnSelected"));    //NOI18N
    statusTA.setText("");
    // The root has no children when no project is open, which picks the "no project opened"
    // message over "no connection selected".
    boolean noProject = schemaExplorer.getExplorerManager().getRootContext().getChildren().getNodesCount() == 0;
    setValidSelector(false,
                     noProject ? NbBundle.getMessage(DefaultSchemaSelector.class, "LBL_noProjOpened") 
                               : NbBundle.getMessage(DefaultSchemaSelector.class, "LBL_noConnSelected"));    //NOI18N
    connectButton.setEnabled(false);
    disconnectButton.setEnabled(false);
  }

  /**
   * Shared by selection and the connect button. Each call installs a fresh listener, replacing the
   * old one, so only the latest request updates the panel, and clears the status before
   * registerWhenSchemaReady starts reporting.
   */
  private void updateSelectedSchema(SchemaProviderCookie schemaCookie) {
    currentSchemaCookie = schemaCookie;
    currentSchemaProvider = schemaCookie.getSchemaProvider(true);
    schemaInitListener = new SchemaInitListener();
    statusTA.setText("");
    DIFUtilities.registerWhenSchemaReady(currentSchemaProvider, schemaInitListener);
  }

  /**
   * Builds the status log. The previous step's message is appended unless the provider has
   * returned to its initial state, and a newline is inserted only if the area already has text.
   */
  private void updateCurrentState(DFSchemaProvider.StepInfo oldStateResult,
                                  DFSchemaProvider.State newState) {
    if (oldStateResult != null && !newState.isInitial()) {
      if (statusTA.getText().length() > 0)
        statusTA.append("\n"); //NOI18N
      statusTA.append(oldStateResult.getMessage());
    }
    String errorMsg = null;
    DFSchema schema = newState.getSchema();
    if (schema != null) {
      // A schema that can never be locked is rejected when only writable schemas may be chosen;
      // the setting makes errorMsg non-null, so the selector becomes invalid.
      if (this.selectOnlyWriteableSchema && schema.getLockable().isLockedForever()) {
          statusTA.append("\n"); //NOI18N
          statusTA.append(NbBundle.getMessage(DefaultSchemaSelector.class,
                                              "MSG_insuffAccessRightsPlus"));   //NOI18N
          errorMsg = NbBundle.getMessage(DefaultSchemaSelector.class,
                                         "MSG_insuffAccessRights"); //NOI18N
      } else
          if (this.finalMessageOnConnected != null) {
              statusTA.append("\n"+this.finalMessageOnConnected); //NOI18N
          }
    } else {
        // No schema yet: "..." marks progress. A successful previous step gives a "please wait"
        // message and a failed one gives a connection error. With no previous result errorMsg
        // stays null and the selector is reported valid.
        statusTA.append("...");   //NOI18N
        if (oldStateResult != null) {
            errorMsg = oldStateResult.isSuccessful() ? NbBundle.getMessage(DefaultSchemaSelector.class, "MSG_connIsBeingInitWait") //NOI18N
                    : NbBundle.getMessage(DefaultSchemaSelector.class, "MSG_connError"); //NOI18N
        }
    }
    // Connect is offered only in the initial state and disconnect in any other state.
    connectButton.setEnabled(newState.isInitial());
    disconnectButton.setEnabled(!newState.isInitial());
    // The old value is passed as null, so a non-null schema is announced on every state update,
    // even when it is the same object as before.
    firePropertyChange("schema", null, schema);    //NOI18N
    setValidSelector(errorMsg == null, errorMsg);
  }
  

  /** Getter for currently selected Schema */
  public SchemaProviderCookie getSelectedSchemaProvider() {
    // May return a cookie even while isValidSelector is false, for example while the connection is
    // still being set up.
    return currentSchemaCookie;
  }

  /**
   * Depth-first search in pre-order that returns the first node whose cookie is the identical
   * object. Asking each node for getNodes may create its child nodes as the search goes.
   */
  private Node findNodeWithCookie(Node test, Class cookieClass, Node.Cookie cookie) {
    Node.Cookie c = test.getCookie(cookieClass);
    if (c != null && c == cookie) {
      return test;
    }
    Node[] childNodes = test.getChildren().getNodes();
    for (int i = 0; i < childNodes.length; i++) {
      Node found = findNodeWithCookie(childNodes[i], cookieClass, cookie);
      if (found != null)
        return found;
    }
    return null;
  }


  /**
   * Both callbacks move to the event thread and act only if this object is still the panel's
   * current listener, so callbacks from superseded selections are dropped.
   */
  private class SchemaInitListener extends DIFUtilities.SchemaReadyRunnable {
    public void schemaReady(DFSchemaProvider schemaProvider, DFSchema schema) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // Clearing the field here means later state changes sent to this listener no longer
          // reach updateCurrentState.
          if (schemaInitListener == SchemaInitListener.this) {
            schemaInitListener = null;
          }
        }
      });
    }

    public void schemaStateChanged(final DFSchemaProvider.State oldState, final DFSchemaProvider.State newState) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (schemaInitListener == SchemaInitListener.this) {
            // A null old state (for example on the first notification) is passed on as a null step
            // result, so no previous message is appended.
            updateCurrentState(oldState == null ? null : oldState.getResult(), newState);
          }
        }
      });
    }
  }

  /**
   * Keys are the open Project objects; each key becomes one ProjectFilterNode wrapping the
   * project's logical view.
   */
  private static final class ProjectsChildren extends ChildrenKeys<Object> {
    public ProjectsChildren(Project[] projects) {
      setKeysInEDT(projects);
    }

    public void clear() {
        // Setting an empty key array removes all project nodes; used before a rebuild and when the
        // panel is finalized.
        setKeysInEDT(new Object[0]);
    }

    protected Node[] createNodes(Object object) {
      Project project = (Project) object;
      Lookup lookup = project.getLookup();
      LogicalViewProvider lvp = lookup.lookup(LogicalViewProvider.class);
      Node node = lvp.createLogicalView();
      return new Node[] {new ProjectFilterNode(node)};
    }
  } // end ProjectsChildren


  /**
   * Shows a project with only its schema children, without the original's actions, and blocks
   * renaming.
   */
  private static final class ProjectFilterNode extends FilterNode {
    public ProjectFilterNode(Node projectNode) {
      // An empty lookup is given in place of the project node's own.
      super(projectNode, new SchemaOnlyChildren(projectNode), Lookups.fixed(new Object[0]));
      disableDelegation(FilterNode.DELEGATE_GET_ACTIONS);
      disableDelegation(FilterNode.DELEGATE_GET_CONTEXT_ACTIONS);
    }
    public boolean canRename() {
      return false;
    }
  }

  /**
   * Keeps only the direct children of a project node that carry a SchemaProviderCookie, each
   * wrapped as a leaf; every other child produces no node.
   */
  private static final class SchemaOnlyChildren extends FilterNodeChildren {
    public SchemaOnlyChildren(Node projectNode) {
      super(projectNode);
    }

    protected Node[] createNodes(Node child) {
      if (child.getCookie(SchemaProviderCookie.class) != null) {
        return new Node[] {new SchemaFilterNode(child)};
      } else {
        return new Node[] {};
      }
    }
  }

  /**
   * A leaf wrapper for a schema node with no actions, no rename and a null preferred action, so
   * double-clicking it runs nothing.
   */
  private static final class SchemaFilterNode extends FilterNode {
    public SchemaFilterNode(Node delegate) {
      super(delegate, FilterNode.Children.LEAF);
      disableDelegation(FilterNode.DELEGATE_GET_ACTIONS);
      disableDelegation(FilterNode.DELEGATE_GET_CONTEXT_ACTIONS);
    }

    public boolean canRename() {
      return false;
    }

    public SystemAction getPreferredAction() {
      return null;
    }
  }
  
  /**
   * Backs addChangeListener and removeChangeListener; fireChangeEvent is called from
   * setValidSelector on every validity or message update.
   */
  private final ChangeSupport cs = new ChangeSupport(this);
  
  /** Support for adding listeners to changes of this panel. */
  public final void addChangeListener(final ChangeListener l) {
    cs.addChangeListener(l);
  }

  /** Support for removing listeners to changes of this panel. */
  public final void removeChangeListener(final ChangeListener l) {
    cs.removeChangeListener(l);
  }

  protected final void fireChangeEvent() {
    cs.fireChange();
  }
  

  /* Opens a project using the registered open project action */
  private void openProject(final ActionEvent ev) {
    // When the action cannot be found nothing happens. Otherwise the action runs, and the tree is
    // then rebuilt from the projects open at that point with no cookie to select.
    CallableSystemAction action = getOpenProjectAction();
    if (action != null) {
        action.performAction();
        initData(null);
    }
  }

  /**
   * Caches a found action for every instance. A null result is not cached, so a missing
   * registration is looked up again next time.
   */
  private static CallableSystemAction getOpenProjectAction() {
    if (openProjectAction == null) {
      openProjectAction = findAction(IJC_OPEN_PROJECT_ACTION);
    }
    return openProjectAction;
  }

  /**
   * Resolves the config entry to its DataObject and instance. It returns null if the file is
   * missing or invalid, has no InstanceCookie, or its instance is not a CallableSystemAction; any
   * exception is reported to the user with a localized note and also gives null.
   */
  private static CallableSystemAction findAction(String key) {
    FileObject fo = FileUtil.getConfigFile(key);
    if (fo != null && fo.isValid()) {
      try {
          DataObject dob = DataObject.find(fo);
          InstanceCookie ic = dob.getCookie(InstanceCookie.class);
          if (ic == null) {
              return null;
          }
          Object instance = ic.instanceCreate();
          if(instance instanceof CallableSystemAction) {
              return (CallableSystemAction)instance;
          }
          return null;
      } catch (Exception e) {
        Exceptions.attachLocalizedMessage(e, NbBundle.getMessage(DefaultSchemaSelector.class,
                                                                 "EXC_failedToOpenProjectAM"));
        ErrorManager.getDefault().notify(ErrorManager.USER, e);
      }
    }
    return null;
  }

  /** Creates project in specified dir. */
  protected static Project createProject(String dir) throws IOException {
    File targetDirF = FileUtil.normalizeFile(new File(dir));

    targetDirF.mkdirs();
    FileObject template = FileUtil.getConfigFile(LOCAL_DB_PROJECT_TEMPLATE);
    URL templateDataUrl = (URL) template.getAttribute(ATTR_PROJECT_DATA);
    FileObject targetDir = FileUtil.toFileObject(targetDirF);
    InputStream is = templateDataUrl.openStream();
    try {
      FileUtil.extractJar(targetDir, is);
    } finally {
      // The template stream is closed even if extraction fails.
      is.close();
    }
    Project p = ProjectManager.getDefault().findProject(targetDir);
    OpenProjects.getDefault().open(new Project[] {p}, false);
    OpenProjects.getDefault().setMainProject(p);
    // The parent of the new directory becomes the default projects folder; for a target
    // .../work/proj that folder is .../work.
    File parent = targetDirF.getParentFile();
    if (parent != null && parent.exists()) {
      ProjectChooser.setProjectsFolder(parent);
    }
    return p;
  }

  /** Finds project schema */
  protected static SchemaProviderCookie findSchemaCookie(Project project) {
    Lookup lookup = project.getLookup();
    LogicalViewProvider lvp = lookup.lookup(LogicalViewProvider.class);
    Node node = lvp.createLogicalView();
    return findSchemaCookie(new Node[] {node});
  }

  /** Checks the given nodes first, then searches their children recursively */
  private static SchemaProviderCookie findSchemaCookie(Node[] nodes) {
    for (int i = 0; i < nodes.length; i++) {
      SchemaProviderCookie cookie =
          (SchemaProviderCookie) nodes[i].getCookie(SchemaProviderCookie.class);
      if (cookie != null) {
        return cookie;
      }
    }
    for (int i = 0; i < nodes.length; i++) {
      Node[] kids = nodes[i].getChildren().getNodes();
      SchemaProviderCookie cookie = findSchemaCookie(kids);
      if (cookie != null) {
        return cookie;
      }
    }
    return null;
  }

  private JSeparator buttonsSeparator;
  private JButton connectButton;
  private JButton createNewProjectButton;
  private JButton disconnectButton;
  private JPanel explorerPanel;
  private JButton newProjectButton;
  private JButton openProjectButton;
  private JLabel selectedSchemaL;
  private JLabel selectedSchemaName;
  private JScrollPane statusScrollPane;
  private JTextArea statusTA;

  /**
   * Builds the widgets, wires the button listeners to the handlers below and lays out the explorer
   * with a button column beside it, followed by the selected-connection row and the status area.
   */
  private void initComponents() {
    newProjectButton = new JButton();
    explorerPanel = new JPanel();
    createNewProjectButton = new JButton();
    openProjectButton = new JButton();
    buttonsSeparator = new JSeparator();
    connectButton = new JButton();
    disconnectButton = new JButton();
    selectedSchemaL = new JLabel();
    selectedSchemaName = new JLabel();
    statusScrollPane = new JScrollPane();
    statusTA = new JTextArea();

    newProjectButton.setText(NbBundle.getMessage(DefaultSchemaSelector.class, "BTN_createNew")); // NOI18N

    explorerPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(DefaultSchemaSelector.class, "LBL_projectsAndConnections"))); // NOI18N
    explorerPanel.setLayout(new BorderLayout());

    createNewProjectButton.setText(NbBundle.getMessage(DefaultSchemaSelector.class, "LBL_createNewProject")); // NOI18N
    createNewProjectButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        createNewProjectButtonActionPerformed(evt);
      }
    });

    openProjectButton.setText(NbBundle.getMessage(DefaultSchemaSelector.class, "LBL_openProject")); // NOI18N
    openProjectButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        openProjectButtonActionPerformed(evt);
      }
    });

    connectButton.setText(NbBundle.getMessage(DefaultSchemaSelector.class, "LBL_connect")); // NOI18N
    connectButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        connectButtonActionPerformed(evt);
      }
    });

    disconnectButton.setText(NbBundle.getMessage(DefaultSchemaSelector.class, "LBL_closeConnection")); // NOI18N
    disconnectButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        disconnectButtonActionPerformed(evt);
      }
    });

    selectedSchemaL.setText(NbBundle.getMessage(DefaultSchemaSelector.class, "LBL_selConnection")); // NOI18N

    selectedSchemaName.setText(NbBundle.getMessage(DefaultSchemaSelector.class, "LBL_noConnSelected")); // NOI18N

    // The status area is a read-only, word-wrapping, transparent log filled by updateCurrentState.
    statusTA.setEditable(false);
    statusTA.setColumns(20);
    statusTA.setLineWrap(true);
    statusTA.setRows(5);
    statusTA.setWrapStyleWord(true);
    statusTA.setOpaque(false);
    statusScrollPane.setViewportView(statusTA);

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
          .addComponent(statusScrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 522, Short.MAX_VALUE)
          .addGroup(layout.createSequentialGroup()
            .addComponent(explorerPanel, GroupLayout.DEFAULT_SIZE, 359, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
              .addComponent(buttonsSeparator)
              .addComponent(connectButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(disconnectButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(openProjectButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(createNewProjectButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            )
          )
          .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
            .addComponent(selectedSchemaL)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(selectedSchemaName, GroupLayout.DEFAULT_SIZE, 411, Short.MAX_VALUE)
          )
        )
        .addContainerGap()
      )
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(explorerPanel, GroupLayout.DEFAULT_SIZE, 236, Short.MAX_VALUE)
          .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(createNewProjectButton)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(openProjectButton)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(buttonsSeparator, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
            .addGap(3, 3, 3)
            .addComponent(connectButton)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(disconnectButton)
          )
        )
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(selectedSchemaL)
          .addComponent(selectedSchemaName)
        )
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(statusScrollPane, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE)
      )
    );
  }

  private void openProjectButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_openProjectButtonActionPerformed
    openProject(evt);
  }//GEN-LAST:event_openProjectButtonActionPerformed

  /**
   * Connecting reuses the selection path with the stored cookie, which requests a provider and
   * starts a new listener.
   */
  private void connectButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_connectButtonActionPerformed
    updateSelectedSchema(currentSchemaCookie);
  }//GEN-LAST:event_connectButtonActionPerformed

  /**
   * The provider is captured before closing. The one-shot listener removes itself on its first
   * event and updates the panel only if that provider is still selected. It is registered before
   * closeSchema so the state change is not missed, and all views opened on the schema's DataObject
   * are then closed.
   */
  private void disconnectButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_disconnectButtonActionPerformed
    final DFSchemaProvider p = currentSchemaProvider;
    statusTA.setText("");
    PropertyChangeListener listener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        p.removePropertyChangeListener(this);
        if (p == currentSchemaProvider) {
          DFSchemaProvider.State oldState = (DFSchemaProvider.State) evt.getOldValue();
          DFSchemaProvider.State newState = (DFSchemaProvider.State) evt.getNewValue();
          updateCurrentState(oldState.getResult(), newState);
        }
      }
    };
    currentSchemaProvider.addPropertyChangeListener(listener);
    DisconnectSchemaAction.closeSchema(currentSchemaProvider);
    for (TopComponent tc : AbstractViewTopComponent.getViewRegistry().getTCs(currentSchemaCookie.getDataObject())) {
      tc.close();
    }
  }//GEN-LAST:event_disconnectButtonActionPerformed

  /**
   * Shows a modal dialog with a custom Create button. Only that button creates the project, after
   * which its schema node is selected. An IOException is reported to the user with a directory
   * message, and the selection is left unchanged.
   */
  private void createNewProjectButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_createNewProjectButtonActionPerformed
    JButton createButton = new JButton(NbBundle.getMessage(DefaultSchemaSelector.class, "BTN_Create"));
    SimpleCreateProjectPanel projectPanel = new SimpleCreateProjectPanel(createButton);
    final DialogDescriptor dd =
        new DialogDescriptor(projectPanel,
                             NbBundle.getMessage(DefaultSchemaSelector.class,
                                                 "TITLE_createNewProject"),   //NOI18N
                             true,// modal
                             new Object[] {createButton,DialogDescriptor.CANCEL_OPTION},
                             createButton,
                             DialogDescriptor.DEFAULT_ALIGN,
                             HelpCtx.DEFAULT_HELP, null);
    Object ret = DialogDisplayer.getDefault().notify(dd);
    if (ret == createButton) {
      // create the project
      try {
        String projDir = projectPanel.specifiedDirPlusName();
        Project proj = createProject(projDir);
        SchemaProviderCookie schemaCookie = findSchemaCookie(proj);
        initData(schemaCookie);
      } catch (IOException ioe) {
        Exceptions.attachLocalizedMessage(ioe, NbBundle.getMessage(DefaultSchemaSelector.class,
                                                                   "EXC_failedToCreateProject_cannotSpecDir"));
        ErrorManager.getDefault().notify(ErrorManager.USER, ioe);
      }
    }
  }//GEN-LAST:event_createNewProjectButtonActionPerformed

  public JComponent getComponent() {
    return this;
  }

    /**
     * Takes effect from the next state update onward; null turns the extra message off.
     */
    public void setFinalMessageOnConnected(String msg) {
        this.finalMessageOnConnected = msg;
    }

    public boolean isSelectOnlyWritableSchema() {
        return this.selectOnlyWriteableSchema;
    }

    /**
     * Replaces the root with Node.EMPTY and empties the old project keys so the wrapped project
     * nodes are released.
     */
    public void finalize() throws Throwable {
        ExplorerManager em = schemaExplorer.getExplorerManager();
        Node root = em.getRootContext();
        em.setRootContext(Node.EMPTY);
        if (root.getChildren() instanceof ProjectsChildren) {
            ((ProjectsChildren)root.getChildren()).clear();
        }
        super.finalize();
    }

    public void setVisibleCreateProjectButton(boolean show) {
        this.createNewProjectButton.setVisible(show);
        this.updateButtonsSeparator();
    }
    
    public void setVisibleOpenProjectsButton(boolean show) {
        this.openProjectButton.setVisible(show);
        this.updateButtonsSeparator();
    }

    /**
     * The separator is shown when at least one of the two project buttons is visible, so it never
     * separates an empty group.
     */
    private void updateButtonsSeparator() {
        this.buttonsSeparator.setVisible(
            this.createNewProjectButton.isVisible()
            || this.openProjectButton.isVisible());
    }
}
