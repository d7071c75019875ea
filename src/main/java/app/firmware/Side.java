/*
 * Two sides plus UNKNOWN; opposite swaps A_SIDE and B_SIDE and leaves UNKNOWN as UNKNOWN.
 */
package app.firmware;

public enum Side {
   A_SIDE,
   B_SIDE,
   UNKNOWN;

   public Side opposite() {
      Side result;
      switch(this) {
      case A_SIDE:
         result = B_SIDE;
         break;
      case B_SIDE:
         result = A_SIDE;
         break;
      case UNKNOWN:
         result = UNKNOWN;
         break;
      default:
         throw new AssertionError("Unexpected enum constant " + this);
      }

      return result;
   }
}
