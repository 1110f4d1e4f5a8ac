/* Stand-in for the absent URL module: the parameters of an ijc: URL. */
package com.im.ijc.stubs.upper.url;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.url.StandardProperty;
import com.im.ijc.core.api.url.URLProperties;
import com.im.ijc.core.api.url.URLTask;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;
import org.openide.util.Lookup;

final class PlainURLProperties implements URLProperties {

    /** The name of the schema connection (the ".config/<name>" folder) within the project. */
    static final String CONNECTION = "connection";

    private final Map<String, String> props = new LinkedHashMap<>();
    private String baseURL = PlainURLContentFactory.DEFAULT_BASE;

    @Override
    public String getProperty(StandardProperty sp) {
        return props.get(sp.getName());
    }

    @Override
    public String getProperty(String parName) {
        return props.get(parName);
    }

    @Override
    public void setProperty(StandardProperty sp, String value) {
        setProperty(sp.getName(), value);
    }

    @Override
    public void setProperty(String parName, String value) {
        if (value == null) {
            props.remove(parName);
        } else {
            props.put(parName, value);
        }
    }

    @Override
    public void setURLAction(URLTask action) {
        setProperty(StandardProperty.ACTION, action == null ? null : action.getCodeName());
    }

    @Override
    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    @Override
    public String getBaseURL() {
        return baseURL;
    }

    /** Sets the parameters naming the view, data tree or schema; false for other items. */
    @Override
    public boolean setDFItem(DFItem dfItem) {
        DFSchema schema = DFSchemas.find(dfItem);
        if (schema == null || !(dfItem instanceof DFView || dfItem instanceof DFDataTree || dfItem instanceof DFSchema)) {
            return false;
        }
        setProperty(StandardProperty.SCHEMA, schema.getId());
        SchemaProviderCookie cookie = DIFUtilities.findCapability(schema, SchemaProviderCookie.class);
        if (cookie != null) {
            setProperty(CONNECTION, cookie.getDataObject().getPrimaryFile().getNameExt());
            Project p = FileOwnerQuery.getOwner(cookie.getDataObject().getPrimaryFile());
            File dir = p == null ? null : FileUtil.toFile(p.getProjectDirectory());
            setProperty(StandardProperty.PROJECT, dir == null ? null : dir.getPath());
        }
        if (dfItem instanceof DFView) {
            setProperty(StandardProperty.VIEW, dfItem.getId());
            setProperty(StandardProperty.DATA_TREE, ((DFView) dfItem).getDataTree().getId());
        } else if (dfItem instanceof DFDataTree) {
            setProperty(StandardProperty.DATA_TREE, dfItem.getId());
        }
        return true;
    }

    @Override
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(props);
    }

    @Override
    public String toExternalForm() {
        StringBuilder sb = new StringBuilder(baseURL);
        char sep = '?';
        for (Map.Entry<String, String> e : props.entrySet()) {
            sb.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }
        return sb.toString();
    }

    @Override
    public Lookup getLookup() {
        return Lookup.EMPTY;
    }

    @Override
    public Node[] getSelectedNodes() {
        return new Node[0];
    }

    @Override
    public boolean isShared() {
        return false;
    }
}
