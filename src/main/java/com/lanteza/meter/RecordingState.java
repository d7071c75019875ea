/*
 * Recording states keyed by integer code; fromCode reads a table filled once from all constants
 * and returns null for an unknown code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RecordingState {
   Ready(0),
   Running(1),
   Stopped(2),
   Review(3),
   None(-1);

   private static final SparseArray codeToState = new SparseArray();
   private final int code;

   static {
      for (RecordingState state : EnumSet.allOf(RecordingState.class)) {
         // A code already present keeps its first state in declaration order.
         if (codeToState.get(state.getCode()) == null) {
            codeToState.put(state.getCode(), state);
         }
      }

   }

   private RecordingState(int code) {
      this.code = code;
   }

   static RecordingState fromCode(int code) {
      return (RecordingState)codeToState.get(code);
   }

   int getCode() {
      return this.code;
   }
}
