/*
 * Contract whose input is a complete Intent that is launched unchanged and whose output is an
 * ActivityResult holding the raw result code and returned Intent. It keeps the base class's null
 * immediate result.
 */
package app.contract;

import F5.g_2;
import F5.l_2;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public final class StartActivityForResult extends ActivityResultContract {
   public static final StartActivityForResult.Companion Companion = new StartActivityForResult.Companion((g_2)null);

   @Override
   public Intent createIntent(Context context, Object input) {
      return this.passThrough(context, (Intent)input);
   }

   /**
    * The caller's own Intent object is returned and launched, not a copy.
    */
   public Intent passThrough(Context context, Intent input) {
      l_2.e(context, "context");
      l_2.e(input, "input");
      return input;
   }

   @Override
   public ActivityResult parseResult(int resultCode, Intent intent) {
      // No result code is filtered, so cancellations reach the caller too.
      return new ActivityResult(resultCode, intent);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(g_2 constructorMarker) {
         this();
      }
   }
}
