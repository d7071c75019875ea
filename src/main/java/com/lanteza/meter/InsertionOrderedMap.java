/*
 * Hash map plus a list of values in the order they were last put; keys returns that live list,
 * which holds values rather than keys.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class InsertionOrderedMap {
   private final List order = new ArrayList();
   private final Map map = new HashMap();

   void put(Object key, Object value) {
      // Removing before adding moves a value that is put again to the end.
      this.order.remove(value);
      this.order.add(value);
      this.map.put(key, value);
   }

   List keys() {
      return this.order;
   }

   void clear() {
      this.order.clear();
      this.map.clear();
   }

   Object get(Object key) {
      return this.map.get(key);
   }

   void remove(Object key) {
      Object value = this.map.get(key);
      if (value != null) {
         this.order.remove(value);
         this.map.remove(key);
      }

   }
}
