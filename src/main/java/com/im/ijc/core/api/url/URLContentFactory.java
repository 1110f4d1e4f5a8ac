/*
 * Abstract factory, found through the global Lookup, that builds URLContent from a URL string or
 * from URLProperties, and creates new URLProperties.
 */
package com.im.ijc.core.api.url;

import java.net.MalformedURLException;

import org.openide.util.Lookup;

public abstract class URLContentFactory {

  protected URLContentFactory() {
  }

  public abstract URLContent createURLContent(String baseURL) throws MalformedURLException;
  public abstract URLContent createURLContent(URLProperties urlProperties);
  public abstract URLProperties createProperties();

  /**
   * Returns the implementation registered in the default Lookup, or null when none is registered.
   */
  public static URLContentFactory getDefault() {
    return Lookup.getDefault().lookup(URLContentFactory.class);
  }
}
