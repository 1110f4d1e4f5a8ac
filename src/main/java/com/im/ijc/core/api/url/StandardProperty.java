/*
 * Enumerates the standard URL parameters; each constant holds the lowercase key string that
 * getName returns.
 */
package com.im.ijc.core.api.url;

/**
 * getName returns the key in lowercase with underscores, for example "data_tree" for DATA_TREE.
 */
public enum StandardProperty {
  ACTION("action"),
  VIEW("view"),
  PROJECT("project"),
  SCHEMA("schema"),
  DATA_TREE("data_tree"),
  PERMANENT_QUERY("permanent_query"),
  PERMANENT_LIST("permanent_list"),
  SELECTED_ROW("selected_row");

  private String name;

  StandardProperty(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
