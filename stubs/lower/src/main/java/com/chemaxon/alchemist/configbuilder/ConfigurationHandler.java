/* Stand-in for the absent configuration builder (com.chemaxon.alchemist.configbuilder): only the members the IJC core module calls. */
package com.chemaxon.alchemist.configbuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** Reads and writes the items of a configuration in its file format. */
public interface ConfigurationHandler {

    List<Item> readConfiguration(InputStream input);

    void writeConfiguration(List<Item> items, OutputStream output) throws IOException;
}
