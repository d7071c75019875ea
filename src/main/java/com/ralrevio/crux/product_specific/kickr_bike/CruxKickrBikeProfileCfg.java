/*
 * Wraps one native bike profile configuration reached through a handle, with most getters and
 * setters forwarding that handle to a matching native call. The dimensions and the front and rear
 * gear configs are different: each is wrapped on first request, cached under one lock, and
 * returned as the same instance afterwards. commit() then passes the handles of those cached
 * wrappers to native code, so edits made through them are sent together. Instances here are built
 * by CruxKickrBikeProfileManager from handles its native calls return.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.data_types.CruxBikeGearCfg;

import app.log.LogHelper;

public class CruxKickrBikeProfileCfg extends CruxObject {

	private static final String TAG = "CruxKickrBikeProfileCfg";

	/**
	 * Serves as the monitor and also holds the lazily created sub-object wrappers; its fields are
	 * read and written only inside synchronized (mustLock).
	 */
	private final MustLock mustLock = new MustLock();

	@Override
	protected String TAG() {
		return TAG;
	}

	/**
	 * cObj is a handle returned by the manager's native lookups; create_cpp_obj turns it into this
	 * wrapper's own native object, which initCppObj stores.
	 */
	CruxKickrBikeProfileCfg(long cObj) {
		super();
		initCppObj(create_cpp_obj(cObj));
	}

	/**
	 * Persist the CruxKickrBikeProfileCfg.
	 */
	public void commit() {
		LogHelper.verbose(TAG, "commit");
		long c_obj = mCppObj;
		synchronized (mustLock) {
			// A sub-object that was never requested is sent as 0. For example, if only
			// getGearCfg(true) was called, native commit receives (handle, 0, frontHandle, 0).
			long dimensionsCS = mustLock.dimensions == null ? 0 : mustLock.dimensions.getCObj();
			long gearCfgFrontCS = mustLock.gearCfgFront == null ? 0 : mustLock.gearCfgFront.getCObj();
			long gearCfgRearCS = mustLock.gearCfgRear == null ? 0 : mustLock.gearCfgRear.getCObj();
			commit(c_obj, dimensionsCS, gearCfgFrontCS, gearCfgRearCS);
		}
	}

	/**
	 * @return CruxKickrBikeBrakeLocation.CruxKickrBikeBrakeLocationEnum
	 */
	@CruxKickrBikeBrakeLocation.CruxKickrBikeBrakeLocationEnum
	public int getBrakeLocation() {
		// The int is expected to be one of the CruxKickrBikeBrakeLocation constants; no range
		// check is done on the Java side.
		return get_brake_location(mCppObj);
	}

	/**
	 * This is a handle obtained from native get_c_obj, not mCppObj itself;
	 * CruxKickrBikeProfileManager.commit passes it to its own native commit.
	 */
	long getCObj() {
		return get_c_obj(mCppObj);
	}

	public CruxKickrBikeDimensions getDimensions() {
		long c_obj = mCppObj;
		synchronized (mustLock) {
			// The first call wraps the native dimensions, and later calls return that same
			// wrapper, so changes made between commits accumulate on a single object.
			if (mustLock.dimensions == null) {
				mustLock.dimensions = new CruxKickrBikeDimensions(get_dimensions(c_obj));
			}
			return mustLock.dimensions;
		}
	}

	/**
	 * front selects the slot: true uses the front gear config and false uses the rear one. Each
	 * slot is filled on its first request and then reused.
	 */
	public CruxBikeGearCfg getGearCfg(boolean front) {
		long c_obj = mCppObj;
		synchronized (mustLock) {
			if (front) {
				if (mustLock.gearCfgFront == null) { mustLock.gearCfgFront = new CruxBikeGearCfg(get_gear_cfg(c_obj, true)); }
				return mustLock.gearCfgFront;
			} else {
				if (mustLock.gearCfgRear == null) { mustLock.gearCfgRear = new CruxBikeGearCfg(get_gear_cfg(c_obj, false)); }
				return mustLock.gearCfgRear;
			}
		}
	}
	
	public String getId() {
		return get_id(mCppObj);
	}
	
	public String getName(boolean wantLongName) {
		return get_name(mCppObj, wantLongName);
	}

	/**
	 * @return CruxKickrBikeShiftingCfgType.CruxKickrBikeShiftingCfgTypeEnum
	 */
	@CruxKickrBikeShiftingCfgType.CruxKickrBikeShiftingCfgTypeEnum
	public int getShiftingCfgType() {
		return get_shifting_cfg_type(mCppObj);
	}

	@Override
	protected void onDestroyCppObj(long c_obj) {
		destroy_cpp_obj(mCppObj);
	}

	/**
	 * @param brakeLocation CruxKickrBikeBrakeLocation.CruxKickrBikeBrakeLocationEnum
	 */
	public boolean setBrakeLocation(@CruxKickrBikeBrakeLocation.CruxKickrBikeBrakeLocationEnum int brakeLocation) {
		// Returns the native call's boolean result unchanged, so the caller must check it.
		return set_brake_location(mCppObj, brakeLocation);
	}
	
	public void setName(String name, boolean wantLongName) {
		LogHelper.verbose3(TAG, "setName", name, "longName=" + wantLongName);
		set_name(mCppObj, name, wantLongName);
	}

	/**
	 * @param shiftingCfgType CruxKickrBikeShiftingCfgType.CruxKickrBikeShiftingCfgTypeEnum
	 */
	public void setShiftingCfgType(@CruxKickrBikeShiftingCfgType.CruxKickrBikeShiftingCfgTypeEnum int shiftingCfgType) {
		set_shifting_cfg_type(mCppObj, shiftingCfgType);
	}

	@Override
	public String toString() {
		// Builds the string from the long name, which is read through a native call on every use.
		return TAG + " [" + getName(true) + "]";
	}

	private native long create_cpp_obj(long c_obj);

	private native void destroy_cpp_obj(long c_obj);

	private native void commit(long c_obj, long dimensionsCS, long gearCfgFrontCS, long gearCfgRearCS);

	private native int get_brake_location(long c_obj);  // CruxKickrBikeBrakeLocation.CruxKickrBikeBrakeLocationEnum

	private native long get_c_obj(long c_obj);
	
	private native long get_dimensions(long c_obj); // -> CruxKickrBikeDimensions
	
	private native long get_gear_cfg(long c_obj, boolean front); // -> CruxBikeGearCfg

	private native String get_id(long c_obj);
	
	private native String get_name(long c_obj, boolean wantLongName);
	
	private native int get_shifting_cfg_type(long c_obj);  // CruxKickrBikeShiftingCfgType.CruxKickrBikeShiftingCfgTypeEnum


	private native boolean set_brake_location(long c_obj, int brakeLocation);  // CruxKickrBikeBrakeLocation.CruxKickrBikeBrakeLocationEnum
	
	private native void set_name(long c_obj, String name, boolean wantLongName);

	private native void set_shifting_cfg_type(long c_obj, int shiftingCfgType);  // CruxKickrBikeShiftingCfgType.CruxKickrBikeShiftingCfgTypeEnum

	/**
	 * The three fields start out null, and null means the matching sub-object has not been wrapped
	 * yet.
	 */
	private static final class MustLock {
		CruxKickrBikeDimensions dimensions;
		CruxBikeGearCfg gearCfgFront;
		CruxBikeGearCfg gearCfgRear;
	}

}
