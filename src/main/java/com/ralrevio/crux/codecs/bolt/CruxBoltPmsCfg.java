/*
 * Wraps a native config object created from a type value or from an existing native handle.
 * Profile ids are added and read by group index, and workout types are read by index with their
 * own count. Two flags, auto transitions and transition sessions, are read and set through native
 * calls. decode loads the object from a packet, and encode collects the native encoder output from
 * request 0, key "", as bytes. getProfileIds reads every id by index and can drop the transition
 * marker id.
 */
package com.ralrevio.crux.codecs.bolt;

import java.util.ArrayList;

import com.ralrevio.crux.CruxObject;

import java.util.List;

import app.log.LogHelper;

public class CruxBoltPmsCfg extends CruxObject {

    private static final String TAG = "CruxBoltPmsCfg";
    
    /**
     * Profile id that getProfileIds drops unless includingAutoTransitions is true.
     */
    public static final int TRANSITION_PROFILE_ID = 0xfffe;
    
    public CruxBoltPmsCfg(int bolt_pms_cfg_type) {
        long ptr = create_cpp_obj(bolt_pms_cfg_type);
        initCppObj(ptr);
    }
    
    @Override
    protected String TAG() {
        return TAG;
    }
    
    /**
     * Returns the native result unchanged.
     */
    public int addProfileId(int iGroup, int profileId) {
        return add_profile_id(mCppObj, iGroup, profileId);
    }
    
    /**
     * pkt.length is read first, so a null packet throws NullPointerException.
     */
    public boolean decode(byte[] pkt) {
        return decode(mCppObj, pkt, pkt.length);
    }    
    
    public byte[] encode() {
        // After native encode, the bytes are read from request 0, key ""; null when no response or
        // no array was written during this call.
        encode(mCppObj);
        
        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            LogHelper.error(TAG, "encode no CruxResponse");
            return null;
        }
        
        CruxResponseArray responseArray = cruxResponse.getArray("");
        if (responseArray == null) {
            LogHelper.error(TAG, "encode no CruxResponseArray");
            return null;
        }
        
        return responseArray.asByteArray();
    }   
    
    /**
     * Returns the value from native get_c_obj, separate from mCppObj.
     */
    public long getCObj() {
        return get_c_obj(mCppObj);
    }
    
    public int getPmsCfgType() {
        return get_pms_cfg_type(mCppObj);
    }
    
    /**
     * Return the profile id at the given index.
     * 
     * @param iGroup index
     * @return profile id
     */
    public int getProfileId(int iGroup) {
        return get_profile_id(mCppObj, iGroup);
    }
    
    /**
     * The count is fetched from native code on every pass. Example: ids [10,
     * TRANSITION_PROFILE_ID, 12] give [10, 12] with false and all three with true.
     */
    public List<Integer> getProfileIds(boolean includingAutoTransitions) {
        List<Integer> profileIds = new ArrayList<>();
        
        for (int ii = 0; ii < getProfileIdsCount(); ii++) {
            int profileId = getProfileId(ii);
            
            if (profileId != TRANSITION_PROFILE_ID || includingAutoTransitions) {
                profileIds.add(profileId);
            }
        }
        
        return profileIds;
    }
    
    public int getProfileIdsCount() {
        return get_profile_ids_count(mCppObj);
    }
    
    /**
     * Indexes run from 0 to getWorkoutTypesCount() - 1, a count separate from the profile id
     * count.
     */
    public int getWorkoutType(int iGroup) {
        return get_workout_type(mCppObj, iGroup);
    }
    
    public int getWorkoutTypesCount() {
        return get_workout_types_count(mCppObj);
    }
    
    public boolean isAutoTransitionsEnabled() {
        return is_auto_transitions_enabled(mCppObj);
    }
    
    public boolean isTransitionSessionsEnabled() {
        return is_transition_sessions_enabled(mCppObj);
    }
    
    @Override
    protected void onDestroyCppObj(long ptr) {
        destroy_cpp_obj(ptr);
    }
    
    public void setAutoTransitionsEnabled(boolean autoTransitionsEnabled) {
        set_auto_transitions_enabled(mCppObj, autoTransitionsEnabled);
    }
    
    public void setTransitionSessionsEnabled(boolean transitionSessionsEnabled) {
        set_transition_sessions_enabled(mCppObj, transitionSessionsEnabled);
    }
    
    /**
     * Builds the native object from an existing handle instead of from a type value.
     */
    public CruxBoltPmsCfg(long c_obj_pms_cfg) {
        long ptr = create_cpp_obj_from_c_obj(c_obj_pms_cfg);
        initCppObj(ptr);
    }
    
    //
    // Crux C++
    //
    private native long create_cpp_obj(int bolt_pms_cfg_type);
    private native long create_cpp_obj_from_c_obj(long c_obj_pms_cfg);
    private native int add_profile_id(long ptr, int groupIndex, int profileId);
    private native boolean decode(long ptr, byte[] pkt, int pkt_len);
    private native void destroy_cpp_obj(long ptr);
    private native void encode(long ptr);
    private native long get_c_obj(long ptr);
    private native int get_pms_cfg_type(long ptr);
    private native int get_profile_id(long ptr, int group);
    private native int get_profile_ids_count(long ptr);
    private native int get_workout_type(long ptr, int group);
    private native int get_workout_types_count(long ptr);
    private native boolean is_auto_transitions_enabled(long ptr);
    private native boolean is_transition_sessions_enabled(long ptr);
    private native void set_auto_transitions_enabled(long ptr, boolean auto_transitions_enabled);
    private native void set_transition_sessions_enabled(long ptr, boolean transitions_sessions_enabled);
}
