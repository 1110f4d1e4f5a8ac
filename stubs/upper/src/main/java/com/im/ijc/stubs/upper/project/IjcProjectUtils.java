/* Stand-in for the program's project module: the api.util.ProjectUtils service (current project, expanding tree nodes). */
package com.im.ijc.stubs.upper.project;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.ProjectUtils;
import java.util.Arrays;
import javax.swing.SwingUtilities;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.nodes.Node;

/** Registered in the default Lookup (META-INF/services/com.im.ijc.core.api.util.ProjectUtils). */
public final class IjcProjectUtils extends ProjectUtils {

    private volatile Project current;

    @Override
    public Project getSelectedProject() {
        Project[] open = OpenProjects.getDefault().getOpenProjects();
        if (SwingUtilities.isEventDispatchThread()) {
            for (Node n : ProjectsTopComponent.findInstance().getExplorerManager().getSelectedNodes()) {
                for (Node p = n; p != null; p = p.getParentNode()) {
                    Project prj = p.getLookup().lookup(Project.class);
                    if (prj != null) {
                        return prj;
                    }
                }
            }
        }
        Project c = current;
        if (c != null && Arrays.asList(open).contains(c)) {
            return c;
        }
        Project main = OpenProjects.getDefault().getMainProject();
        if (main != null) {
            return main;
        }
        return open.length > 0 ? open[0] : null;
    }

    @Override
    public void setProject(Project project) {
        current = project;
    }

    @Override
    public void expandSchema(final SchemaProviderCookie schemaCookie) {
        SwingUtilities.invokeLater(() -> {
            Node n = findSchemaNode(schemaCookie);
            if (n != null) {
                ProjectsTopComponent.findInstance().expandNode(n);
            }
        });
    }

    @Override
    public void expandDataTree(final DFDataTree datatree) {
        DFSchema schema = DFSchemas.find(datatree);
        final SchemaProviderCookie cookie = schema == null ? null : DIFUtilities.findCapability(schema, SchemaProviderCookie.class);
        if (cookie == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            Node schemaNode = findSchemaNode(cookie);
            if (schemaNode == null) {
                return;
            }
            ProjectsTopComponent tc = ProjectsTopComponent.findInstance();
            tc.expandNode(schemaNode);
            for (Node dtNode : schemaNode.getChildren().getNodes()) {
                DataTreeCookie dtc = dtNode.getLookup().lookup(DataTreeCookie.class);
                if (dtc != null && datatree.equals(dtc.getItem())) {
                    tc.expandNode(dtNode);
                }
            }
        });
    }

    private static Node findSchemaNode(SchemaProviderCookie cookie) {
        Node root = ProjectsTopComponent.findInstance().getExplorerManager().getRootContext();
        for (Node projectNode : root.getChildren().getNodes()) {
            for (Node n : projectNode.getChildren().getNodes()) {
                SchemaProviderCookie c = n.getLookup().lookup(SchemaProviderCookie.class);
                if (c != null && (c == cookie || c.getDataObject().equals(cookie.getDataObject()))) {
                    return n;
                }
            }
        }
        return null;
    }
}
