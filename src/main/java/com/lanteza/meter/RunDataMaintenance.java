package com.lanteza.meter;

/**
 * Compacts and restores the stored sample data of a single run.
 */
final class RunDataMaintenance
 {
  private final int runId;


                    // ################# Initialize ################

      /**
       * Initialize
       * <br>
       * Creates a new RunDataMaintenance for the run specified.
       * 
       * @param runId The unique ID of the run to maintain
       */
    RunDataMaintenance(
                    int runId)
     { this.runId = runId; }
    
    
    
                    // ############## Category Routines #############

    static boolean needsRestore(
                    int runId)
     { return hasSampleData(runId) || (!hasCompactVersion(runId)); }

    /**
     * True only when the run is both marked compacted and still has sample rows.
     */
    static boolean hasCompactData(
                    int runId)
     { return hasCompactVersion(runId) && hasSampleData(runId); }

    /**
     * True when the run is marked compacted but all of its sample rows are gone.
     */
    static boolean hasRecordsOnly(
                    int runId)
     { return hasCompactVersion(runId) && (!hasSampleData(runId)); }



                    // ################ Options #############

      // A setting of zero is off, above zero is on, below zero uses the default
    static  boolean shouldCompact()
     {
      int setting = AppPropertiesStore.getCompactDatabase();
      if (setting == 0)
        return false;
      if (setting > 0)
        return true;
      return isCompactDefault();
     }

    static boolean shouldRestore()
     {
      // Same tri-state as above, but here the default is off.
      int setting = AppPropertiesStore.getCompactDeletesRecords();
      if (setting == 0)
        return false;
      if (setting > 0)
        return true;
      return isDisabledByDefault();
     }

    static boolean isRestoreEnabled()
     {
      int setting = AppPropertiesStore.getShowCompactDatabase();
      if (setting == 0)
        return false;
      if (setting > 0)
        return true;
      return isRestoreDefault();
     }

    static boolean isRecordsEnabled()
     {
      int setting = AppPropertiesStore.getShowCompactWorkoutPath();
      if (setting == 0)
        return false;
      if (setting > 0)
        return true;
      return isRecordsDefault();
     }
 

                    // ############### Defaults #################

    static boolean isCompactDefault()
     {
      return AppUtils.isDefaultEnabled();
     }
    
    static boolean isDisabledByDefault()
     {
      return false;
     }

    static boolean isRestoreDefault()
     {
      return AppUtils.isDefaultEnabled();
     }

    static boolean isRecordsDefault()
     {
      return AppUtils.isDefaultEnabled();
     }

    

                    // ############### Category Routines #################
    /**
     * Has Sample Data
     * <p>
     * @param runId The run to check
     * @return True if any of the sample tables has rows for the run, false otherwise
     */
      static  boolean hasSampleData(int runId)
     {
      // Checks five tables and stops at the first one that has rows.
      return (AppUtils.countRowsForRun("altitude",runId) > 0) ||
             (AppUtils.countRowsForRun("coordinate",runId) > 0) ||
             (AppUtils.countRowsForRun("heartRateData",runId) > 0) ||
             (AppUtils.countRowsForRun("sensorData",runId) > 0) ||
             (AppUtils.countRowsForRun("stepData",runId) > 0);
     }

      /**
       * Has Compact Version
       * <p>
       * @param runId The run to check
       * @return True if the run has a compact version above zero, false otherwise
       */
      static  boolean hasCompactVersion(
                    int runId)
     {
      SQLStatement stmt = SQLStatement.getCachedStatement("SELECT cVersion FROM run WHERE runID=?");
      stmt.bindInt(runId);
      stmt.step();
      int compact = stmt.columnInt();
      // Deactivated after reading so the cached statement can be reused.
      stmt.deactivate();
      return (compact > 0);
     }


    static String describeAction(
                    CompactAction action)
     {
      switch (action)
       {
        case None:              return "none";
          
        case Compact:           return "compact";
          
        case CompactIfCompact:  return "compactIfCompact";
          
        case RemoveCompactData: return "removeCompactData";
          
        case RestoreRecords:    return "restoreRecords";
       }
      
      // Reached only when no case matches; a null action throws at the switch.
      return "unknown";
     }
     


                    // ###################### Instance Variables #######################
    
      // Delete the sample data after compacting
    private boolean compactEnabled;               // Boolean
    
    
    
                    // ########################### Actions ##########################
    
      /**
       * Compact Run
       * <p>
       * Saves the compact versions of the sample data, deletes the sample data when enabled,<br>
       * and marks the run as compacted.
       */
    void compactRun()
     {
      // Skips runs that are already compacted and have no sample rows.
      if (RunDataMaintenance.needsRestore(runId))
       {
        AltitudeStore altitudeStore = new AltitudeStore(runId);
        RunCoordinateStore coordinateStore = new RunCoordinateStore(runId);
        HeartRateStore heartRateStore = new HeartRateStore(runId);
        SensorDataStore sensorStore = new SensorDataStore(runId);
        RunStepStore stepStore = new RunStepStore(runId);
        // The compact forms are saved outside the transaction; the deletes and the version update
        // commit together.
        altitudeStore.compressAltitudes();
        coordinateStore.saveEncodedPath();
        heartRateStore.encodeSamples();
        sensorStore.saveSensorBlob();
        stepStore.saveStepData();
        
        SQLStatement.beginTransaction();
        // Sample rows are deleted only when compacting was enabled; otherwise both forms are kept.
        if (compactEnabled)
         {
          altitudeStore.deleteAltitudes();
          coordinateStore.deleteCoordinates();
          heartRateStore.deleteHeartRateData();
          sensorStore.deleteSensorData();
          stepStore.deleteSteps();
         }

            // Update Compact Version
        SQLStatement stmt = SQLStatement.getCachedStatement("UPDATE run SET cVersion=? WHERE runID=?");
        // Version 1 marks the run as compacted.
        stmt.bindInt(1);
        stmt.bindInt(runId);
        stmt.step();
        stmt.deactivate();
        SQLStatement.endTransactionIfOutermost();
        
        // Caches are invalidated only after the transaction ends, so readers reload the committed
        // state.
        refreshCaches();
       }
     }

    void refreshCaches()
     {
      RunAltitude.remove(runId);
      CadenceSensorCheck.notifyCompactChange(runId);
      CadenceSensorCheck.notifyFullChange(runId);
      RunHeartRateData.notifyRunChanged(runId);
      RunSensorData.notifyUpdated(runId);
      RunStepData.invalidate(runId);
     }

    

    void removeCompactData()
     {
      // Runs only when both the compact forms and the sample rows exist; it drops the compact
      // forms and keeps the samples.
      if (RunDataMaintenance.hasCompactData(runId))
       {
        AltitudeStore altitudeStore = new AltitudeStore(runId);
        RunCoordinateStore coordinateStore = new RunCoordinateStore(runId);
        HeartRateStore heartRateStore = new HeartRateStore(runId);
        SensorDataStore sensorStore = new SensorDataStore(runId);
        RunStepStore stepStore = new RunStepStore(runId);

        SQLStatement.beginTransaction();
        altitudeStore.clearAltitudeTrack();
        coordinateStore.clearCoordinates();
        heartRateStore.clearHeartRateBlob();
        sensorStore.clearSensorData();
        stepStore.clearStepData();
  
            // Reset Compact Version
        SQLStatement stmt = SQLStatement.getCachedStatement("UPDATE run SET cVersion=0 WHERE runID=?");
        stmt.bindInt(runId);
        stmt.step();
        stmt.deactivate();
        SQLStatement.endTransactionIfOutermost();
        
        refreshCaches();
       }
     }
     
    

                   // ################## Actions ##################
      /**
       * Restore Records
       * <br>
       * For a compacted run without sample data, inserts the sample data of each store in one transaction.<br>
       */
    void restoreRecords()
     {
      // Runs only for a compacted run with no sample rows; the samples are inserted from the
      // compact data in one transaction.
      if (hasRecordsOnly(runId))
       {
        AltitudeStore altitudeStore = new AltitudeStore(runId);
        RunCoordinateStore coordinateStore = new RunCoordinateStore(runId);
        HeartRateStore heartRateStore = new HeartRateStore(runId);
        SensorDataStore sensorStore = new SensorDataStore(runId);
        RunStepStore stepStore = new RunStepStore(runId);
        SQLStatement.beginTransaction();
        altitudeStore.saveAltitudes();
        coordinateStore.insertCoordinates();
        heartRateStore.persistSamples();
        sensorStore.insertSamples();
        stepStore.insertSteps();
        SQLStatement.endTransactionIfOutermost();
        
        refreshCaches();
       }
     }
     

    /**
     * Off by default, so compactRun keeps sample rows until this is set.
     */
    void setCompactEnabled(
                    boolean state)
     { compactEnabled = state; }
     
    

   }
