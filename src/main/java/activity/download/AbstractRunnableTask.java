/*
 * Empty abstract base for package tasks run as a Runnable.
 */
package activity.download;

abstract class AbstractRunnableTask implements Runnable {

}
