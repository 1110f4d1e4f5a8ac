/* Stand-in for the absent version provider module (com.im.ijc.versionprovider.api): only the members the IJC core module calls. */
package com.im.ijc.versionprovider.api;

import org.openide.util.Lookup;

/** The version of the running application; the application registers it in the default Lookup. */
public abstract class IjcVersion {

    public static IjcVersion get() {
        IjcVersion version = Lookup.getDefault().lookup(IjcVersion.class);
        if (version == null) {
            throw new UnsupportedOperationException("The application version needs the version provider module");
        }
        return version;
    }

    public abstract String getVersion();

    public abstract String getBuildVersion();
}
