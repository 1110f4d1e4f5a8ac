/*
 * Abstract project helper whose implementation is found through the global Lookup; callers use it
 * to read or change the selected project and to expand schema or data-tree nodes.
 */
package com.im.ijc.core.api.util;

import com.im.df.api.ddl.DFDataTree;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import org.netbeans.api.project.Project;
import org.openide.util.Lookup;

public abstract class ProjectUtils{

    //~ Methods --------------------------------------------------------------------------------------------------------

    public static ProjectUtils getDefault() {
        // Returns null when no implementation is registered in the default Lookup.
        return Lookup.getDefault().lookup(ProjectUtils.class);
    } // end method getDefault

    public abstract Project getSelectedProject();

    public abstract void setProject(final Project project);

    public abstract void expandSchema(final SchemaProviderCookie schemaCookie);

    public abstract void expandDataTree(final DFDataTree datatree);
    
} // end class ProjectUtils
