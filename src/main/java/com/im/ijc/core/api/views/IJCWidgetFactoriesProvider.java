/*
 * Loads widget factories from the "IJC/FormComponents" layer folder once and serves them by id or
 * as lists. The first lookup or list call runs init, which instantiates each folder entry whose
 * class is an IJCWidgetFactory. It wraps each one in a FactoryInfo carrying its category, icon and
 * visibility attributes, and then builds an id index. Both the list and the index are static and
 * shared by every caller of the single instance. A synchronized init with volatile fields lets
 * later reads skip locking.
 */
package com.im.ijc.core.api.views;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.util.ImageUtilities;

/**
 * Access to the widget factories from the layer.
 *
 */
public final class IJCWidgetFactoriesProvider implements IJCWidgetFactory.Provider {

    private static final Logger LOG = Logger.getLogger(IJCWidgetFactoriesProvider.class.getName());

    private static final IJCWidgetFactoriesProvider INSTANCE = new IJCWidgetFactoriesProvider();

    /**
     * A null list means the factories are not loaded yet. init assigns it after the map, so a
     * non-null list implies the map is ready.
     */
    private volatile static List<FactoryInfo> factories;
    private volatile static ImmutableMap<String, FactoryInfo> mapByFactoryId;

    private static final String FORM_COMPONENTS_FOLDER = "IJC/FormComponents";
    private static final String ATTR_CATEGORY = "category";
    private static final String ATTR_ICON_BASE = "iconBase";
    private static final String ATTR_VISIBLE = "visible";

    private IJCWidgetFactoriesProvider() {
    }

    public static IJCWidgetFactoriesProvider getDefault() {
        return INSTANCE;
    }

    /**
     * init runs before every map read, so lookups never see an unbuilt index.
     */
    private static ImmutableMap<String, FactoryInfo> getMapById() {
        init();
        return mapByFactoryId;
    }

    public FactoryInfo findFactoryInfoById(String id) {
        return getMapById().get(id);
    }

    @Override
    public IJCWidgetFactory findFactoryById(String id) {
        final FactoryInfo fi = getMapById().get(id);
        // An unknown id yields null rather than an exception.
        return fi != null ? fi.factory : null;
    }

    /**
     * Get all widgets as {@link IJCWidgetFactory} instances.
     *
     * @see #getVisibleFactories()
     */
    public List<FactoryInfo> getAllFactories() {
        init();
        // Returns an immutable copy so callers cannot alter the shared cached list.
        return ImmutableList.copyOf(factories);
    }

    /**
     * Get visible widgets as {@link IJCWidgetFactory} instances.
     *
     * @see #getAllFactories()
     */
    public List<FactoryInfo> getVisibleFactories() {
        // Hidden factories are left out here but can still be found by id through findFactoryById.
        return ImmutableList.copyOf(Iterables.filter(getAllFactories(), new Predicate<FactoryInfo>() {
            @Override
            public boolean apply(FactoryInfo factory) {
                return factory.isVisible();
            }
        }));
    }

    /**
     * Synchronized so that only one thread reads the layer. An empty result still leaves the list
     * non-null, so a missing folder is not re-read on later calls.
     */
    private static synchronized void init() {
        if (factories != null) {
            return;
        }

        final List<FactoryInfo> loaded = readFactories();

        final ImmutableMap.Builder<String, FactoryInfo> idMapBuilder = ImmutableMap.builder();
        for (FactoryInfo f : loaded) {
            // Factory ids must be unique: a duplicate makes build() throw, which leaves the list
            // null, so the next call tries to load again.
            idMapBuilder.put(f.factory.getFactoryId(), f);
        }
        mapByFactoryId = idMapBuilder.build();
        factories = loaded;
    }

    private static List<FactoryInfo> readFactories() {
        final List<FactoryInfo> ret = new ArrayList<FactoryInfo>(20);
        final FileObject fo = FileUtil.getConfigFile(FORM_COMPONENTS_FOLDER);
        if (fo != null && fo.isFolder()) {
            final DataFolder folder = DataFolder.findFolder(fo);
            for (DataObject dob : folder.getChildren()) {
                InstanceCookie cook = dob.getCookie(InstanceCookie.class);
                try {
                    // The class is checked before instanceCreate, so entries that are not
                    // factories are skipped without being instantiated.
                    if (cook != null && IJCWidgetFactory.class.isAssignableFrom(cook.instanceClass())) {
                        final FileObject file = dob.getPrimaryFile();
                        IJCWidgetFactory ijcwf = (IJCWidgetFactory) cook.instanceCreate();
                        final String categoryKey = (String) file.getAttribute(ATTR_CATEGORY);
                        final String baseImageUrl = (String) file.getAttribute(ATTR_ICON_BASE);
                        final Boolean visible = (Boolean) file.getAttribute(ATTR_VISIBLE);
                        final FactoryInfo f = new FactoryInfo(ijcwf, baseImageUrl, ijcwf.getDisplayName(), categoryKey,
                                MoreObjects.firstNonNull(visible, true));
                        ret.add(f);
                    }
                } catch (IOException ex) {
                    // A failure in one entry is logged and skips only that entry; the rest still
                    // load.
                    LOG.log(Level.INFO, "Exception when loading widget factory", ex);
                } catch (ClassNotFoundException ex) {
                    LOG.log(Level.INFO, "Exception when loading widget factory", ex);
                }
            }
        } else {
            // Without the folder the provider ends up with no factories at all.
            LOG.log(Level.INFO, "Widget factories not found.");
        }
        return ret;
    }

    public static class FactoryInfo {

        private final static boolean DEFAULT_VISIBLE = true;

        private final IJCWidgetFactory factory;
        private final String iconBaseWithExt;
        private final String displayName;
        private final String categoryKey;
        private final boolean visible;

        public FactoryInfo(IJCWidgetFactory factory, String iconBaseWithExt, String displayName, String categoryKey) {
            this(factory, iconBaseWithExt, displayName, categoryKey, DEFAULT_VISIBLE);
        }

        public FactoryInfo(IJCWidgetFactory factory, String iconBaseWithExt, String displayName, String categoryKey, boolean visible) {
            this.factory = factory;
            this.iconBaseWithExt = iconBaseWithExt;
            this.displayName = displayName;
            this.categoryKey = categoryKey;
            this.visible = visible;
        }

        public IJCWidgetFactory getFactory() {
            return factory;
        }

        /**
         * Loads the icon from the stored path with localized lookup enabled.
         */
        public Image getImage16() {
            return ImageUtilities.loadImage(getIconBaseWithExtension(), true);
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getIconBaseWithExtension() {
            return iconBaseWithExt;
        }

        public String getCategoryKey() {
            return categoryKey;
        }

        /**
         * Private, but getVisibleFactories in the enclosing class uses it as its filter.
         */
        private boolean isVisible() {
            return visible;
        }

    }

}
