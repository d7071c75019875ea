/*
 * Holds one configurable display page: its type, id, default zoom, enabled flag, title, an ordered
 * list of field definitions and two page-specific settings. Pages come in from JSON through
 * fromJson or from a binary packet through decode. They are edited through the add, remove,
 * replace and trim methods, and go out again through toJson or encode. The binary form packs
 * either the pedal-monitor graph type or the map elevation flag into one cfgData value, chosen by
 * page type. The JSON form carries neither, so a page loaded from JSON keeps the constructor
 * defaults for both.
 */
package com.ralrevio.crux.display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.PacketEncoder;
import java.util.ArrayList;
import app.log.TagLogger;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.track.CruxDefnCategory;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CruxDisplayPage {
    
    private static final TagLogger logger = new TagLogger("CruxDisplayPage");
    
    private final int mId;
    
    private final CruxDisplayPageType mCruxDisplayPageType;
    
    private final int mDefaultZoomLevel;
    
    /**
     * List order is kept in encode and toJson output, and positions in this list are what getDefn,
     * replaceDefn and removeDefn(int) index into.
     */
    private final ArrayList<CruxDefnType> mCruxDefnTypes = new ArrayList<>();
    
    private boolean mEnabled = true;

    private String mTitle = "";

    /**
     * Used only for BOLTAPP_PEDAL_MONITOR pages; holds a CruxPedalMonitorGraphType constant and
     * travels in the low three bits of cfgData.
     */
    private int mCruxPedalMonitorGraphType;
    /**
     * Used only for BOLTAPP_MAP pages; stored inverted in bit 0 of cfgData, so true is written as
     * 0.
     */
    private boolean mMapShowElevationProfile;
    
    public CruxDisplayPage(@NonNull CruxDisplayPageType pageType, int id, int defaultZoomLevel) {
        mId = id;
        mCruxDisplayPageType = pageType;
        mDefaultZoomLevel = defaultZoomLevel;
        mMapShowElevationProfile = false;

        // Pedal monitor pages start on FORCE_VECTORS_POWER_LR, the same value decode falls back to
        // on an invalid code; every other page type gets NONE, which isValid rejects.
        switch (pageType) {
            case BOLTAPP_PEDAL_MONITOR:
                mCruxPedalMonitorGraphType = CruxPedalMonitorGraphType.FORCE_VECTORS_POWER_LR;
                break;
            default:
                mCruxPedalMonitorGraphType = CruxPedalMonitorGraphType.NONE;
                break;
        }
    }

    @NonNull
    public static CruxDisplayPage fromJson(@NonNull JSONObject json) throws JSONException {
        // Strict parser: an unknown page type or definition code throws JSONException instead of
        // being skipped. By contrast, decode drops unknown definitions and returns null for an
        // unknown type. The pedal graph type and map flag are not read here, so they keep the
        // constructor defaults.
        final int id = json.getInt("id");
        
        final int typeCode = json.getInt("type");
        final CruxDisplayPageType cruxDisplayPageType = CruxDisplayPageType.fromCode(typeCode);
        if (cruxDisplayPageType == null) 
            throw new JSONException("Unexpected typeCode " + typeCode);
        
        final int zoomLevel = json.getInt("zoomLevel");
        
        final CruxDisplayPage cruxDisplayPage = new CruxDisplayPage(cruxDisplayPageType, id, zoomLevel);
        cruxDisplayPage.mEnabled = json.getBoolean("enabled");
        
        String title = json.getString("title");
        if (title == null) 
            title = "";

        cruxDisplayPage.mTitle = title;
        
        // Codes are appended directly to the list without passing through addDefn, so a repeated
        // code in the array is added again.
        JSONArray defnsArray = json.getJSONArray("defns");
        if (defnsArray != null) {
            final int length = defnsArray.length();
            for (int i = 0; i < length; i++) {
                final int defnCode = defnsArray.getInt(i);
                final CruxDefnType cruxDefnType = CruxDefnType.fromCode(defnCode);
                
                if (cruxDefnType == null)
                    throw new JSONException("Unexpected defnCode " + defnCode);
                
                cruxDisplayPage.mCruxDefnTypes.add(cruxDefnType);
            }
        }
        
        return cruxDisplayPage;
    }
    
    @Nullable
    public static CruxDisplayPage decode(@NonNull Decoder src) {
        // Fields are read in the same order encode writes them: format, id, type, zoom, enabled,
        // title, cfgData, count, then that many definition codes.
        src.readExpectedFormat(0);
        
        final int id = src.readShort();
        final int typeCode = src.readUnsignedByte();
        final int defaultZoomLevel = src.readUnsignedByte();
        final boolean enabled = src.readBoolean();
        String title = src.readString();
        // cfgData is read before the page type is known and interpreted only after the page is
        // built, in the switch further down.
        final int cfgData = src.readShort();

        // The count is an unsigned byte, so at most 255 codes are read. An unknown code is logged
        // and skipped, so the rest of the page still loads.
        final int defnCount = src.readUnsignedByte();
        final ArrayList<CruxDefnType> cruxDefnTypes = new ArrayList<>();
        for (int i = 0; i < defnCount; i++) {
            final int defnCode = src.readShort();
            
            final CruxDefnType cruxDefnType = CruxDefnType.fromCode(defnCode);
            if (cruxDefnType != null)
                cruxDefnTypes.add(cruxDefnType);
            else
                logger.error("decode unexpected defnCode " + defnCode);
        }
        
        // The type is resolved only after every field has been read, so even when null is returned
        // the decoder has already consumed the whole record.
        final CruxDisplayPageType cruxDisplayPageType = CruxDisplayPageType.fromCode(typeCode);
        if (cruxDisplayPageType == null) {
            logger.error("decode unexpected typeCode " + typeCode);
            return null;
        }
        
        CruxDisplayPage cruxDisplayPage = new CruxDisplayPage(cruxDisplayPageType, id, defaultZoomLevel);
        cruxDisplayPage.mEnabled = enabled;
        cruxDisplayPage.mTitle = title;
        cruxDisplayPage.mCruxDefnTypes.addAll(cruxDefnTypes);
        switch (cruxDisplayPageType) {
            case BOLTAPP_PEDAL_MONITOR:
                // Only the low three bits hold the graph type, giving 0..7, and isValid accepts
                // 1..6. Example: cfgData 0x000C gives 4, TORQUE_CHART_POWER_LR. By contrast,
                // 0xFFFF gives 7 and falls back to FORCE_VECTORS_POWER_LR.
                int cruxPedalMonitorGraphType = cfgData & 0x7;
                if (CruxPedalMonitorGraphType.isValid(cruxPedalMonitorGraphType)) {
                    cruxDisplayPage.mCruxPedalMonitorGraphType = cruxPedalMonitorGraphType;
                } else {
                    logger.warn("decode pageSpecificCfgData invalid", cfgData, cruxPedalMonitorGraphType);
                    cruxDisplayPage.mCruxPedalMonitorGraphType = CruxPedalMonitorGraphType.FORCE_VECTORS_POWER_LR;
                }
                break;
            case BOLTAPP_MAP:
                // Bit 0 clear means show the profile, matching encode, which writes 0 when the
                // flag is true and 1 when it is false.
                cruxDisplayPage.mMapShowElevationProfile = (cfgData & 0x1) == 0;
                break;
            case MINI_CADENCE:
            case MINI_HEARTRATE:
            case MINI_LAP:
            case MINI_CALORIES:
            case MINI_WORKOUT:
            case MINI_CUSTOM:
            case BOLTAPP_KICKR:
            case BOLTAPP_LAP:
            case BOLTAPP_GRAPH:
            case BOLTAPP_CLIMB:
            case BOLTAPP_WORKOUT:
            case BOLTAPP_ZOOM:
            case BOLTAPP_PLANNED_WORKOUT:
            case RNNR_CADENCE:
            case RNNR_HEARTRATE:
            case RNNR_LAP:
            case RNNR_CLIMB:
            case RNNR_WORKOUT:
            case RNNR_POWER:
            case RNNR_CUSTOM:
            case BOLTAPP_MULTISPORT:
            case BOLTAPP_SEGMENT:
                // No cruxDisplayPage specific cfgData
                break;
        }
        
        return cruxDisplayPage;
    }

    /**
     * Appends only if the definition is not already on the page; a duplicate returns false and
     * leaves the list unchanged.
     */
    public boolean addDefn(@NonNull CruxDefnType cruxDefnType) {
        if (mCruxDefnTypes.contains(cruxDefnType)) {
            logger.warn("addDefn", cruxDefnType, "already exists");
            return false;
        }
        
        mCruxDefnTypes.add(cruxDefnType);
        logger.info("addDefn", cruxDefnType, "size=", mCruxDefnTypes.size());
        return true;
    }

    /**
     * Same duplicate rule as the single-argument form. A pos above the current size is clamped to
     * an append, so pos 9 on a 3-entry list inserts at 3. A negative pos is not clamped, and
     * ArrayList.add throws IndexOutOfBoundsException.
     */
    public boolean addDefn(@NonNull CruxDefnType cruxDefnType, int pos) {
        if (mCruxDefnTypes.contains(cruxDefnType)) {
            logger.warn("addDefn", cruxDefnType, "already exists");
            return false;
        }
        
        pos = Math.min(pos, mCruxDefnTypes.size());
        
        logger.info("addDefn", cruxDefnType, "to index", pos);
        mCruxDefnTypes.add(pos, cruxDefnType);
        return true;
    }

    public void clearDefns() {
        mCruxDefnTypes.clear();
    }

    /**
     * True if any definition passes the category's own contains test; an empty page returns false.
     */
    public boolean contains(@NonNull CruxDefnCategory cruxDefnCategory) {
        for (CruxDefnType defnType : mCruxDefnTypes) {
            if (cruxDefnCategory.contains(defnType))
                return true;
        }
        return false;
    }

    public boolean containsDefn(@NonNull CruxDefnType cruxDefnType) {
        return mCruxDefnTypes.contains(cruxDefnType);
    }
    
    /**
     * cfgData is chosen per page type before anything is written. Pedal monitor pages keep the low
     * three bits of the graph type. Map pages write 0 to show the elevation profile and 1 to hide
     * it. Every other type writes 0xFFFF.
     */
    public void encode(@NonNull PacketEncoder dst) {
        final int cfgData;
        switch (mCruxDisplayPageType) {
            case BOLTAPP_PEDAL_MONITOR:
                cfgData = mCruxPedalMonitorGraphType & 0x7;
                break;
            case BOLTAPP_MAP:
                cfgData = (mMapShowElevationProfile ? 0 : 1) & 0xFFFF;
                break;
            default:
                cfgData = 0xFFFF;
                break;
        }

        // Format marker 0, which decode checks with readExpectedFormat(0).
        dst.writeByte(0); // format
        dst.writeInt32(mId);
        dst.writeUint8(mCruxDisplayPageType.getCode());
        dst.writeUint8(mDefaultZoomLevel);
        dst.writeBool(mEnabled);
        dst.writeString(mTitle);
        dst.writeInt32(cfgData);

        // decode reads this count as an unsigned byte and then reads exactly that many codes, so
        // the count and the loop below must agree.
        dst.writeUint8(mCruxDefnTypes.size());
        for (CruxDefnType cruxDefnType : mCruxDefnTypes) {
            dst.writeInt32(cruxDefnType.getCode());
        }
    }

    @NonNull
    public ArrayList<CruxDefnType> getCruxDefnTypes() {
        // Returns a copy, so changes to the result do not reach the page; edits go through the
        // add, remove, replace and trim methods.
        return new ArrayList<>(mCruxDefnTypes);
    }

    @NonNull
    public ArrayList<ICruxDefn> getCruxDefns() {
        // Maps each type to its definition object in list order, building a new list on each call.
        ArrayList<ICruxDefn> cruxDefns = new ArrayList<>();
        for (CruxDefnType type : mCruxDefnTypes) {
            cruxDefns.add(type.getCruxDefn());
        }
        return cruxDefns;
    }

    @NonNull
    public CruxDisplayPageType getCruxDisplayPageType() {
        return mCruxDisplayPageType;
    }

    public int getCruxPedalMonitorGraphType() {
        return mCruxPedalMonitorGraphType;
    }

    public int getDefaultZoomLevel() {
        return mDefaultZoomLevel;
    }

    @NonNull
    public CruxDefnType getDefn(int index) {
        return mCruxDefnTypes.get(index);
    }

    public int getDefnCount() {
        return mCruxDefnTypes.size();
    }
    
    /**
     * The smaller of the list size and the page type's per-row limit. Example: a BOLTAPP_MAP page
     * with 7 definitions shows 6 in row 0 and 4 in row 1.
     */
    public int getDefnCountToDisplay(int row) {
        return Math.min(mCruxDefnTypes.size(), getPageType().getMaxFields(row));
    }

    public int getId() {
        return mId;
    }

    public boolean getMapShowElevationProfile() {
        return mMapShowElevationProfile;
    }

    @NonNull 
    public final CruxDisplayPageType getPageType() {
        return mCruxDisplayPageType;
    }

    public String getTitle() {
        return mTitle;
    }

    public int indexOfDefn(@NonNull CruxDefnType cruxDefnType) {
        return mCruxDefnTypes.indexOf(cruxDefnType);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Removes every definition whose category is the same object as the given one and returns how
     * many were removed. Iterator.remove lets the list shrink during the loop without a
     * ConcurrentModificationException.
     */
    public int removeAll(@NonNull CruxDefnCategory category) {
        logger.info("removeAll", category);
        int ct = 0;
        final Iterator<CruxDefnType> it = mCruxDefnTypes.iterator();
        while (it.hasNext()) {
            final CruxDefnType defn = it.next();
            final CruxDefnCategory defnCategory = CruxDefnCategory.fromDefn(defn);
            logger.verbose("removeAll checking", defn, defnCategory);
            if (defnCategory == category) {
                logger.info("removeAll removing", defn);
                it.remove();
                ct++;
            }
        }
        return ct;
    }

    /**
     * Removes by value and reports whether the definition was present.
     */
    public boolean removeDefn(@NonNull CruxDefnType cruxDefnType) {
        boolean removed = mCruxDefnTypes.remove(cruxDefnType);
        logger.info("removeDefn", cruxDefnType, removed ? "OK" : "NOT FOUND");
        return removed;
    }

    @NonNull
    public CruxDefnType removeDefn(int index) {
        final CruxDefnType cruxDefnType = mCruxDefnTypes.remove(index);
        logger.info("removeDefn", cruxDefnType, "from index", index);
        return cruxDefnType;
    }

    /**
     * Removing and then inserting at the same index keeps the position and the list size. The
     * index must already exist, or remove throws IndexOutOfBoundsException before anything
     * changes.
     */
    public void replaceDefn(@NonNull CruxDefnType cruxDefnType, int index) {
        final CruxDefnType oldDefn = mCruxDefnTypes.remove(index);
        mCruxDefnTypes.add(index, cruxDefnType);
        logger.info("replaceDefn", oldDefn, "with", cruxDefnType, "at index", index);
    }

    public void setCruxPedalMonitorGraphType(int cruxPedalMonitorGraphType) {
        mCruxPedalMonitorGraphType = cruxPedalMonitorGraphType;
    }

    public void setEnabled(boolean enabled) {
        logger.info("setEnabled", enabled);
        mEnabled = enabled;
    }

    public void setMapShowElevationProfile(boolean showElevationProfile) {
        mMapShowElevationProfile = showElevationProfile;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("type", mCruxDisplayPageType.getCode());
        json.put("id", mId);
        json.put("zoomLevel", mDefaultZoomLevel);
        json.put("enabled", mEnabled);
        json.put("title", mTitle);
        
        JSONArray defnsArray = new JSONArray();
        for (CruxDefnType cruxDefnType : mCruxDefnTypes) {
            defnsArray.put(cruxDefnType.getCode());
        }
        json.put("defns", defnsArray);
        
        return json;
    }
    
    @Override
    public String toString() {
        return "CruxDisplayPage [" + mCruxDisplayPageType + " " + mId + " enabled=" + mEnabled + " defns=" + mCruxDefnTypes.size() + "]";
    }
    
    /**
     * Drops entries from the end until at most trimmedSize remain. A list already within the limit
     * is left alone, and zero or a negative value clears it.
     */
    public void trimDefns(int trimmedSize) {
        while (mCruxDefnTypes.size() > trimmedSize) {
            mCruxDefnTypes.remove(mCruxDefnTypes.size() - 1);
        }
    }
}
