/*
 * Keeps the competitor table and an in-memory copy of it. Every insert, update and delete writes
 * SQL and then reloads all rows into a name-sorted list and an ID lookup. The row with ID 0 is a
 * placeholder that initTable creates on an empty table; it is sorted under the localized
 * "CompetitorMe" string and moved to the front whenever present. Each loaded instance lazily
 * renders and keeps its icon, pin bitmap, pin drawable and Maps descriptor. A reload replaces the
 * instances, so those caches start over. The static lookups read collections that initTable fills.
 */
package com.lanteza.meter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class Competitor
{

	private final int competitorId;
	private final int iconId;
	private final int share;
	private final String name;
	private final String initials;

	// runtime
	private static ArrayList competitors;
	/**
	 * Holds the same instances as the list, keyed by competitor ID. loadAll rebuilds both
	 * collections together and clearCache empties both together.
	 */
	private static SparseArray competitorsById;

	/**
	 * This is the 1-based position in the final list order, which loadAll assigns.
	 */
	private int rank;

	/**
	 * These are lazily built render caches: each getter fills its own field on first use and keeps
	 * it for this instance.
	 */
	private Drawable iconDrawable;
	private Bitmap iconBitmap;
	private com.google.android.gms.maps.model.BitmapDescriptor pinDescriptor;
	private Drawable pinDrawable;
	private Bitmap pinBitmap;

	static void reset()
	{
	}

	static void updateCompetitor(int competitorId, int iconId, String name, String initials, int share)
	{
		// The bind order must match the placeholders, so the ID goes last because it fills the
		// WHERE clause.
		SQLStatement update = new SQLStatement("UPDATE competitor SET competitorIconID=?, name=?, initials=?, share=? WHERE competitorID=?");
		update.bindInt(iconId);
		update.bindString(name);
		update.bindString(initials);
		update.bindInt(share);
		update.bindInt(competitorId);

		update.step();
		update.close();

		// The reload makes the list, the lookup, the sort order and the ranks reflect the change.
		loadAll();
	}

	static int insertCompetitor(int iconId, String name, String initials, int share)
	{
		SQLStatement insert = new SQLStatement("INSERT INTO competitor (competitorIconID, name, initials, share) VALUES (?, ?, ?, ?)");
		insert.bindInt(iconId);
		insert.bindString(name);
		insert.bindString(initials);
		insert.bindInt(share);

		insert.step();
		// The new ID is read right after the insert runs and before loadAll issues its own query.
		int competitorId = SQLStatement.lastInsertRowId();

		insert.close();

		loadAll();

		return competitorId;
	}

	static void initTable()
	{
		ApplicationLog.logDebug("Competitor init");

		SQLStatement findMe = new SQLStatement("SELECT COUNT(*) FROM competitor");
		findMe.step();
		int competitorCount = findMe.columnInt();
		findMe.close();

		if (competitorCount == 0)
		{
			// empty table; insert a placeholder row with competitorID = 0
			SQLStatement insertMe = new SQLStatement("INSERT INTO competitor (competitorID, competitorIconID, name, initials, share) VALUES (?, 0, '', '', ?)");
			// This fills competitorID with 0 and share with 1. With the empty initials,
			// getCategory then puts the placeholder in category 2.
			insertMe.bindInt(0);
			insertMe.bindInt(1);
			insertMe.step();
			insertMe.close();
		}

		loadAll();

		// reset runs only when the table was just seeded, and only after loadAll has filled the
		// caches.
		if (competitorCount == 0)
		{
			reset();
		}
	}

	static void clearCache()
	{
		// After this, findById and count throw a NullPointerException and getAll returns null
		// until a load runs again.
		competitors = null;
		competitorsById = null;
	}

	static Competitor findById(int competitorId)
	{
		return (Competitor) competitorsById.get(competitorId);
	}

	static ArrayList getAll()
	{
		return competitors;
	}

	static int count()
	{
		return competitors.size();
	}

	// find the icon ID that is currently used the least
	static int leastUsedIconId()
	{
		final int nBuiltinIcons = 5;

		// count the occurrences of each icon ID
		SparseArray iconIdMap = new SparseArray();
		// Icons 1 to 5 are seeded with zero, so an unused icon counts as 0 instead of being
		// missing.
		for (int iconId = 1; iconId < nBuiltinIcons + 1; ++iconId)
		{
			iconIdMap.put(iconId, 0);
		}

		// Competitors whose icon is outside 1 to 5, such as the placeholder's 0, are counted too
		// but never considered below.
		for (Competitor competitor : (ArrayList<Competitor>) getAll())
		{
			Integer count = (Integer) iconIdMap.get(competitor.iconId);
			int value = count != null ? count : 0;
			iconIdMap.put(competitor.iconId, value + 1);
		}

		// icon ID 0 is skipped
		int minCountIconId = nBuiltinIcons > 0 ? 1 : 0;
		int minCount = -1;

		for (int iconId = 1; iconId < nBuiltinIcons + 1; ++iconId)
		{
			int count = (Integer) iconIdMap.get(iconId);
			// The strict less-than keeps the lowest ID on a tie. For counts 1:2, 2:0, 3:0, 4:1 and
			// 5:1 the result is 2.
			if (count < minCount || minCount == -1)
			{
				minCountIconId = iconId;
				minCount = count;
			}
		}

		return minCountIconId;
	}

	static String initialsOf(String name)
	{
		String initials = "";

		// Splitting on runs of whitespace leaves an empty first token when the name starts with
		// whitespace, and that token is skipped. An empty name yields an empty string.
		String[] words = name.split("\\s+");
		for (String word : words)
		{
			if (!word.isEmpty())
			{
				initials = initials.concat(AppUtils.firstChars(word, 1));
			}
		}

		return initials;
	}

	private Bitmap getIconBitmap()
	{
		// The list icon is drawn from the stored initials, not from the full name.
		if (iconBitmap == null)
		{
			iconBitmap = renderIcon(initials, iconId);
		}

		return iconBitmap;
	}

	/**
	 * Draws the base drawable at 32 by 32 dp. For any icon except 0 it also draws the text in a
	 * content box 8 to 25 dp across and 7 to 17 dp down.
	 */
	private static Bitmap renderIcon(String name, int iconId)
	{
		// get base pin icon image
		Rect iconBounds = new Rect(0, 0, AppUtils.dp(32), AppUtils.dp(32));
		String iconKey = "icon_competitor" + iconId;

		// center content area of the icon image
		Rect contentBounds = new Rect(
			AppUtils.dp(8),
			AppUtils.dp(7),
			AppUtils.dp(8 + 17),
			AppUtils.dp(7 + 10));

		Drawable iconDrawable = AppUtils.getDrawable(iconKey);

		Bitmap bitmap;
		if (iconId != 0)
		{
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			AppUtils.textStyle(AppUtils.dp(3.33f), false).apply(paint);

			// center text left-right
			Rect textBounds = new Rect();
			// The measured bounds are relative to the text origin, so their left bearing is
			// subtracted when centring. The box top plus the text height becomes the baseline.
			paint.getTextBounds(name, 0, name.length(), textBounds);
			// Text wider than the 17 dp box widens the bitmap by the excess and shifts the box
			// right by half of it. For example, text 21 dp wide gives 4 dp extra, a 36 dp bitmap
			// and a 2 dp shift.
			int translation = Math.max(0, textBounds.width() - contentBounds.width());
			contentBounds.offset(translation / 2, 0);

			// center text top-bottom
			textBounds.offsetTo(
				contentBounds.centerX() - textBounds.width() / 2 - textBounds.left - 1,
				contentBounds.top + textBounds.height());

			bitmap = Bitmap.createBitmap(
				iconBounds.width() + translation,
				iconBounds.height(),
				Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);

			// draw base image
			iconDrawable.setBounds(0, 0, iconBounds.width() + translation, iconBounds.height());
			iconDrawable.draw(canvas);

			// draw name text
			canvas.drawText(
				name,
				textBounds.left,
				textBounds.top,
				paint);
		}
		else
		{
			// Icon 0 draws the drawable only and ignores the text.
			bitmap = Bitmap.createBitmap(
				iconBounds.width(),
				iconBounds.height(),
				Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);

			// draw "Me" icon
			iconDrawable.setBounds(0, 0, iconBounds.width(), iconBounds.height());
			iconDrawable.draw(canvas);
		}

		return bitmap;
	}

	static Drawable renderIconDrawable(String name, int iconId)
	{
		Bitmap bitmap = renderIcon(name, iconId);
		return bitmap != null ? AppUtils.toDrawable(bitmap) : null;
	}

	private static void loadAll()
	{
		competitors = new ArrayList();
		competitorsById = new SparseArray();

		SQLStatement load = new SQLStatement("SELECT competitorID, competitorIconID, name, initials, share FROM competitor");

		while (load.step())
		{
			// These reads follow the SELECT list's column order and must stay in step with it.
			int competitorId = load.columnInt();
			int iconId = load.columnInt();
			String name = load.columnString();
			String initials = load.columnString();
			int share = load.columnInt();
			Competitor competitor = new Competitor(competitorId, iconId, name, initials, share);
			competitors.add(competitor);
			competitorsById.put(competitorId, competitor);
		}
		load.close();

		// The comparator names ID 0 by the localized "CompetitorMe" string, so the sort places it
		// alphabetically. The next step moves it first anyway.
		Collections.sort(competitors, new CompetitorNameComparator());

		// move "Me" to the front
		Competitor me = findById(0);
		if (me != null)
		{
			competitors.remove(me);
			competitors.add(0, me);
		}

		// initialize rank
		int rank = 1;
		// Ranks follow the final order. With the placeholder, "Bea" and "Al", the ranks are
		// placeholder 1, Al 2, Bea 3.
		for (Object object : competitors)
		{
			Competitor competitor = (Competitor) object;
			competitor.rank = rank++;
		}
	}

	int getShare() { return share; }

	int getCompetitorId()
	{
		return competitorId;
	}
	int getIconId() { return iconId; }

	// 0: named, 1: initials only, 2: neither
	int getCategory()
	{
		// Share 0 prefers the name, share 1 considers only the initials, and any other share gives
		// 2. For example, share 1 with name "Ann" and initials "A" gives 1.
		int category = 2;

		if (share == 0)
		{
			if (name != null && !name.isEmpty())
			{
				category = 0;
			}
			else if (initials != null && !initials.isEmpty())
			{
				category = 1;
			}
			else
			{
				category = 2;
			}
		}
		else if (share == 1)
		{
			if (initials != null && !initials.isEmpty())
			{
				category = 1;
			}
			else
			{
				category = 2;
			}
		}

		return category;
	}

	Drawable getIconDrawable()
	{
		if (iconDrawable == null)
		{
			Bitmap bitmap = getIconBitmap();
			if (bitmap != null)
			{
				iconDrawable = AppUtils.toDrawable(bitmap);
			}
		}

		return iconDrawable;
	}

	String getInitials() { return initials; }

	String getName()
	{
		return name;
	}

	int getRank()
	{
		return rank;
	}

	String getDisplayName()
	{
		return getName();
	}

	/**
	 * The number a competitor without a name is shown by.
	 */
	int getNumber()
	{
		return getCompetitorId();
	}

	Bitmap getPinBitmap()
	{
		if (pinBitmap == null)
		{
			// Initials of up to two characters are drawn as they are. Longer ones are cut to
			// AppUtils.firstChars(initials, 1) plus a horizontal ellipsis, and null initials draw
			// no text.
			String overlay = initials != null ? initials : "";

			if (overlay.length() > 2)
			{
				overlay = AppUtils.firstChars(overlay, 1).concat("\u2026");
			}

			pinBitmap = renderIcon(overlay, iconId);
		}

		return pinBitmap;
	}

	com.google.android.gms.maps.model.BitmapDescriptor getPinDescriptor()
	{
		if (pinDescriptor == null)
		{
			Bitmap bitmap = getPinBitmap();
			if (bitmap != null)
			{
				// A failure is logged and leaves the descriptor null, so the next call tries
				// again.
				try
				{
					pinDescriptor = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap);
				}
				catch (RuntimeException e)
				{
					ApplicationLog.logFormatted("Competitor pinIconBitmapDescriptor", "exception, %s", e.toString());
				}
			}
		}

		return pinDescriptor;
	}

	Drawable getPinDrawable()
	{
		if (pinDrawable == null)
		{
			Bitmap bitmap = getPinBitmap();
			if (bitmap != null)
			{
				pinDrawable = AppUtils.toDrawable(bitmap);
			}
		}

		return pinDrawable;
	}

	private Competitor(int competitorId, int iconId, String name, String initials, int share)
	{
		this.competitorId = competitorId;
		this.iconId = iconId;
		this.name = name;
		this.initials = initials;
		this.share = share;
	}

	/**
	 * Inside one transaction, removes this competitor's non-imported runs through
	 * ActivityStore.removeRun and then its row; runs marked as imported are not removed here. The
	 * reload after the transaction drops this instance from the caches.
	 */
	void delete()
	{
		SQLStatement update;

		SQLStatement.beginTransaction();
		{
			// countRuns counts every run, imported or not, and here it only decides whether to
			// list the non-imported ones.
			int count = countRuns();
			if (count > 0)
			{
				// delete associated runs that were not imported
				SQLStatement listRuns = new SQLStatement("SELECT runID FROM run WHERE competitorID=? AND import=0");
				listRuns.bindInt(competitorId);
				while (listRuns.step())
				{
					int runId = listRuns.columnInt();
					ActivityStore.removeRun(runId, "removeCompetitor");
				}
				listRuns.close();
			}

			update = new SQLStatement("DELETE FROM competitor WHERE competitorID=?");
			update.bindInt(competitorId);
			update.step();
			update.close();
		}
		SQLStatement.endTransactionIfOutermost();

		loadAll();
	}

	int countRuns()
	{
		// This statement comes from the shared cache and is released with deactivate, unlike the
		// closed statements elsewhere here.
		SQLStatement countLive = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM run WHERE competitorID=?");
		countLive.bindInt(competitorId);
		countLive.step();
		int liveCount = countLive.columnInt();
		countLive.deactivate();

		return liveCount;
	}

	private static final class CompetitorNameComparator implements Comparator
	{
		/**
		 * The collator is static, so each new comparator replaces the collator that every instance
		 * uses.
		 */
		private static Collator collator;

		CompetitorNameComparator()
		{
			collator = AppUtils.createCollator();
		}

		public int compareNames(Competitor aRun, Competitor bRun)
		{
			String aName = (aRun.competitorId == 0) ? AppUtils.getString("CompetitorMe") : aRun.name;
			String bName = (bRun.competitorId == 0) ? AppUtils.getString("CompetitorMe") : bRun.name;
			return collator.compare(aName, bName);
		}

		public int compare(Object o1, Object o2)
		{
			return compareNames((Competitor) o1, (Competitor) o2);
		}
	}

}
