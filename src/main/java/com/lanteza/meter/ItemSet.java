/*
 * Wraps a HashSet of FieldKey values with factory methods for one or several keys; adding a key
 * twice keeps one entry, and contains relies on the keys' equals and hashCode.
 */
package com.lanteza.meter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class ItemSet
{
  private final Set items;

  ItemSet()
  {
    items = new HashSet();
  }

  static ItemSet of(FieldKey k1)
  {
    ItemSet set = new ItemSet();
    set.add(k1);
    return set;
  }

  static ItemSet ofAll(FieldKey... values)
  {
    ItemSet set = new ItemSet();
    for (FieldKey key : values)
    {
      set.add(key);
    }

    return set;
  }

  void add(FieldKey key)
  {
    items.add(key);
  }

  void addAll(FieldKey... values)
  {
    Collections.addAll(items, values);
  }

  boolean contains(FieldKey key)
  {
    return items.contains(key);
  }
}
