/*
 * Contract that launches an IntentSenderRequest by wrapping it in an Intent under a fixed action
 * and extra. It reports the result code and returned Intent as an ActivityResult.
 */
package app.contract;

import F5.g_2;
import F5.l_2;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

public final class StartIntentSenderForResult extends ActivityResultContract {
   public static final StartIntentSenderForResult.Companion Companion = new StartIntentSenderForResult.Companion((g_2)null);

   @Override
   public Intent createIntent(Context context, Object input) {
      return this.buildIntent(context, (IntentSenderRequest)input);
   }

   public Intent buildIntent(Context context, IntentSenderRequest input) {
      l_2.e(context, "context");
      l_2.e(input, "input");
      // The request travels as an extra, so whatever handles this action must read it back under
      // the same key.
      Intent intent = (new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")).putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input);
      l_2.d(intent, "Intent(ACTION_INTENT_SEN…NT_SENDER_REQUEST, input)");
      return intent;
   }

   @Override
   public ActivityResult parseResult(int resultCode, Intent intent) {
      // As with StartActivityForResult, every result code is passed through unchanged.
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
