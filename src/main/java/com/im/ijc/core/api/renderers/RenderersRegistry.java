/*
 * Looks up every RendererFactory registered in the default Lookup once, when the class is
 * initialized, and answers renderer queries against that fixed collection through one shared
 * instance. Field-based queries ask each factory for a suitability score, drop zero scores, sort
 * the rest from highest to lowest and map each factory to a newly created renderer. The get
 * methods prefer an explicit Renderer, matched to a factory by its type id, and otherwise fall
 * back to the best field-based match. Static helpers push field, entity, result set and classifier
 * into renderers that implement the matching RenderersBinding interfaces, and convert renderers
 * into Renderer objects.
 */
package com.im.ijc.core.api.renderers;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.Pair;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.ijc.cf.api.CFClassifier;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.openide.util.Lookup;

/**
 * Registry of all possible representations of different objects.
 * All available {@link RendererFactory} are held here so that
 * it is easy to query for them.
 */
public final class RenderersRegistry {

    private static final RenderersRegistry INSTANCE;

    static {
        // Created in a static initializer, so the factory lookup runs once, when the class is
        // first initialized, not on each call.
        INSTANCE = new RenderersRegistry();
    }

    private final Collection<? extends RendererFactory> factories;

    private RenderersRegistry() {
        // Every query in this class walks this collection in lookup order, and that order decides
        // ties in suitability and duplicate type ids.
        factories = Lookup.getDefault().lookupAll(RendererFactory.class);
    }

    /**
     *
     * @return The registry, never null.
     */
    public static RenderersRegistry getDefault() {
        return INSTANCE;
    }

    public Iterable<IJCWidgetTableCellRenderer> findTableCellRenderers(
        final DFField field) {
        // The returned view is lazy: createTableCellRenderer runs only while iterating, and each
        // new iteration creates new renderer instances, highest suitability first.
        return Iterables.transform(findSuitableFactories(field, RendererFactory.RendererType.TableCell),
            new Function<RendererFactory, IJCWidgetTableCellRenderer>() {
                @Override
                public IJCWidgetTableCellRenderer apply(RendererFactory factory) {
                    return factory.createTableCellRenderer(field);
                }
            });
    }

    public Iterable<IJCWidgetTableCellRenderer> findMolMatrixExtraCellRenderers(
        final DFField field) {
        // Ranks factories for the MolMatrix type, but the renderers are still built through
        // createTableCellRenderer with the field.
        return Iterables.transform(findSuitableFactories(field, RendererFactory.RendererType.MolMatrix),
            new Function<RendererFactory, IJCWidgetTableCellRenderer>() {
                @Override
                public IJCWidgetTableCellRenderer apply(RendererFactory factory) {
                    return factory.createTableCellRenderer(field);
                }
            });
    }

    public Iterable<IJCWidgetRenderer> findWidgetRenderers(final DFField field) {
        return Iterables.transform(findSuitableFactories(field, RendererFactory.RendererType.Widget),
            new Function<RendererFactory, IJCWidgetRenderer>() {
                @Override
                public IJCWidgetRenderer apply(RendererFactory factory) {
                    // Unlike the table cell variants, the field only drives the ranking; the
                    // widget renderer is created without it.
                    return factory.createWidgetRenderer();
                }
            });
    }

    public Iterable<IJCWidgetTextRenderer> findWidgetTextRenderer(
        final DFField field) {
        return Iterables.transform(
            findSuitableFactories(field, RendererFactory.RendererType.WidgetText),
            new Function<RendererFactory, IJCWidgetTextRenderer>() {
                @Override
                public IJCWidgetTextRenderer apply(RendererFactory factory) {
                    // As with widget renderers, the field is used for ranking only and is not
                    // passed to the factory.
                    return factory.createWidgetTextRenderer();
                }
            });
    }

