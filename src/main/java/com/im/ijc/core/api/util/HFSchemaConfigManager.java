/*
 * Stores print header and footer settings and N-up layout settings as extended attributes of a
 * schema. Every key starts with "PRINT_CONFIG_". Getters read an attribute and fall back to a
 * default when it is absent. Setters write it through the given read-write environment.
 */
package com.im.ijc.core.api.util;

import com.chemaxon.df.ui.printing.HFConfiguration;
import com.chemaxon.df.ui.printing.HFItem;
import com.chemaxon.df.ui.printing.HFSection;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.XAttributeCapability;

public final class HFSchemaConfigManager {

  private static final String PREFIX = "PRINT_CONFIG_";
  private static final String CUSTOM_IMAGE_FILE = "IMAGE_PATH";
  private static final String NUP_ROWS = "NU_ROWS";
  private static final String NUP_COLS = "NU_COLS";
  private static final String NUP_PRINT_ORDER = "NU_PRINT_ORDER";

  private final XAttributeCapability schema;

  public HFSchemaConfigManager(XAttributeCapability schema) {
    this.schema = schema;
  }

  public HFConfiguration getCurrentConfiguration() {
    // Starts from the default configuration and replaces only the sections that have a stored
    // memento. Section s is read from key "PRINT_CONFIG_" + s.name().
    final HFConfiguration config = HFConfiguration.createDefault();
    for (HFSection s : HFSection.values()) {
      final String memento = schema.getXAttribute(PREFIX + s.name());
      if (memento != null) {
        config.setConfig(s, HFItem.fromMemento(memento));
      }
    }

    return config;
  }

  public void setCurrentConfiguration(HFConfiguration configuration, DFEnvironmentRW env) {
    for (HFSection s : HFSection.values()) {
      // Writes every section, including unchanged ones, so a stored configuration always covers
      // all sections.
      schema.putXAttribute(PREFIX + s.name(), HFItem.toMemento(configuration.getItems(s)), env);
    }
  }

  public String getCustomImageUserPreference() {
    final String img = schema.getXAttribute(PREFIX + CUSTOM_IMAGE_FILE);
    // Returns "" instead of null when no image path is stored.
    return img != null ? img : "";
  }

  public void setCustomImageUserPreference(String value, DFEnvironmentRW env) {
    schema.putXAttribute(PREFIX + CUSTOM_IMAGE_FILE, value, env);
  }

  public int getNUpColumnCount() {
    // A missing attribute makes parseInt throw NumberFormatException, as does a non-numeric one,
    // so either gives one column.
    try {
      return Integer.parseInt(schema.getXAttribute(PREFIX + NUP_COLS));
    } catch (NumberFormatException e) {
      return 1;
    }
  }

  public void setNUpColumnCount(int value, DFEnvironmentRW env) {
    schema.putXAttribute(PREFIX + NUP_COLS, String.valueOf(value), env);
  }

  public int getNUpRowCount() {
    try {
      // A missing or non-numeric value gives -1, not 1 as for the column count.
      return Integer.parseInt(schema.getXAttribute(PREFIX + NUP_ROWS));
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public void setNUpRowCount(int value, DFEnvironmentRW env) {
    schema.putXAttribute(PREFIX + NUP_ROWS, String.valueOf(value), env);
  }

  public String getNUpPrintOrder() {
    final String po = schema.getXAttribute(PREFIX + NUP_PRINT_ORDER);
    return po != null ? po : "Vertical";
  }

  public void setNUpPrintOrder(String value, DFEnvironmentRW env) {
    schema.putXAttribute(PREFIX + NUP_PRINT_ORDER, value, env);
  }

  /**
   * Only the print-order key is checked, so the schema counts as configured once setNUpPrintOrder
   * has run, whatever else is stored.
   */
  public boolean isConfigured() {
    return schema.getXAttribute(PREFIX + NUP_PRINT_ORDER) != null;
  }
}
