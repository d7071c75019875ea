/*
 * dispatch takes a Task and returns a value of the same type T that the task's run method
 * produces.
 */
package app.util.tasks;

public interface Dispatcher {

	public abstract interface Task<T> {
		public abstract T run();
	}

	public abstract <T> T dispatch(Task<T> task0);

}
