/*
 * Callback handed a v_2 request together with the Outcome paired with it.
 */
package jobs;

import t0.v_2;

public interface OutcomeListener {

    void onOutcome(v_2 request, Outcome outcome);

}
