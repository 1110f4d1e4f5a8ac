package com.im.ijc.core.api.lists;

import com.google.common.base.Supplier;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.friend.customproperties.DFCustomProperties;

/**
 * Manager for temporary lists and queries. These temporary items belong to a dataset. This class provides
 * access to all known lists and queries.
 * 
 * Factory methods in this class return the {@linkplain TemporaryListsContainer container} that holds the lists for
 * a {@link DFEntity} and the {@linkplain TemporaryQueriesContainer container} that holds all
 * queries for a {@link DFDataTree}.
 * 
 */
public final class TemporaryListsAndQueries {

  /**
   * Containers are stored as custom properties on their owner: lists per entity, queries per data
   * tree.
   */
  private static final DFCustomProperties.Key<TemporaryListsContainer> LISTS =
          DFCustomProperties.<TemporaryListsContainer>createKey();
  private static final DFCustomProperties.Key<TemporaryQueriesContainer> QUERIES =
          DFCustomProperties.<TemporaryQueriesContainer>createKey();

  private TemporaryListsAndQueries() {
  }

  public static TemporaryListsContainer getListsFor(final DFEntity entity) {
    // The supplier builds a new container for this entity. A new container always starts with the
    // cherry picking list at index 0.
    return DFCustomProperties.of(entity).get(LISTS, new Supplier<TemporaryListsContainer>() {

      @Override
      public TemporaryListsContainer get() {
        return new TemporaryListsContainer(entity);
      }
    });
  }


  public static TemporaryList getCherryPickingListFor(DFEntity entity) {
    TemporaryListsContainer container = getListsFor(entity);
    // Relies on the container keeping the cherry picking list at index 0.
    return container.getCherryPickingList(); 
  }

  public static TemporaryQueriesContainer getQueriesFor (final DFDataTree dataTree) {
    // A new queries container for a data tree starts empty.
    return DFCustomProperties.of(dataTree).get(QUERIES, new Supplier<TemporaryQueriesContainer>() {

      @Override
      public TemporaryQueriesContainer get() {
        return new TemporaryQueriesContainer(dataTree);
      }
    });
  }

}
