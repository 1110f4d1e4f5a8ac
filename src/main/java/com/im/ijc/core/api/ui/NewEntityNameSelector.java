package com.im.ijc.core.api.ui;

import com.google.common.annotations.VisibleForTesting;
import com.im.df.api.ddl.DFSchema;

/**
 * Utility class used to select the name of a new entity.
 */
public final class NewEntityNameSelector {

  /**
   * All fields are set only by the constructor and have no setters, so an instance holds one fixed
   * choice.
   */
  private String dataTreeName;
  private String entityName;
  private String description;
  private DFSchema schema;

  /**
   * Get the name for the new entity that will appear in the data tree.
   * 
   * @return Name of the new entity
   */
  public String getDataTreeName() {
    return dataTreeName;
  }

  /**
   * Get the name of the new entity in the database.
   * 
   * @return Name of the new entity
   */
  public String getEntityName() {
    return entityName;
  }

  /**
   * Get a description of the entity.
   * 
   * @return The description of the entity
   */
  public String getDescription() {
    return description;
  }

  /**
   * Get the schema to which the new entity will be added.
   * 
   * @return The schema into which the entity will be added
   */
  public DFSchema getSchema() {
    return schema;
  }

  /**
   * Get an instance that encapsulates the name of and details about a new entity to be created.
   * 
   * @param schema The schema to which the new entity will be added
   * @param defaultDataTreeName The default name for the new entity that will appear in the data
   *        tree
   * @param entityPrefix The prefix for the name of the new entity in the database
   * @param description The default description of the entity
   * 
   * @return A NewEntityNameSelector with details of the user's selection about the new entity; if
   *         the user cancels the selection, null is returned
   */
  public static NewEntityNameSelector select(DFSchema schema, String defaultDataTreeName,
        String entityPrefix, String description) {

    // A null panel means the user cancelled, so select returns null and callers must check for it.
    NewEntitySelectorPanel panel =
        NewEntitySelectorPanel.showPanel(schema, defaultDataTreeName, entityPrefix,
            description);

    // The schema is read from the panel, not taken from the schema argument, together with the
    // other values as they stood when the panel closed.
    return panel != null ? new NewEntityNameSelector(panel.getDataTreeName(),
        panel.getEntityName(), panel.getDescription(), panel.getSchema()) : null;
  }

  /**
   * Creates a new instance of this class with the specified details.
   * 
   * @param dataTreeName Name for the new entity that will appear in the data tree
   * @param entityName Name of the new entity in the database
   * @param description Description of the entity
   * @param schema The schema to which the new entity will be added
   */
  @VisibleForTesting
  public NewEntityNameSelector(String dataTreeName, String entityName, String description,
        DFSchema schema) {
    // No validation is done here; null values are stored and returned as given.
    this.dataTreeName = dataTreeName;
    this.entityName = entityName;
    this.description = description;
    this.schema = schema;
  }
}
