/*
 * Callback contract that receives an event string together with a mobile string.
 */
package app.callback;

public interface EventListener {
    void onEvent(String event, String mobile);
}
