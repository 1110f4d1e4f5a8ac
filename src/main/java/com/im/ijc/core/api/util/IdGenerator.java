/*
 * Hands out small integer ids, counted separately for each category and starting at 1. Each
 * category maps to a pair: the last id issued and the ids already given to values. For example,
 * getId(a, x) gives 1, getId(a, y) gives 2, getId(a, x) gives 1 again, and getId(b, x) gives 1.
 */
package com.im.ijc.core.api.util;

import com.im.commons.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class that provides counter ids.
 */
public class IdGenerator<C, V> {

  /**
   * Maps each category to a pair of its last issued id and its value-to-id map.
   */
  private final Map<C, Pair<Integer, ? extends Map<V, Integer>>> ids = new HashMap<C, Pair<Integer, ? extends Map<V, Integer>>>();

  /**
   * Retrieves an ID based on category and value.
   */
  public int getId(C category, V value) {
    Pair<Integer, ? extends Map<V, Integer>> lastIdAndCatIds = ids.get(category);
    if (lastIdAndCatIds == null) {
      lastIdAndCatIds = Pair.of(0, new HashMap<V, Integer>());
    }

    int lastId = lastIdAndCatIds.first;
    Map<V, Integer> catIds = lastIdAndCatIds.second;
    Integer id = catIds.get(value);
    // A null value never reuses an id: each call with null takes the next number.
    if (id == null || value == null) {
      catIds.put(value, ++lastId);
      ids.put(category, Pair.of(lastId, catIds));
      return lastId;
    } else {
      return id.intValue();
    }
  }

}
