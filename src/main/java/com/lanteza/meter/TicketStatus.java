/*
 * Outcomes of applying a ticket or subscription. Exactly two count as success, and each outcome
 * has lowercase display text.
 */
package com.lanteza.meter;

enum TicketStatus {
   TicketAdded,
   TicketUpdated,
   TicketOlder,
   TicketDuplicate,
   TicketNotUpdatable,
   SubscriptionExpired,
   AlreadyHaveFeature,
   EliteNoPeriod,
   ProvisionTicketUnsupported;

   /**
    * Only TicketAdded and TicketUpdated return true. Duplicate, older, expired and every other
    * outcome are failures.
    */
   boolean isSuccess() {
      switch (this) {
         case TicketAdded:
         case TicketUpdated:
            return true;
         default:
            return false;
      }
   }

   @Override
   public String toString() {
      switch (this) {
         case TicketAdded:                return "ticket added";
         case TicketUpdated:              return "ticket updated";
         case TicketOlder:                return "ticket older";
         case TicketDuplicate:            return "ticket duplicate";
         case TicketNotUpdatable:         return "ticket not updatable";
         case SubscriptionExpired:        return "subscription expired";
         case AlreadyHaveFeature:         return "already have feature";
         case EliteNoPeriod:              return "elite no period";
         case ProvisionTicketUnsupported: return "provision ticket unsupported";
      }
      // Every one of the nine constants has a case above, so this text is reached only if a
      // constant is added without a matching case.
      return "unknown provision status";
   }
}
