/*
 * Keeps an ordered list of display pages and a page-id counter inside one lock object, and
 * converts that state to and from JSON and a binary packet form. The static builders make default
 * configurations for a device type. Each default page takes its id from the counter, gets a fixed
 * list of field definitions, and then has that list passed to trimDefns with the page type's field
 * limit. Instance methods add, remove, find and filter pages while holding the lock. copy works by
 * encoding and then decoding. The String form of fromJson also appends a planned-workout page if
 * the configuration has none.
 */
package com.ralrevio.crux.display;

import java.util.ArrayList;

import app.codec.PacketEncoder;
import app.log.LogHelper;
import app.log.TagLogger;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CruxDisplayCfg {
    private final static TagLogger cfgLogger = new TagLogger("CruxDisplayCfg");

    /**
     * The list order is the order that encode, toJson and the index-based getters expose.
     * nextPageId is the counter that nextPageId() returns and then advances.
     */
    private static class MustLock { // MUST be synchronized before accessing
        final ArrayList<CruxDisplayPage> pages = new ArrayList<>();
        /**
         * The counter starts at 0, so a fresh configuration gives id 0 to its first generated
         * page, id 1 to the next, and so on.
         */
        int nextPageId = 0;
    }

    /**
     * Every synchronized block locks this one object. Nested locking, such as addPage calling
     * exists, works because Java monitors are reentrant.
     */
    private final MustLock pageLock = new MustLock();

    /**
     * Each array entry goes through addPage, so an entry whose id is already present is logged and
     * dropped. A null entry is logged and skipped.
     */
    public static CruxDisplayCfg fromJson(JSONObject json) throws JSONException {
        CruxDisplayCfg cfg = new CruxDisplayCfg();

        // The stored counter is set directly rather than through nextPageId(), so the saved value
        // is kept as it was. It is not checked against the ids of the loaded pages.
        cfg.pageLock.nextPageId = json.getInt("nextPageId");

        JSONArray pages = json.getJSONArray("pages");

        if (pages != null) {
            for (int i = 0, iMax = pages.length(); i < iMax; ++i) {
                JSONObject page = pages.getJSONObject(i);
                if (page != null) {
                    cfg.addPage(CruxDisplayPage.fromJson(page));
                } else {
                    cfgLogger.error("fromJson no page at", i);
                }
            }
        }

        // An empty result counts as invalid input, whether the array was empty or every entry was
        // skipped or rejected as a duplicate. decode makes no such check.
        if (cfg.getPageCount() == 0) {
            throw new JSONException("CruxDisplayCfg.fromJson no pages");
        }

        return cfg;
    }

    /**
     * Reads a format marker checked against 0, then the counter with readShort, then an
     * unsigned-byte page count, then that many pages.
     */
    public static CruxDisplayCfg decode(Decoder decoder) {
        decoder.readExpectedFormat(0);

        CruxDisplayCfg cfg = new CruxDisplayCfg();
        cfg.pageLock.nextPageId = decoder.readShort();

        // Because the count is an unsigned byte, at most 255 pages are read. Pages that decode to
        // null, or that addPage rejects, are left out, so the result can hold fewer pages than
        // pageCount.
        int pageCount = decoder.readUnsignedByte();
        for (int i = 0; i < pageCount; ++i) {
            CruxDisplayPage page = CruxDisplayPage.decode(decoder);
            if (page != null) {
                cfg.addPage(page);
            } else {
                cfgLogger.error("decode CruxDisplayPage decode FAILED", i);
            }
        }

        return cfg;
    }

    /**
     * Any exception thrown while decoding is logged and printed, and null is returned in place of
     * a configuration, so callers must check for null.
     */
    public static CruxDisplayCfg decodeSafe(Decoder decoder) {
        try {
            return CruxDisplayCfg.decode(decoder);
        } catch (Exception e) {
            cfgLogger.error("decodeSafe Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // The STATIC METHODS
    //////////////////////////////////////////////////////////////////////////////////

    public static CruxDisplayCfg getDefaultForBoltAppType(int boltAppType) {
        // Maps the app type to a boltType: 0 gives 0, 1 gives 1, 2 gives 4 and 3 gives 5. With all
        // three flags false, no multisport, segment or pedal-monitor pages are built. Unknown
        // values assert and fall back to boltType 0.
        switch (boltAppType) {
            case 0:
                return getDefault(false, false, false, 0);
            case 1:
                return getDefault(false, false, false, 1);
            case 2:
                return getDefault(false, false, false, 4);
            case 3:
                return getDefault(false, false, false, 5);
            default:
                LogHelper.assertFailed(boltAppType);
                return getDefault(false, false, false, 0);
        }
    }

    /**
     * For boltType 0, 1, 4 or 5 the page order is lap, workout, optional multisport, climb, map,
     * kickr, planned workout, optional segment, optional pedal monitor. Each nextPageId() call
     * runs before its addPage, so ids follow that order. With every flag false the ids are 0 to 5
     * and the counter ends at 6.
     */
    public static CruxDisplayCfg getDefault(boolean wantSegment, boolean wantPedalMonitor, boolean wantMultisport, int boltType) {
        switch (boltType) {
            case 0:
            case 1:
            case 4:
            case 5:
                CruxDisplayCfg cfg = new CruxDisplayCfg();
                cfg.addPage(createDefaultLapPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultWorkoutPage(cfg.nextPageId(), boltType));
                if (wantMultisport) {
                    cfg.addPage(createDefaultMultisportPage(cfg.nextPageId(), boltType));
                }
                cfg.addPage(createDefaultClimbPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultMapPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultKickrPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultPlannedWorkoutPage(cfg.nextPageId(), boltType));
                if (wantSegment) {
                    cfg.addPage(createDefaultSegmentPage(cfg.nextPageId(), boltType));
                }
                if (wantPedalMonitor) {
                    cfg.addPage(createDefaultPedalMonitorPage(cfg.nextPageId(), boltType));
                }
                return cfg;

            // Types 2 and 3 are logged as unexpected and get only lap and workout pages, with ids
            // 0 and 1. Any other type asserts and returns a configuration with no pages.
            case 2:
            case 3:
                cfgLogger.warn("getDefault unexpected boltType=" + CruxBoltType.toString(boltType));
                cfg = new CruxDisplayCfg();
                cfg.addPage(createDefaultLapPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultWorkoutPage(cfg.nextPageId(), boltType));
                return cfg;

            default:
                LogHelper.assertFailed(boltType);
                return new CruxDisplayCfg();
        }
    }

    /**
     * The page type depends on the device family, and unknown boltTypes assert and use the BOLTAPP
     * variant. Eleven definitions are added in a fixed order before trimDefns receives the limit.
     */
    private static CruxDisplayPage createDefaultLapPage(int nextPageId, int boltType) {
        CruxDisplayPageType pageType;
        switch (boltType) {
            case 0:
            case 1:
            case 4:
            case 5:
                pageType = CruxDisplayPageType.BOLTAPP_LAP;
                break;
            case 2:
                pageType = CruxDisplayPageType.MINI_LAP;
                break;
            case 3:
                pageType = CruxDisplayPageType.RNNR_LAP;
                break;
            default:
                LogHelper.assertFailed(boltType);
                pageType = CruxDisplayPageType.BOLTAPP_LAP;
                break;
        }

        CruxDisplayPage page = new CruxDisplayPage(pageType, nextPageId, 5);
        page.addDefn(CruxDefnType.SPEED_CMP_LAP_AVG);
        page.addDefn(CruxDefnType.DISTANCE_LAP);
        page.addDefn(CruxDefnType.LAP_NUMBER);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_LAP);
        page.addDefn(CruxDefnType.SPEED_LAP_AVG);
        page.addDefn(CruxDefnType.SPEED_LAST_LAP_AVG);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_LAST);
        page.addDefn(CruxDefnType.SPEED_BEST_AVG);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_BEST);
        page.addDefn(CruxDefnType.ASCENT_LAP);
        page.addDefn(CruxDefnType.DESCENT_LAP);

        // The limit comes from both the chosen page type and the boltType, so the same builder can
        // leave a different number of fields on each device.
        page.trimDefns(page.getPageType().getMaxFields(boltType));
        return page;
    }

    /**
     * Same pattern as the lap builder: the page type is chosen per device family, eleven
     * workout-wide definitions are added, and the list is then passed to trimDefns with the limit.
     */
    private static CruxDisplayPage createDefaultWorkoutPage(int nextPageId, int boltType) {
        CruxDisplayPageType pageType;
        switch (boltType) {
            case 0:
            case 1:
            case 4:
            case 5:
                pageType = CruxDisplayPageType.BOLTAPP_WORKOUT;
                break;
            case 2:
                pageType = CruxDisplayPageType.MINI_WORKOUT;
                break;
            case 3:
                pageType = CruxDisplayPageType.RNNR_WORKOUT;
                break;
            default:
                LogHelper.assertFailed(boltType);
                pageType = CruxDisplayPageType.BOLTAPP_WORKOUT;
                break;
        }

        CruxDisplayPage page = new CruxDisplayPage(pageType, nextPageId, 5);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);
        page.addDefn(CruxDefnType.DISTANCE);
        page.addDefn(CruxDefnType.TIME);
        page.addDefn(CruxDefnType.DURATION_ACTIVE);
        page.addDefn(CruxDefnType.SPEED_AVG);
        page.addDefn(CruxDefnType.SPEED_MAX);
        page.addDefn(CruxDefnType.ASCENT);
        page.addDefn(CruxDefnType.GRADE);
        page.addDefn(CruxDefnType.ELEVATION);
        page.addDefn(CruxDefnType.TEMPERATURE);
        page.addDefn(CruxDefnType.DESCENT);

        page.trimDefns(page.getPageType().getMaxFields(boltType));
        return page;
    }

    /**
     * Unlike the lap and workout builders, boltType 2 has no case here. It takes the asserting
     * default branch and ends up with BOLTAPP_CLIMB.
     */
    private static CruxDisplayPage createDefaultClimbPage(int nextPageId, int boltType) {
        CruxDisplayPageType pageType;
        switch (boltType) {
            case 0:
            case 1:
                pageType = CruxDisplayPageType.BOLTAPP_CLIMB;
                break;
            case 3:
                pageType = CruxDisplayPageType.RNNR_CLIMB;
                break;
            case 4:
            case 5:
                pageType = CruxDisplayPageType.BOLTAPP_CLIMB;
                break;
            default:
                LogHelper.assertFailed(boltType);
                pageType = CruxDisplayPageType.BOLTAPP_CLIMB;
                break;
        }

        CruxDisplayPage page = new CruxDisplayPage(pageType, nextPageId, 4);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);
        page.addDefn(CruxDefnType.GRADE);
        page.addDefn(CruxDefnType.ASCENT);
        page.addDefn(CruxDefnType.DESCENT);
        page.addDefn(CruxDefnType.VERT_SPEED);
        page.addDefn(CruxDefnType.ELEVATION);
        page.addDefn(CruxDefnType.TEMPERATURE);

        page.trimDefns(page.getPageType().getMaxFields(boltType));
        return page;
    }

    /**
     * The page type is fixed whatever the boltType is. Here and in the map, kickr, pedal-monitor,
     * multisport and planned-workout builders, the boltType only changes the limit passed to
     * trimDefns.
     */
    private static CruxDisplayPage createDefaultSegmentPage(int nextPageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_SEGMENT, nextPageId, 4);
        page.addDefn(CruxDefnType.SEGMENT_DURATION_ACTIVE);
        page.addDefn(CruxDefnType.SEGMENT_AHEAD_BEHIND_TIME);
        page.addDefn(CruxDefnType.SEGMENT_DURATION_TARGET);
        page.addDefn(CruxDefnType.SEGMENT_DISTANCE_REMAINING);
        page.addDefn(CruxDefnType.SEGMENT_DURATION_ESTIMATED);
        page.addDefn(CruxDefnType.GRADE);
        page.addDefn(CruxDefnType.SPEED);

        page.trimDefns(page.getPageType().getMaxFields(boltType));
        return page;
    }

    /**
     * Only two definitions are added, so trimDefns can remove fields only if the limit for this
     * type is below two.
     */
    private static CruxDisplayPage createDefaultMapPage(int nextPageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_MAP, nextPageId, 1);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);
        page.addDefn(CruxDefnType.ROUTE_DISTANCE_NEXT_COURSE_POINT);

        page.trimDefns(page.getPageType().getMaxFields(boltType));
        return page;
    }

    private static CruxDisplayPage createDefaultKickrPage(int nextPageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_KICKR, nextPageId, 1);
        page.addDefn(CruxDefnType.POWER_03S);
        page.addDefn(CruxDefnType.DURATION_ACTIVE);
        page.addDefn(CruxDefnType.CADENCE);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);

        page.trimDefns(page.getPageType().getMaxFields(boltType));
        return page;
    }

    private static CruxDisplayPage createDefaultPedalMonitorPage(int nextPageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_PEDAL_MONITOR, nextPageId, 4);
        page.addDefn(CruxDefnType.POWER_CMP_AVG);
        page.addDefn(CruxDefnType.PIONEER_PM_EFFICIENCY);
        page.addDefn(CruxDefnType.POWER_BIKE_LR_BALANCE);
        page.addDefn(CruxDefnType.CADENCE);
        page.addDefn(CruxDefnType.DISTANCE);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);

        page.trimDefns(page.getPageType().getMaxFields(boltType));
        return page;
    }

    private static CruxDisplayPage createDefaultMultisportPage(int nextPageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_MULTISPORT, nextPageId, 4);
        page.addDefn(CruxDefnType.DURATION_TOTAL_WORKOUT);
        page.addDefn(CruxDefnType.DURATION_TOTAL);
        page.addDefn(CruxDefnType.DISTANCE);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_LATEST_TRANSITION);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_LAST_LEG);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);
        page.addDefn(CruxDefnType.GRADE);
        page.addDefn(CruxDefnType.HEARTRATE);
        page.addDefn(CruxDefnType.CALORIES_WORKOUT);
        page.addDefn(CruxDefnType.BATTERY_WATCH);
        page.addDefn(CruxDefnType.BATTERY_LOCAL);

        page.trimDefns(page.getPageType().getMaxFields(boltType));
        return page;
    }

    private static CruxDisplayPage createDefaultPlannedWorkoutPage(int nextPageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_PLANNED_WORKOUT, nextPageId, 4);
        page.addDefn(CruxDefnType.PLAN_TARGET_POWER);
        page.addDefn(CruxDefnType.POWER_03S);
        page.addDefn(CruxDefnType.PLAN_INTERVAL_REMAINING);
        page.addDefn(CruxDefnType.PLAN_INTERVAL_COUNT);
        page.addDefn(CruxDefnType.PLAN_WORKOUT_REMAINING);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);

        page.trimDefns(page.getPageType().getMaxFields(boltType));
        return page;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // The METHODS
    //////////////////////////////////////////////////////////////////////////////////

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray pages = new JSONArray();

        synchronized (pageLock) {
            json.put("nextPageId", pageLock.nextPageId);
            for (CruxDisplayPage page : pageLock.pages) {
                pages.put(page.toJson());
            }
        }

        json.put("pages", pages);
        return json;
    }

    /**
     * Uses a new encoder on each call, so the returned bytes hold exactly one configuration.
     */
    public byte[] encode() {
        PacketEncoder encoder = new PacketEncoder();
        encode(encoder);
        return encoder.toByteArray();
    }

    /**
     * Writes the format marker 0, the counter as int32, the page count as uint8, and then each
     * page in list order. The lock covers the count and the pages so they agree.
     */
    public void encode(PacketEncoder encoder) {
        encoder.writeByte(0);

        synchronized (pageLock) {
            encoder.writeInt32(pageLock.nextPageId);
            encoder.writeUint8(pageLock.pages.size());
            for (CruxDisplayPage page : pageLock.pages) {
                page.encode(encoder);
            }
        }
    }

    /**
     * An id that matches an existing page is logged and the call returns false. The counter is not
     * advanced here, so adding a page whose id is at or above it can later cause a generated page
     * with that same id to be rejected.
     */
    public boolean addPage(CruxDisplayPage page) {
        synchronized (pageLock) {
            if (exists(page.getId())) {
                cfgLogger.error("addPage page ID exists", page);
                return false;
            }

            pageLock.pages.add(page);
            return true;
        }
    }

    /**
     * The duplicate-id check runs before the insert. An index outside 0 to size makes
     * ArrayList.add throw IndexOutOfBoundsException.
     */
    public boolean addPage(int index, CruxDisplayPage page) {
        synchronized (pageLock) {
            if (exists(page.getId())) {
                cfgLogger.error("addPage page ID exists", page);
                return false;
            }

            pageLock.pages.add(index, page);
            return true;
        }
    }

    /**
     * Returns the removed page and throws IndexOutOfBoundsException for a bad index. The counter
     * is never rewound, so ids of removed pages are not handed out again.
     */
    public CruxDisplayPage removePage(int index) {
        synchronized (pageLock) {
            return pageLock.pages.remove(index);
        }
    }

    /**
     * Matches with the page's equals and removes only the first match. Returns false when nothing
     * matched.
     */
    public boolean removePage(CruxDisplayPage page) {
        synchronized (pageLock) {
            return pageLock.pages.remove(page);
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the index is outside the current list.
     */
    public CruxDisplayPage getPage(int index) {
        synchronized (pageLock) {
            return pageLock.pages.get(index);
        }
    }

    public int getPageCount() {
        synchronized (pageLock) {
            return pageLock.pages.size();
        }
    }

    /**
     * Returns a new list, so callers can iterate it without holding the lock. The page objects
     * inside are shared, so changes made to them still change this configuration.
     */
    public ArrayList getPages() {
        synchronized (pageLock) {
            return new ArrayList(pageLock.pages);
        }
    }

    /**
     * @return the enabled pages, leaving out each page type whose include flag is false
     */
    public ArrayList getPages(boolean includeKickr, boolean includeLap, boolean includeClimb, boolean includeMap,
                              boolean includeSegment, boolean includePlannedWorkout, boolean includePedalMonitor,
                              boolean includeMultisport) {
        // Because && binds tighter than ||, each line tests one category against its flag. A page
        // is dropped if it is disabled or if it belongs to any category whose flag is false. An
        // enabled page that belongs to none of the categories is always kept.
        synchronized (pageLock) {
            AbstractCollection<CruxDisplayPage> filtered = new ArrayList<>();
            for (CruxDisplayPage page : pageLock.pages) {
                CruxDisplayPageType pageType = page.getPageType();
                if (pageType.isKickr() && !includeKickr
                        || pageType.isLap() && !includeLap
                        || pageType.isClimb() && !includeClimb
                        || pageType.isSegment() && !includeSegment
                        || pageType.isMap() && !includeMap
                        || pageType.isPlannedWorkout() && !includePlannedWorkout
                        || pageType.isElemntPedalMonitor() && !includePedalMonitor
                        || pageType.isMutltisport() && !includeMultisport
                        || !page.isEnabled()) {
                    continue;
                }
                filtered.add(page);
            }
            // Copying into a new ArrayList keeps the list order and hands back a list that is
            // separate from the internal one.
            return new ArrayList(filtered);
        }
    }

    /**
     * Scans in list order and returns the first page with a matching id, or null when none
     * matches.
     */
    public CruxDisplayPage getPageWithId(int id) {
        synchronized (pageLock) {
            for (CruxDisplayPage page : pageLock.pages) {
                if (page.getId() == id) {
                    return page;
                }
            }
            return null;
        }
    }

    /**
     * Each type is looked up with its own call to getPage, so the lock is taken once per type, not
     * over the whole loop. Types with no page are logged and skipped. The HashSet holds a page
     * once even if its type is passed twice, and it keeps no order.
     */
    public Collection<CruxDisplayPage> getDisplayPagesWithType(CruxDisplayPageType... cruxDisplayPageTypes) {
        Set<CruxDisplayPage> returnList = new HashSet<>();
        for (CruxDisplayPageType cruxDisplayPageType : cruxDisplayPageTypes) {
            CruxDisplayPage page = getPage(cruxDisplayPageType);
            if (page != null) {
                returnList.add(page);
            } else {
                cfgLogger.error("getDisplayPages page", cruxDisplayPageType, "null");
            }
        }
        return returnList;
    }

    /**
     * Compares types by identity and returns the first page of that type in list order, or null
     * when there is none.
     */
    public CruxDisplayPage getPage(CruxDisplayPageType cruxDisplayPageType) {
        synchronized (pageLock) {
            for (CruxDisplayPage page : pageLock.pages) {
                if (page.getPageType() == cruxDisplayPageType) {
                    return page;
                }
            }
            return null;
        }
    }

    /**
     * Returns true only when the list actually changed. Including a type that is already present
     * does nothing. Excluding a type that is absent also does nothing.
     */
    public boolean setPageIncluded(CruxDisplayPageType cruxDisplayPageType, CruxDisplayPageType afterType, boolean include, int boltType) {
        boolean pageCfgChanged = false;
        synchronized (pageLock) {
            if (include) {
                if (indexOf(cruxDisplayPageType) == -1) {
                    // The default page's id is taken from the counter only when a page is really
                    // added. The list is changed directly rather than through addPage, so no
                    // duplicate-id check is made.
                    CruxDisplayPage page = getDefault(cruxDisplayPageType, nextPageId(), boltType);
                    cfgLogger.info("setPageIncluded adding page", page);
                    if (afterType != null) {
                        // The new page goes right after the first page of afterType. For example,
                        // with pages [lap, workout, climb] and afterType workout, the index is 1
                        // and the page is inserted at 2. If afterType is null or not found, the
                        // page goes at the end.
                        int index = indexOf(afterType);
                        if (index != -1) {
                            this.pageLock.pages.add(index + 1, page);
                        } else {
                            this.pageLock.pages.add(page);
                        }
                    } else {
                        this.pageLock.pages.add(page);
                    }
                    pageCfgChanged = true;
                }
            } else {
                // The iterator's remove lets pages be removed during the traversal without a
                // ConcurrentModificationException. Every page of the type is removed, not only the
                // first.
                Iterator<CruxDisplayPage> iterator = this.pageLock.pages.iterator();
                while (iterator.hasNext()) {
                    CruxDisplayPage page = iterator.next();
                    if (page.getPageType() == cruxDisplayPageType) {
                        cfgLogger.info("setPageIncluded removing page", page);
                        iterator.remove();
                        pageCfgChanged = true;
                    }
                }
            }
        }

        return pageCfgChanged;
    }

    /**
     * @return the index of the page with the specified CruxDisplayPageType, or -1 if there is none
     */
    public int indexOf(CruxDisplayPageType cruxDisplayPageType) {
        synchronized (pageLock) {
            // The lock is held for the whole loop, so the list cannot change and the cached size
            // stays correct.
            final int size = this.pageLock.pages.size();
            for (int i = 0; i < size; ++i) {
                CruxDisplayPage page = this.pageLock.pages.get(i);
                if (page.getPageType() == cruxDisplayPageType) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * The post-increment returns the current value and then advances the counter. For example, a
     * counter of 6 returns 6 and is left at 7.
     */
    public int nextPageId() {
        synchronized (pageLock) {
            return this.pageLock.nextPageId++;
        }
    }

    /**
     * Encoding and then decoding gives new page objects that share nothing with this
     * configuration. On any exception this asserts and returns null, so callers must check for
     * null.
     */
    public CruxDisplayCfg copy() {
        byte[] bytes = this.encode();
        Decoder decoder = new Decoder(bytes);
        try {
            return CruxDisplayCfg.decode(decoder);
        } catch (Exception e) {
            LogHelper.assertFailed("CruxDisplayCfg copy failed");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike setPageIncluded, this does not check whether a page of this type already exists. The
     * result of addPage is ignored, so the returned page is not in the list if addPage rejected
     * its id.
     */
    public CruxDisplayPage addDefaultPage(CruxDisplayPageType pageType, int boltType) {
        CruxDisplayPage page = getDefault(pageType, nextPageId(), boltType);
        cfgLogger.info("addDefaultPage", pageType, page);
        addPage(page);
        return page;
    }

    /**
     * Writes a debug dump of the page count and, for each page, its title, id, type, definition
     * count, enabled flag and every definition. Empty or whitespace-only titles are shown as
     * <NoTitle>.
     */
    public void log(String tag, TagLogger logger) {
        logger.debug("==========", tag, "==========");
        int pageCount = getPageCount();
        logger.debug("Page Count:", pageCount);
        for (int i = 0; i < pageCount; ++i) {
            CruxDisplayPage page = getPage(i);
            String title = page.getTitle();
            if (title.trim().isEmpty()) {
                title = "<NoTitle>";
            }
            logger.debug("  ", title, "id=", page.getId());
            logger.debug("  ", page.getPageType());
            int defnCount = page.getDefnCount();
            logger.debug("    Defn Count:", defnCount);
            logger.debug("    Enabled   :", page.isEnabled());
            for (int j = 0; j < defnCount; ++j) {
                logger.debug("    ", page.getDefn(j));
            }
        }
        logger.debug("=========================================");
    }

    @Override
    public String toString() {
        return "CruxDisplayCfg [pages=" + pageLock.pages.size() + "]";
    }

    /**
     * Linear scan by id. addPage calls it while already holding the lock, and the nested
     * synchronized block re-enters that same monitor.
     */
    private boolean exists(int id) {
        synchronized (pageLock) {
            for (CruxDisplayPage page : pageLock.pages) {
                if (page.getId() == id) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The id comes from the caller and is not drawn from any counter here. MINI, RNNR, ZOOM and
     * GRAPH types get pages with no definitions added. The BOLTAPP types with builders get their
     * standard fields, trimmed to the limit.
     */
    public static CruxDisplayPage getDefault(CruxDisplayPageType pageType, int id, int boltType) {
        switch (pageType) {
            case MINI_WORKOUT:
            case MINI_LAP:
            case MINI_CADENCE:
            case MINI_HEARTRATE:
            case MINI_CALORIES:
            case MINI_CUSTOM:
                return new CruxDisplayPage(pageType, id, 3);

            case RNNR_WORKOUT:
            case RNNR_CADENCE:
            case RNNR_LAP:
            case RNNR_CUSTOM:
            case RNNR_CLIMB:
            case RNNR_HEARTRATE:
            case RNNR_POWER:
                return new CruxDisplayPage(pageType, id, 2);

            case BOLTAPP_ZOOM:
                return new CruxDisplayPage(pageType, id, 5);

            case BOLTAPP_GRAPH:
                return new CruxDisplayPage(pageType, id, 4);

            case BOLTAPP_LAP:
                return createDefaultLapPage(id, boltType);

            case BOLTAPP_WORKOUT:
                return createDefaultWorkoutPage(id, boltType);

            case BOLTAPP_CLIMB:
                return createDefaultClimbPage(id, boltType);

            case BOLTAPP_MAP:
                return createDefaultMapPage(id, boltType);

            case BOLTAPP_SEGMENT:
                return createDefaultSegmentPage(id, boltType);

            case BOLTAPP_KICKR:
                return createDefaultKickrPage(id, boltType);

            case BOLTAPP_PLANNED_WORKOUT:
                return createDefaultPlannedWorkoutPage(id, boltType);

            case BOLTAPP_MULTISPORT:
                return createDefaultMultisportPage(id, boltType);

            case BOLTAPP_PEDAL_MONITOR:
                return createDefaultPedalMonitorPage(id, boltType);

        }

        // Reached by any page type that the switch does not list. It asserts and returns a page
        // with no definitions and 5 as the third argument.
        LogHelper.assertFailed(pageType);
        return new CruxDisplayPage(pageType, id, 5);
    }

    /**
     * After parsing, the planned-workout page is appended if missing. Its id comes from the
     * restored counter, so a saved counter of 6 gives the new page id 6 and leaves the counter at
     * 7.
     */
    public static CruxDisplayCfg fromJson(String configStr) throws JSONException {
        CruxDisplayCfg cfg = CruxDisplayCfg.fromJson(new JSONObject(configStr));

        CruxDisplayPageType plannedWorkoutPageType = CruxDisplayPageType.BOLTAPP_PLANNED_WORKOUT;
        if (cfg.getPage(plannedWorkoutPageType) == null) {
            // boltType 0 is used here whatever device the stored configuration came from, so the
            // new page's fields are trimmed to that device's limit.
            cfg.addDefaultPage(plannedWorkoutPageType, 0);
        }

        return cfg;
    }
}