    public IJCWidgetTableCellRenderer getTableCellRenderer(Renderer renderer,
                                                           FieldReference field,
                                                           DFSchema schema,
                                                           CFClassifier classifier) {
        // An explicit renderer wins: its type id selects the factory, which builds the new
        // renderer from the renderer settings, schema and classifier; an unknown id throws
        // IllegalStateException from getFactoryFor.
        if (renderer != null) {
            return getFactoryFor(renderer.getTypeId()).createTableCellRenderer(renderer, schema, classifier);
        }
        // Without a renderer, the field reference is resolved in the schema and the top-ranked
        // factory's renderer is returned, or null when the field does not resolve or no factory
        // gives a non-zero score.
        Optional<DFField> dfFieldObj = DFFieldsUtils.getDFField(field, schema);
        if (dfFieldObj.isPresent()) {
            return Iterables.getFirst(findTableCellRenderers(dfFieldObj.get()), null);
        }
        return null;
    }

    public IJCWidgetRenderer getWidgetRenderer(Renderer renderer, FieldReference field, DFSchema schema,
                                               CFClassifier classifier) {
        if (renderer != null) {
            // Same precedence as getTableCellRenderer: explicit renderer type id first, then the
            // best match for the resolved field.
            return getFactoryFor(renderer.getTypeId()).createWidgetRenderer(renderer, schema, classifier);
        }
        Optional<DFField> dfFieldObj = DFFieldsUtils.getDFField(field, schema);
        if (dfFieldObj.isPresent()) {
            return Iterables.getFirst(findWidgetRenderers(dfFieldObj.get()), null);
        }
        return null;
    }

    public IJCWidgetTextRenderer getWidgetTextRenderer(Renderer renderer, FieldReference field, DFSchema schema,
                                               CFClassifier classifier) {
        if (renderer != null) {
            // Same precedence as getTableCellRenderer, producing a text renderer instead.
            return getFactoryFor(renderer.getTypeId()).createWidgetTextRenderer(renderer, schema, classifier);
        }
        Optional<DFField> dfFieldObj = DFFieldsUtils.getDFField(field, schema);
        if (dfFieldObj.isPresent()) {
            return Iterables.getFirst(findWidgetTextRenderer(dfFieldObj.get()), null);
        }
        return null;
    }

    /**
     * @throws IllegalStateException If there is no renderer factory with given rendererTypeId.
     */
    private RendererFactory getFactoryFor(String rendererTypeId) {
        // A null id fails at once with NullPointerException; otherwise the first factory whose id
        // equals it is returned, so a duplicate id resolves to the earlier factory in lookup
        // order.
        Preconditions.checkNotNull(rendererTypeId, "Renderer typeId cannot be null!");
        for (RendererFactory fact : factories) {
            if (rendererTypeId.equals(fact.getRendererTypeId())) {
                return fact;
            }
        }
        throw new IllegalStateException("No renderer factory found for type " + rendererTypeId);
    }

    private Collection<RendererFactory> findSuitableFactories(DFField field,
                                                           RendererFactory.RendererType type) {
        List<Pair<Integer, RendererFactory>> suitableFactories = findSuitableFactoriesInternal(field, type);
        // Lists.transform gives a view over the sorted pairs that yields only the factory,
        // dropping its score.
        return Lists.transform(suitableFactories, new Function<Pair<Integer, RendererFactory>, RendererFactory>() {
            @Override
            public RendererFactory apply(Pair<Integer, RendererFactory> p) {
                return p.second;
            }
        });
    }

    /**
     * Exposes the scores along with the factories, in the same descending order, for callers that
     * need the ranking itself.
     */
    public Iterable<Pair<Integer, RendererFactory>> findSuitableFactoriesAsPairs(DFField field,
                                                            RendererFactory.RendererType type) {
        return findSuitableFactoriesInternal(field, type);
    }

