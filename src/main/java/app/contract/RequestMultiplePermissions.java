/*
 * Contract for asking for several permissions at once, with a String array as input.
 * getSynchronousResult answers without launching when the array is empty or every permission is
 * already granted. Otherwise the Intent from the companion is launched. parseResult then maps each
 * returned permission to whether its grant result equals 0, PackageManager.PERMISSION_GRANTED.
 */
package app.contract;

import F5.l_2;

import J5.g_2;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.a_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import r5.j_2;
import r5.n_2;

import s5.G_2;
import s5.h_2;

public final class RequestMultiplePermissions extends ActivityResultContract {
   public static final RequestMultiplePermissions.Companion Companion = new RequestMultiplePermissions.Companion((F5.g_2)null);

   @Override
   public Intent createIntent(Context context, Object input) {
      // The untyped input must be a String array; anything else throws ClassCastException here.
      return this.buildIntent(context, (String[])input);
   }

   @Override
   public SynchronousResult getSynchronousResult(Context context, Object input) {
      return this.checkPermissions(context, (String[])input);
   }

   public Intent buildIntent(Context context, String[] input) {
      l_2.e(context, "context");
      l_2.e(input, "input");
      return Companion.createIntent(input);
   }

   public SynchronousResult checkPermissions(Context context, String[] input) {
      l_2.e(context, "context");
      l_2.e(input, "input");
      // An empty request needs no prompt, so it is answered at once.
      if(input.length == 0) {
         return new SynchronousResult(G_2.g());
      }

      // an immediate result is only available when every permission is already granted
      for(String permission : input) {
         if(a_2.a(context, permission) != 0) {
            return null;
         }
      }

      int capacity = g_2.a(G_2.d(input.length), 16);
      // This is reached only when every permission passed the check above, so each one maps to
      // TRUE, and the LinkedHashMap keeps them in input order.
      Map grantedPermissions = new LinkedHashMap(capacity);
      for(String permission : input) {
         j_2 entry = n_2.a(permission, Boolean.TRUE);
         grantedPermissions.put(entry.c(), entry.d());
      }

      return new SynchronousResult(grantedPermissions);
   }

   @Override
   public Map parseResult(int resultCode, Intent intent) {
      // -1 is Activity.RESULT_OK. A cancelled or failed request, or one with no data Intent,
      // yields the same fallback map as missing extras.
      if(resultCode != -1) {
         return G_2.g();
      } else if(intent == null) {
         return G_2.g();
      } else {
         String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
         int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
         if(grantResults != null && permissions != null) {
            Collection grantStates = new ArrayList(grantResults.length);

            // Grant results become booleans in order; e.g. results {0, -1} give {true, false}. The
            // map is then built from the permissions array and these states.
            for(int grantResult : grantResults) {
               grantStates.add(Boolean.valueOf(grantResult == 0));
            }

            return G_2.n((Iterable)s5.n_2.I((Iterable)h_2.m(permissions), grantStates));
         } else {
            return G_2.g();
         }
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public final Intent createIntent(String[] input) {
         l_2.e(input, "input");
         // parseResult reads the permissions back from this same extra key.
         Intent intent = (new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")).putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
         l_2.d(intent, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
         return intent;
      }

      public Companion(F5.g_2 constructorMarker) {
         this();
      }
   }
}
