/*
 * Package-private abstract Runnable with no members. Subclasses must supply run.
 */
package app.crux.helpers;

abstract class RunnableHelperBase implements Runnable {

}
