/* Stand-in for the absent UI helpers of the data framework (com.chemaxon.df.ui.util): only the members the IJC core module calls. */
package com.chemaxon.df.ui.util;

import chemaxon.marvin.beans.MSketchPane;
import chemaxon.marvin.beans.MViewPane;

import com.chemaxon.alchemist.configbuilder.ConfigurationHandler;
import com.chemaxon.alchemist.configbuilder.Item;
import com.chemaxon.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Supplier;

/** Providers of components that are slow to create: the structure editor, viewer and standardizer editor. */
public final class SlowJChemInstancesProvider {

    private static final InstanceProvider SKETCHER = new InstanceProvider(MSketchPane::new);
    private static final InstanceProvider VIEWER = new InstanceProvider(MViewPane::new);
    private static final InstanceProvider STANDARDIZER = new InstanceProvider(
            () -> new ConfigBuilderPanel(new StandardizerConfigurationHandler()));

    private SlowJChemInstancesProvider() {
    }

    /** Creates new instances of one component type. */
    public static final class InstanceProvider {

        private final Supplier<Object> factory;

        InstanceProvider(Supplier<Object> factory) {
            this.factory = factory;
        }

        /** A new instance; the caller casts it to the component type. */
        public Object getNew() {
            return factory.get();
        }
    }

    /** Provider of {@link MSketchPane}s. */
    public static InstanceProvider getMSketcherProvider() {
        return SKETCHER;
    }

    /** Provider of {@link MViewPane}s. */
    public static InstanceProvider getMViewPaneProvider() {
        return VIEWER;
    }

    /** Provider of standardizer configuration editors ({@link ConfigBuilderPanel}s). */
    public static InstanceProvider getStandardizerProvider() {
        return STANDARDIZER;
    }

    /** Reads and writes standardizer configurations; the configuration format is not available yet. */
    private static final class StandardizerConfigurationHandler implements ConfigurationHandler {

        @Override
        public List<Item> readConfiguration(InputStream input) {
            throw new UnsupportedOperationException("needs the standardizer configuration format (CDK hand-on)");
        }

        @Override
        public void writeConfiguration(List<Item> items, OutputStream output) {
            throw new UnsupportedOperationException("needs the standardizer configuration format (CDK hand-on)");
        }
    }
}
