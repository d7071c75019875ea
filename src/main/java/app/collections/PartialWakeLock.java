/*
 * Wraps one Android partial wake lock, created lazily on the first acquire and reused after that.
 * Every method synchronizes on the holder object, so state checks and changes happen atomically.
 * setHeld compares the wanted state with isHeld and calls acquire or release only when they
 * differ. Those nested calls re-enter the same monitor, which Java allows on the same thread.
 */
package app.collections;

import android.content.Context;
import android.os.PowerManager;

import app.log.LogHelper;

/**
 * Manage a thread-safe PARTIAL WAKE LOCK.
 */
public class PartialWakeLock
{
	private final String				tag;						
	private final String				logTag;						
	
	private final WakeLockHolder		holder = new WakeLockHolder();
	
	public PartialWakeLock(String tag)
	{
		this.tag = tag;
		this.logTag = "PowerPartialWakeLock-" + tag;
	}
	
	public void setHeld(Context context, boolean held) 
	{
		synchronized (holder)
		{
			if (isHeld() != held)
			{
				if (held)	
					acquire(context);
				else		
					release();
			}
			else
			{
				LogHelper.verbose3(logTag, "acquire", held, "nothing to do");
			}
		}
	}
	
	public boolean acquire(Context ctx) 
	{
		synchronized (holder)
		{
			if (holder.wakeLock == null)
			{
				PowerManager powerManager = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
				if (powerManager == null) 
				{
					LogHelper.error(logTag, "acquire no PowerManager");
					return false;
				}
				holder.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
				if (holder.wakeLock == null) 
				{
					LogHelper.error(logTag, "acquire newWakeLock FAILED");
					return false;
				}
			}
	
			// Checking isHeld first keeps acquire from being issued twice on the lock, so a single
			// release is enough to drop it.
			if (holder.wakeLock.isHeld())
			{
				LogHelper.verbose(logTag, "acquire already acquired");
				return true;
			}
			else
			{
				LogHelper.info(logTag, "acquire");
				holder.wakeLock.acquire();
				return true;
			}
		}
	}
	
	public boolean 	isHeld()
	{
		synchronized (holder)
		{
			return holder.wakeLock != null ? holder.wakeLock.isHeld() : false;
		}
	}
	
	public void release()
	{
		synchronized (holder)
		{
			// A release before any acquire only logs a warning, since there is no lock object to
			// release.
			if (holder.wakeLock != null) 
			{
				if (!holder.wakeLock.isHeld())
				{
					LogHelper.verbose(logTag, "release already released");
					return;
				}
				LogHelper.info(logTag, "release");
				holder.wakeLock.release();
				return;
			}
			else
			{
				LogHelper.warn(logTag, "release never acquired");
			}
		}
	}
	
	private static class WakeLockHolder
	{
		PowerManager.WakeLock wakeLock;
	}
}
