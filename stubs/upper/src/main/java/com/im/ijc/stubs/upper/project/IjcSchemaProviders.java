/* Stand-in for the program's project module: the api.util.SchemaProviders service (the connections of the open projects). */
package com.im.ijc.stubs.upper.project;

import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.SchemaProviders;
import java.util.ArrayList;
import java.util.List;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;

/** Registered in the default Lookup (META-INF/services/com.im.ijc.core.api.util.SchemaProviders). */
public final class IjcSchemaProviders extends SchemaProviders {

    /**
     * @param all true: every connection of the open projects; false: only those whose schema is connected
     */
    @Override
    public List<SchemaProviderCookie> getSchemaProviders(boolean all) {
        List<SchemaProviderCookie> result = new ArrayList<>();
        for (Project p : OpenProjects.getDefault().getOpenProjects()) {
            FileObject config = p.getProjectDirectory().getFileObject(IjcProjectFactory.CONFIG_DIR);
            if (config == null || !config.isFolder()) {
                continue;
            }
            for (DataObject d : DataFolder.findFolder(config).getChildren()) {
                SchemaProviderCookie c = d.getLookup().lookup(SchemaProviderCookie.class);
                if (c != null && (all || c.getSchemaProvider(false).getState().getSchema() != null)) {
                    result.add(c);
                }
            }
        }
        return result;
    }
}
