package app.collections;

/**
 * Thread-safe holder of a current value and a pending value;
 * committing the pending value makes it the current one.
 */
public class ValueSlot
{
	/**
	 * Every method locks the same monitor. After a commit or a set, pending is always null, so a
	 * second commit clears current.
	 */
	private Object				current;
	private Object				pending;
	
	public synchronized void 	commitPending() 	{ current = pending; pending = null; }
	public synchronized void 	setCurrent(Object o) { current = o; pending = null; }
	public synchronized Object 	getCurrent() 		{ return current; }
	public synchronized boolean hasCurrent() 		{ return current != null; }
	
}
