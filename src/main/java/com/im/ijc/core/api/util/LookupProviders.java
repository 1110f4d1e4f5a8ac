package com.im.ijc.core.api.util;

import org.openide.util.Lookup;

/**
 * This is a class that contains utility methods for <code>Lookup.Provider</code>
 * objects.
 */
public final class LookupProviders {

  private LookupProviders() {
  }

  /**
   * The method searches the <code>obj</code> for the requested type.<br>
   * <br>
   * If the <code>obj</code> is a <code>Lookup.Provider</code> itself then it
   * performs a lookup in its <code>Lookup</code> and returns the first
   * instance if found.<br>
   * <br>
   * If the <code>obj</code> is directly <i>assignable</i> from the requested
   * <code>clazz</code>, then it returns a casted <code>obj</code>, else{@code null}
   * is returned.
   * @param <T> the type of the requested object.
   * @param obj the object that might be a <code>Lookup.Provider</code> for the requested type.
   * @param clazz the type of the object that needs to be searched
   * @return the requested object if either of the upper 2 cases is true,
   * {@code null} if the requested object could not be found.
   * @throws NullPointerException if obj is null, or if clazz is null
   */
  public static <T> T lookup(Object obj, Class<T> clazz) {
    // A Lookup.Provider is answered only from its lookup, even when that yields null and obj
    // itself would match clazz.
    if (obj instanceof Lookup.Provider) {
      return ((Lookup.Provider) obj).getLookup().lookup(clazz);
    }
    if (clazz.isAssignableFrom(obj.getClass())) {
      return clazz.cast(obj);
    } else {
      return null;
    }
  }
}
