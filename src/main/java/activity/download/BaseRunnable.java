/*
 * Empty abstract Runnable base, visible only inside this package and declaring no members of its
 * own.
 */
package activity.download;

abstract class BaseRunnable implements Runnable {
}
