/*
 * Declares an abstract Runnable base class that adds no members.
 */
package activity.download;

abstract class SerialCheckRunnable implements Runnable {}
