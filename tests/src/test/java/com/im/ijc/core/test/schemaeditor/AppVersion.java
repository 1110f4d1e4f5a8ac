/*
 * Supplies the fixed version strings "test" and "test build", which SchemaEditorTest registers
 * through LocalSchema.services before creating each schema.
 */
package com.im.ijc.core.test.schemaeditor;

import com.im.ijc.versionprovider.api.IjcVersion;

/** The application's version, which the absent version provider module registers in the real program. */
public class AppVersion extends IjcVersion {

    @Override
    public String getVersion() {
        return "test";
    }

    @Override
    public String getBuildVersion() {
        return "test build";
    }
}
