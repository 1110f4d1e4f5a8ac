/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

/** A field whose content has a MIME type. */
public interface DFFieldMimeTypeCapability extends DFCapability {

    String getMimeType();

    void setMimeType(String mimeType, DFEnvironmentRW env);
}
