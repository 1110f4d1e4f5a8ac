/*
 * Editable set of URL parameters, reached through StandardProperty or a raw name. It also holds
 * the base URL and the action task, and toExternalForm turns the whole set back into a string.
 */
package com.im.ijc.core.api.url;

import com.im.df.api.ddl.DFItem;

import java.util.Map;

import org.openide.nodes.Node;
import org.openide.util.Lookup;

public interface URLProperties {
  String getProperty(StandardProperty sp);
  String getProperty(String parName);
  void setProperty(StandardProperty sp, String value);
  void setProperty(String parName, String value);
  void setURLAction(URLTask action);
  void setBaseURL(String baseURL);
  String getBaseURL();
  boolean setDFItem(DFItem dfItem);
  Map<String, String> getProperties();
  String toExternalForm();
  Lookup getLookup();
  Node[] getSelectedNodes();
  boolean isShared();
}
