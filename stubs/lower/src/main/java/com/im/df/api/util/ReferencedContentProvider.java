/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.util;

/** Gives the content (e.g. bytes of a file or URL) a textual reference points to. */
public interface ReferencedContentProvider {

    Object getReferencedContent(String ref);

    /** The provider to hand requests on to. */
    void setContentProvider(ReferencedContentProvider contentProvider);
}