    private List<Pair<Integer, RendererFactory>> findSuitableFactoriesInternal(DFField field,
                                                            RendererFactory.RendererType type) {
        Preconditions.checkNotNull(field, "cannot pass null for field");
        List<Pair<Integer, RendererFactory>> suitableFactories = Lists.newArrayList();
        for (RendererFactory fact : factories) {
            int supports = fact.getSuitabilityFor(field, type);
            // A score of zero means the factory does not support this field for this type; any
            // other value, negative included, is kept.
            if (supports != 0) {
                suitableFactories.add(Pair.of(supports, fact));
            }
        }
        Collections.sort(suitableFactories, new Comparator<Pair<Integer, RendererFactory>>() {
            @Override
            public int compare(Pair<Integer, RendererFactory> o1, Pair<Integer, RendererFactory> o2) {
                // Sorts by descending score: three factories scoring 5, 0 and 10 give the list
                // [10, 5]. Collections.sort is stable, so equal scores keep lookup order.
                return o2.first - o1.first;
            }
        });
        return suitableFactories;
    }

    public static void bindRenderer(Object renderer, DFField field) {
        // The entity comes from the field; a null field gives a null entity, and the full overload
        // skips null values.
        DFEntity entity = field == null ? null : field.getEntity();
        // A row count of -1 keeps the full overload from calling updateUseCF.
        bindRenderer(renderer, field, entity, null, null, -1);
    }

    public static void bindRenderer(Object renderer, DFField field,
                                    DFEntity entity, DFResultSet resultSet) {
        bindRenderer(renderer, field, entity, resultSet, null, -1);
    }

    public static void bindRenderer(Object renderer, DFField field,
                                    DFEntity entity, DFResultSet resultSet,
                                    CFClassifier classifier, int rowCount) {
        // Each binding interface is checked on its own, so one renderer can receive several
        // values; a null value is skipped and leaves whatever the renderer already held.
        if (renderer instanceof RenderersBinding.Field && field != null) {
            ((RenderersBinding.Field) renderer).setField(field);
        }
        if (renderer instanceof RenderersBinding.Entity && entity != null) {
            ((RenderersBinding.Entity) renderer).setEntity(entity);
        }
        if (renderer instanceof RenderersBinding.ResultSet && resultSet != null) {
            ((RenderersBinding.ResultSet) renderer).setResultSet(resultSet);
        }
        if (renderer instanceof RenderersBinding.Classifier) {
            RenderersBinding.Classifier cfRenderer = (RenderersBinding.Classifier) renderer;
            if (classifier != null) {
                cfRenderer.setClassifier(classifier);
            }
            // The CF flag is updated whenever a non-negative row count is given, even if no
            // classifier was passed.
            if (rowCount >= 0) {
                updateUseCF(cfRenderer, rowCount);
            }
        }
    }

    /**
     * Renderers not implementing RenderersBinding.Classifier are ignored. Without the
     * visualization license CF stays on only up to 350 rows: a count of 350 gives true, 351 gives
     * false.
     */
    public static void updateUseCF(Object renderer, final int count) {
        if (renderer instanceof RenderersBinding.Classifier) {
            // That is if Structure Visualization license is obtained, it uses CF anyway
            boolean useCF = IJCLicenses.hasVisualizationLicense()
                || (count <= 350);

            ((RenderersBinding.Classifier)renderer).useCF(useCF);
        }
    }

    /**
     * This methods returns new exported renderer object,
     * obtained from given renderer.
     *
     * @param ijcRenderer    renderer
     * @return    Renderer object
     * @throws NullPointerException
     * @throws IllegalArgumentException
     */
    public static Renderer getFormsModelRenderer(Object ijcRenderer)
            throws NullPointerException, IllegalArgumentException {
        // A null argument throws NullPointerException and a renderer not implementing
        // IJCWidgetRendererSettings throws IllegalArgumentException, as the throws clause
        // declares; the conversion itself is done by toFormsModel.
        Preconditions.checkNotNull(ijcRenderer, "Given IJC renderer cannot be null.");
        Preconditions.checkArgument(ijcRenderer instanceof IJCWidgetRendererSettings,
                "Given IJC renderer " + ijcRenderer.getClass().getName() + "does not implement "
                        + IJCWidgetRendererSettings.class.getName());

        IJCWidgetRendererSettings<?> ijcWidgetRendererSettings = (IJCWidgetRendererSettings) ijcRenderer;

        return ijcWidgetRendererSettings.toFormsModel();
    }

}
