/*
 * Base class for actions named in a URL. Implementations are registered in the global Lookup and
 * found by code name. The customizer hooks default to none.
 */
package com.im.ijc.core.api.url;

import java.awt.Component;
import java.util.Collection;

import org.openide.util.Lookup;

public abstract class URLTask {
  public abstract String getCodeName();
  public abstract String getDisplayName();
  public abstract String getDescription();
  public abstract void perform(URLContent content);
  public abstract boolean isEnabled(URLContent content);

  /**
   * Scans every registered task in Lookup order and returns the first whose code name equals
   * codeName, or null if none does.
   */
  public static URLTask getAction(String codeName) {
    Collection<? extends URLTask> it = Lookup.getDefault().lookupAll(URLTask.class);
    for (URLTask t: it) {
      if (t.getCodeName().equals(codeName)) {
        return t;
      }
    }
    return null;
  }

  public Component getCustomizer(URLProperties props, URLStatus status) {
    return null;
  }

  public boolean hasCustomizer() {
    return false;
  }

  /**
   * Final, so lists and combo boxes that show a task by toString always show its display name.
   */
  public final String toString() {
    return this.getDisplayName();
  }
}
