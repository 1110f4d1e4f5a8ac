/* Stand-in for the absent UI helpers of the data framework (com.chemaxon.df.ui.util): only the members the IJC core module calls. */
package com.chemaxon.df.ui.util;

import chemaxon.marvin.beans.MSketchPane;
import chemaxon.marvin.beans.MViewPane;

import com.chemaxon.alchemist.configbuilder.ConfigurationHandler;
import com.chemaxon.alchemist.configbuilder.Item;
import com.chemaxon.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

    /** Reads and writes standardizer configurations as action strings ("aromatize..clean"), one item per action. */
    private static final class StandardizerConfigurationHandler implements ConfigurationHandler {

        @Override
        public List<Item> readConfiguration(InputStream input) {
            try {
                String text = new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
                List<Item> items = new ArrayList<>();
                for (String action : text.isEmpty() ? new String[0] : text.split("\\.\\.|[,;\\s]+")) {
                    items.add(new Action(action));
                }
                return items;
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        @Override
        public void writeConfiguration(List<Item> items, OutputStream output) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (Item item : items) {
                if (item.isEnabled() && item instanceof Action) {
                    sb.append(sb.length() > 0 ? ".." : "").append(((Action) item).name);
                }
            }
            output.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One standardizer action. */
    private static final class Action implements Item {

        private final String name;

        Action(String name) {
            this.name = name;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }
}
