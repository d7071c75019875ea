/*
 * Base for a launch-and-return contract: a subclass builds the Intent to launch from an input and
 * turns the returned result code and Intent into an output.
 */
package app.contract;

import F5.l_2;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract {
   public abstract Intent createIntent(Context context, Object input);

   /**
    * The default returns null, so there is no immediate answer and the Intent must be launched.
    */
   public SynchronousResult getSynchronousResult(Context context, Object input) {
      l_2.e(context, "context");
      return null;
   }

   public abstract Object parseResult(int resultCode, Intent intent);

   public static final class SynchronousResult {
      private final Object value;

      public SynchronousResult(final Object value) {
         this.value = value;
      }

      public final Object getValue() {
         return this.value;
      }
   }
}
