/* Stand-in for the absent URL module: what an ijc: URL names (project, connection, schema, data tree, view) and
   running its task once the schema is connected. */
package com.im.ijc.stubs.upper.url;

import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.url.StandardProperty;
import com.im.ijc.core.api.url.URLContent;
import com.im.ijc.core.api.url.URLProperties;
import com.im.ijc.core.api.url.URLTask;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.RequestProcessor;

final class PlainURLContent implements URLContent {

    private static final RequestProcessor RP = new RequestProcessor(PlainURLContent.class.getName());

    private final URLProperties props;

    PlainURLContent(URLProperties props) {
        this.props = props;
    }

    /** Connects the schema if needed, then performs the URL's task on the event thread. */
    @Override
    public RequestProcessor.Task execute() {
        return RP.post(() -> {
            final URLTask task = getURLAction();
            SchemaProviderCookie cookie = findConnection();
            if (task == null || cookie == null) {
                return;
            }
            DFSchemaProvider provider = cookie.getSchemaProvider(true);
            DIFUtilities.registerWhenSchemaReady(provider, new DIFUtilities.SchemaReadyRunnable() {
                @Override
                public void schemaReady(DFSchemaProvider schemaProvider, DFSchema schema) {
                    SwingUtilities.invokeLater(() -> {
                        if (task.isEnabled(PlainURLContent.this)) {
                            task.perform(PlainURLContent.this);
                        }
                    });
                }
            });
        });
    }

    @Override
    public String getParameter(StandardProperty sp) {
        return props.getProperty(sp);
    }

    @Override
    public URLTask getURLAction() {
        String code = props.getProperty(StandardProperty.ACTION);
        return code == null ? null : URLTask.getAction(code);
    }

    @Override
    public List<DFView> getDFViews() {
        List<DFView> result = new ArrayList<>();
        DFDataTree dt = getDFDataTree();
        String viewId = props.getProperty(StandardProperty.VIEW);
        if (dt != null && viewId != null) {
            DFView v = dt.getViews().findItemById(viewId);
            if (v != null) {
                result.add(v);
            }
        }
        return result;
    }

    @Override
    public DFDataTree getDFDataTree() {
        DFSchema schema = getSchema(false);
        String dtId = props.getProperty(StandardProperty.DATA_TREE);
        return schema == null || dtId == null ? null : schema.getDataTrees().findItemById(dtId);
    }

    /** The schema when its connection is connected, else null (no connection is made here). */
    @Override
    public DFSchema getSchema(boolean baseSchemaIfMissing) {
        SchemaProviderCookie cookie = findConnection();
        DFSchema schema = cookie == null ? null : cookie.getSchemaProvider(false).getState().getSchema();
        String id = props.getProperty(StandardProperty.SCHEMA);
        return schema != null && (id == null || id.equals(schema.getId())) ? schema : null;
    }

    /** True when the URL's project is open. */
    @Override
    public boolean isDeployedProject() {
        return findProject() != null;
    }

    @Override
    public String getBaseURL() {
        return props.getBaseURL();
    }

    @Override
    public String toExternalForm() {
        return props.toExternalForm();
    }

    private Project findProject() {
        String path = props.getProperty(StandardProperty.PROJECT);
        if (path == null) {
            return null;
        }
        FileObject dir = FileUtil.toFileObject(FileUtil.normalizeFile(new File(path)));
        for (Project p : OpenProjects.getDefault().getOpenProjects()) {
            if (p.getProjectDirectory().equals(dir)) {
                return p;
            }
        }
        return null;
    }

    private SchemaProviderCookie findConnection() {
        Project p = findProject();
        String name = props.getProperty(PlainURLProperties.CONNECTION);
        FileObject fo = p == null || name == null ? null : p.getProjectDirectory().getFileObject(".config/" + name);
        if (fo == null) {
            return null;
        }
        try {
            return DataObject.find(fo).getLookup().lookup(SchemaProviderCookie.class);
        } catch (DataObjectNotFoundException ex) {
            return null;
        }
    }
}
