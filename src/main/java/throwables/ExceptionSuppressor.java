/*
 * Marks one throwable as suppressed by another by calling Throwable.addSuppressed through
 * reflection, and silently does nothing when the runtime's Throwable has no such method. The
 * method lookup runs once, in the nested holder's static initializer, the first time suppress
 * reads its field. Any failure, whether a null-argument check or the reflective call itself, is
 * rethrown without being declared. Subclasses also inherit a factory that returns a new
 * FallbackRandomSource on each call.
 */
package throwables;

import runtime.RuntimeChecks;

import java.lang.reflect.Method;

import collections.ArrayUtils;

import random.FallbackRandomSource;
import random.RandomSource;

public abstract class ExceptionSuppressor {
   public void suppress(Throwable cause, Throwable exception) {
      try {
         RuntimeChecks.checkParameterNotNull(cause, "cause");
         RuntimeChecks.checkParameterNotNull(exception, "exception");
         // Reading this field triggers the holder's one-time static lookup.
         Method addSuppressed = SuppressedMethods.addSuppressedMethod;
         if (addSuppressed != null) {
            addSuppressed.invoke(cause, exception);
         }
      } catch (Throwable thrown) {
         // An exception raised inside addSuppressed reaches here wrapped in
         // InvocationTargetException and is rethrown in that wrapped form. sneakyThrow always
         // throws, so this throw statement only satisfies the compiler.
         throw sneakyThrow(thrown);
      }
   }

   public RandomSource createStrategy() {
      return new FallbackRandomSource();
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Throwable's addSuppressed(Throwable) and getSuppressed(), or null where absent.
   private static final class SuppressedMethods {
      public static final SuppressedMethods instance = new SuppressedMethods();
      public static final Method addSuppressedMethod;
      public static final Method getSuppressedMethod;

      static {
         Method[] throwableMethods = Throwable.class.getMethods();
         RuntimeChecks.checkExpressionNotNull(throwableMethods, "throwableMethods");
         Method element = null;
         for (Method it : throwableMethods) {
            if (RuntimeChecks.areEqual(it.getName(), "addSuppressed")) {
               Class[] types = it.getParameterTypes();
               RuntimeChecks.checkExpressionNotNull(types, "it.parameterTypes");
               // Accepts only an overload whose single parameter is exactly Throwable.
               if (RuntimeChecks.areEqual(ArrayUtils.singleOrNull(types), Throwable.class)) {
                  element = it;
                  break;
               }
            }
         }

         addSuppressedMethod = element;
         Method result = null;
         // Takes the first method named getSuppressed without checking its parameters.
         for (Method it : throwableMethods) {
            if (RuntimeChecks.areEqual(it.getName(), "getSuppressed")) {
               result = it;
               break;
            }
         }

         getSuppressedMethod = result;
      }
   }
}
