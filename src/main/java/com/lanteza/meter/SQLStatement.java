/*
 * Wraps one shared SQLite connection, so the rest of the program can run SQL through a small
 * statement object that hides two execution paths. SQL that starts with INSERT, UPDATE or DELETE
 * is compiled into an SQLiteStatement with typed bindings. Any other SQL collects its arguments as
 * strings and runs through a cursor that step() walks row by row. Column getters read the current
 * row left to right. Static state holds the connection, a cache of reusable statements, the set of
 * statements in use and a transaction depth counter, and initializeStatics() must run before any
 * statement is built. On startup the schema version stored in the meter row is moved up one step
 * at a time, inside a single transaction.
 */
package com.lanteza.meter;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SQLStatement {
    /**
     * When either of these two flags is true at the end of upgradeDatabase, the matching cache is
     * refreshed after all upgrade steps have run; initializeStatics resets both to false.
     */
    private static boolean pendingActivityTypesRefresh;
    private static boolean pendingConstantsRefresh;
    /**
     * Set by releaseStatics and cleared by initializeStatics; isReleased reports it.
     */
    private static boolean released;
    /**
     * The single connection used by every statement. openDatabase sets it, and closeDatabase sets
     * it back to null.
     */
    private static SQLiteDatabase database;
    /**
     * Maps the exact SQL text to one reusable statement. isDatabaseOpen reports whether it is
     * non-null, so it is null before initializeStatics and after releaseStatics.
     */
    private static Map statementCache;
    /**
     * One formatter serves both local and UTC conversions, so every caller sets its time zone just
     * before formatting or parsing.
     */
    private static DateFormat dateFormat;
    private static String dateFormatPattern;
    private static TimeZone timeZone;
    /**
     * Statements that have stepped and have not since been deactivated or closed. The constructor
     * calls deactivate, which throws while this is null.
     */
    private static Set activeStatements;
    /**
     * Nesting depth of beginTransaction calls. Only the change from 0 to 1 opens a real
     * transaction, and only the change from 1 to 0 commits it.
     */
    private static int transactionCount;
    /**
     * Set to true by a modifying step when change tracking is on and the caller passes postChange;
     * nothing in this class sets it back to false.
     */
    private static boolean dataChanged;
    private static boolean changeTrackingEnabled;
    private final String sql;
    /**
     * These prefix checks are case-sensitive and anchored at the first character. Only all-capital
     * or all-lowercase keywords with no leading space are recognised, and anything else takes the
     * cursor path.
     */
    private final boolean isModifying;
    private final boolean isUpdate;
    private final boolean isInsert;
    private final boolean isDelete;
    /**
     * Compiled lazily, only for modifying SQL; it is null for every other statement.
     */
    private SQLiteStatement compiledStatement;
    /**
     * Opened on the first step of a non-modifying statement, then reused by later steps until the
     * bindings are reset.
     */
    private TrackedCursor cursor;
    /**
     * String arguments for the cursor path, in placeholder order. It stays null for compiled
     * statements.
     */
    private ArrayList deferredBindArgs;
    /**
     * Index of the last bound placeholder. SQLite placeholders count from 1, so each bind
     * pre-increments from 0.
     */
    private int bindIndex;
    /**
     * Next column that a column getter will read. Each getter moves it on by one, and each step
     * sets it back to 0.
     */
    private int columnIndex;
    /**
     * True until the cursor has been positioned on its first row, so the first step calls
     * moveToFirst and later steps call moveToNext.
     */
    private boolean needsMoveToFirst;
    /**
     * Shared by all statements, so the cap on logging bad values applies across the whole process
     * and not per statement.
     */
    private static int badDoubleCount;

    /**
     * Only records the SQL and classifies it; nothing is compiled or queried until the first bind
     * or step.
     */
    SQLStatement(String sql) {
        this.sql = sql;
        isUpdate = sql.startsWith("UPDATE") || sql.startsWith("update");
        isInsert = sql.startsWith("INSERT") || sql.startsWith("insert");
        isDelete = sql.startsWith("DELETE") || sql.startsWith("delete");
        isModifying = isUpdate || isInsert || isDelete;
        // Resets the cursor state so the first step starts at the first row. It also throws
        // AppException if initializeStatics has not run.
        deactivate();
    }

    /**
     * Besides adding the table and its runUUID index, this step blanks the uuid column on every
     * run row.
     */
    private static void addRunCommentsUuidTable() {
        executeSql("CREATE TABLE runCommentsUUID(id INTEGER PRIMARY KEY AUTOINCREMENT, runUUID TEXT, commentsHash TEXT, commentsArray TEXT)");
        executeSql("CREATE INDEX idxRunCommentsUUIDRunUUID ON runCommentsUUID (runUUID)");
        executeSql("UPDATE run SET uuid=''");
    }

    private static void noOpUpgrade402() {
    }

    private static void addSettingsScreenOrientation() {
        executeSql("ALTER TABLE settings ADD screenOrientation INTEGER");
        executeSql("UPDATE settings SET screenOrientation=0");
    }

    private static void noOpUpgrade403() {
    }

    /**
     * Carries the old boolean gender flag into the new integer sex code, for the settings row and
     * then for every run row.
     */
    private static void addSettingsSexAndRunSex() {
        executeSql("ALTER TABLE settings ADD sex INTEGER");

        // The old flag is read before the new column is written, and the read statement is closed
        // before the update statement is built.
        SQLStatement stmt = new SQLStatement("SELECT genderMale FROM settings WHERE key=1");
        stmt.step();
        final boolean genderMale = stmt.columnBoolean();
        stmt.close();

        stmt = new SQLStatement("UPDATE settings SET sex=? WHERE key=1");
        stmt.bindInt((genderMale ? UserProfile.Male : UserProfile.Female).getCode());
        stmt.step();
        stmt.close();

        executeSql("ALTER TABLE run ADD sex INTEGER");

        // Rows whose genderMale is NULL match neither pass and keep a NULL sex.
        stmt = new SQLStatement("UPDATE run SET sex=? WHERE genderMale=?");
        stmt.bindInt(UserProfile.Male.getCode());
        stmt.bindBoolean(true);
        stmt.step();
        // Deactivating clears the bindings and resets the index, so the second pass binds its two
        // values to placeholders 1 and 2 again.
        stmt.deactivate();
        stmt.bindInt(UserProfile.Female.getCode());
        stmt.bindBoolean(false);
        stmt.step();
        stmt.close();
    }

    private static void applyDefaultCompactStyle() {
        // Only sets the compact state when AppUtils says compact is the default; otherwise this
        // upgrade step changes nothing.
        if (AppUtils.isCompactByDefault()) {
            FriendsService.setState(CompactAction.Compact);
        }
    }

    private static void addStopwatchBackground() {
        // The old stopwatchBlack value must be read before the new column is added, because the
        // new value is derived from it: true maps to the Black theme and false to System.
        SQLStatement stmt = new SQLStatement("SELECT stopwatchBlack FROM settings WHERE key=1");
        stmt.step();
        boolean black = stmt.columnBoolean();
        stmt.close();
        executeSql("ALTER TABLE settings ADD stopwatchBackground INTEGER");
        stmt = new SQLStatement("UPDATE settings SET stopwatchBackground=? WHERE key=1");
        stmt.bindInt((black ? ThemeMode.Black : ThemeMode.System).getCode());
        stmt.step();
        stmt.close();
    }

    private static void addHeadingBlobTable() {
        executeSql("CREATE TABLE headingBlob(runID INTEGER, blobID INTEGER, blob BLOB, PRIMARY KEY(runID, blobID))");
        // headingRecords starts at 0 on every support row.
        executeSql("ALTER TABLE support ADD headingRecords BOOLEAN");
        executeSql("UPDATE support SET headingRecords=0");
    }

    private static void addActivityTypeColumns() {
        executeSql("ALTER TABLE activity ADD physicalActivity BOOLEAN");
        executeSql("ALTER TABLE activity ADD stravaActivity TEXT");
        executeSql("ALTER TABLE activity ADD stravaSport TEXT");
        executeSql("ALTER TABLE activity ADD clActivityType INTEGER");

        // Every existing activity row first gets the defaults. The statement below then overrides
        // clActivityType only for off-road rows of the two cycling kinds.
        executeSql("UPDATE activity SET physicalActivity=1, stravaActivity='', stravaSport='', clActivityType=0");

        SQLStatement stmt = new SQLStatement("UPDATE activity SET clActivityType=? WHERE cycleOffRoad=1 AND activityTypeID=?");
        stmt.bindInt(3);
        stmt.bindInt(ActivityKind.Cycle.getCode());
        stmt.step();
        // The same compiled UPDATE is reused with fresh bindings for the second activity kind.
        stmt.deactivate();
        stmt.bindInt(3);
        stmt.bindInt(ActivityKind.MountainCycle.getCode());
        stmt.step();
        stmt.close();
    }

    /**
     * Diagnostic only. When sqlite_master holds fewer than 10 entries, the count is logged and
     * then each entry's type, name, table, root page and SQL. It changes nothing.
     */
    private static void checkDatabaseSchema() {
        int recordCount = 0;
        SQLStatement stmt = new SQLStatement("SELECT COUNT(*) FROM sqlite_master");
        stmt.step();
        recordCount = stmt.columnInt();
        stmt.close();
        if (recordCount < 10) {
            Logger.logFormatted("SQLStatement databaseCheck", "sqlite_master only contains %d %s", recordCount, recordCount == 1 ? "record" : "records");
            stmt = new SQLStatement("SELECT type, name, tbl_name, rootpage, sql FROM sqlite_master");
            // Columns are read in SELECT order, because each getter moves on to the next column.
            while (stmt.step()) {
                final String type = stmt.columnString();
                final String name = stmt.columnString();
                final String tableName = stmt.columnString();
                final int rootPage = stmt.columnInt();
                final String schema = stmt.columnString();
                Logger.logFormatted("SQLStatement databaseCheck", "%s,%s,%s,%d,\"%s\"", type, name, tableName, rootPage, schema);
            }
            stmt.close();
        }
    }

    private static void addStravaRefreshToken() {
        executeSql("ALTER TABLE strava ADD refreshToken TEXT");
        executeSql("ALTER TABLE strava ADD expiresAt INTEGER");
        executeSql("ALTER TABLE strava ADD refreshTokenResponseJson TEXT");
        // Only the row with key=1 gets the defaults; any other rows keep NULL in the new columns.
        executeSql("UPDATE strava SET refreshToken='', expiresAt=0, refreshTokenResponseJson='' WHERE key=1");
    }

    static void upgradeDatabaseIfNeeded() {
        upgradeDatabase();
    }

    private static void addMeterUserConsentVersion() {
        executeSql("ALTER TABLE meter ADD userConsentVersion INTEGER");
        executeSql("UPDATE meter SET userConsentVersion=0");
    }

    /**
     * File.length() returns 0 for a file that does not exist, so a missing database reads as size
     * 0.
     */
    static long getDatabaseFileSize() {
        final String dbPath = getDatabasePath();
        final File dbFile = new File(dbPath);
        return dbFile.length();
    }

    private static void createUserDeviceTable() {
        executeSql("CREATE TABLE userDevice(id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, address TEXT, name TEXT, serviceTypes TEXT, heartRateEnabled INTEGER, bikeSpeedEnabled INTEGER, bikeCadenceEnabled INTEGER, bikePowerEnabled INTEGER, bikeSpeedIndoorsOnly BOOLEAN)");
    }

    /**
     * Returns a short text form of the file size. A missing file gives "no database", 0 gives
     * "zero bytes", 1 gives "1 byte" and 999 gives "999 bytes".
     */
    static String getDatabaseSizeDescription() {
        final String dbPath = getDatabasePath();
        final File dbFile = new File(dbPath);
        if (dbFile.exists()) {
            long size = dbFile.length();
            if (size == 0) {
                return "zero bytes";
            }
            if (size == 1) {
                return "1 byte";
            }
            if (size < 1000) {
                return AppUtils.format("%d bytes", size);
            }
            // The divisor is 1,000,000, not 1,048,576. So 1,500,000 bytes becomes 1.5, shown as
            // "1.500 MB", and 1000 bytes shows as "0.001 MB".
            return AppUtils.format("%.3f MB", (double) size / 1000000);
        }
        return "no database";
    }

    private static void addWeatherColumns() {
        executeSql("ALTER TABLE meter ADD weatherSig TEXT");
        executeSql("UPDATE meter SET weatherSig=''");
        executeSql("ALTER TABLE run ADD temp DOUBLE");
        executeSql("ALTER TABLE run ADD weatherSummary TEXT");
        SQLStatement stmt = new SQLStatement("UPDATE run SET temp=?, weatherSummary=''");
        // Every run row gets temp -200. The later step at schema version 382 turns rows holding
        // 0.0 into the same value.
        stmt.bindDouble(-200);
        stmt.step();
        stmt.close();
    }

    /**
     * Returns null for null input and for text the pattern cannot parse; a parse failure is
     * logged, not thrown.
     */
    static Timestamp parseDateFromUtcString(String stringDate) {
        // The shared formatter may have been left in the device zone by formatLocalDate, so it is
        // reset to the UTC zone before each parse.
        dateFormat.setTimeZone(timeZone);
        Timestamp utcDate = null;
        if (stringDate != null) {
            try {
                Date date = dateFormat.parse(stringDate);
                if (date != null) {
                    utcDate = new Timestamp(date);
                }
            } catch (ParseException e) {
                Logger.logFormatted("SQLStatement dateFromUTCSQLDateString", "%s", e.toString());
            }
        }
        return utcDate;
    }

    private static void applyBackupDefaultsForV392() {
        updateBackupSettings();
    }

    /**
     * If the meter row is missing, step returns false and columnString catches the out-of-bounds
     * read, so this returns null instead of throwing.
     */
    static String getDbIdentifier() {
        SQLStatement stmt = new SQLStatement("SELECT dbIdentifier FROM meter WHERE key=1");
        stmt.step();
        String identifier = stmt.columnString();
        stmt.close();
        return identifier;
    }

    private static void applyBackupDefaultsForV394() {
        updateBackupSettings();
    }

    /**
     * Returns 0 when the meter row is missing, through the same caught out-of-bounds read.
     */
    static int getDbVersion() {
        SQLStatement stmt = new SQLStatement("SELECT dbVersion FROM meter WHERE key=1");
        stmt.step();
        int dbVersion = stmt.columnInt();
        stmt.close();
        return dbVersion;
    }

    /**
     * A new statement for the SQL, to close after use.
     */
    static SQLStatement prepare(String sql) {
        return new SQLStatement(sql);
    }

    static boolean columnExists(String columnName, String tableName) {
        return hasColumn(columnName, tableName);
    }

    static String formatDate(Timestamp t) {
        return formatDateUtc(t);
    }

    static long getDatabaseSize() {
        return getDatabaseFileSize();
    }

    /**
     * Finalizes the cached statements; they are built again on their next use.
     */
    static void trimCache() {
        clearStatementCache();
    }

    static void release() {
        releaseStatics();
    }

    /**
     * bind, columnDate, readBoolean, readInt, readString and finish are aliases that forward
     * straight to the UTC-date, column and close methods below.
     */
    void bind(Timestamp time) {
        bindUtcDate(time);
    }

    Timestamp columnDate() {
        return columnUtcDate();
    }

    boolean readBoolean() {
        return columnBoolean();
    }

    int readInt() {
        return columnInt();
    }

    String readString() {
        return columnString();
    }

    void finish() {
        close();
    }

    /**
     * The post-increment compares the old depth, so only the first call of a nested group starts
     * the real transaction. The matching call is endTransactionIfOutermost.
     */
    static void beginTransaction() {
        if (transactionCount++ == 0) {
            database.beginTransaction();
        }
    }

    private static void noOpUpgrade385() {
    }

    private static void clearMapViewCache() {
        MapViewGoogle.clearCachedData();
    }

    /**
     * Used only for log messages: it appends each deferred string argument to the SQL text, using
     * ", " as the separator.
     */
    private String buildSqlWithArgs() {
        String sqlDisplay = sql;
        for (String argStr : (ArrayList<String>) deferredBindArgs) {
            sqlDisplay = AppUtils.appendPart(sqlDisplay, ", ", argStr);
        }
        return sqlDisplay;
    }

    private static void disableFacebookIfLinked() {
        // Both values come from the same row, read in SELECT order. The flag is turned off only
        // when the row was enabled and its uid is not empty.
        SQLStatement stmt = new SQLStatement("SELECT facebookEnabled, uid FROM facebook WHERE key=1");
        stmt.step();
        boolean enabled = stmt.columnBoolean();
        String accountId = stmt.columnString();
        stmt.close();
        if (enabled && AppUtils.isNotEmpty(accountId)) {
            executeSql("UPDATE facebook SET facebookEnabled=0 WHERE key=1");
        }
    }

    /**
     * Nothing in this class turns tracking off again once it is enabled.
     */
    static void enableChangeTracking() {
        changeTrackingEnabled = true;
    }

    /**
     * Runs a single statement with no bindings and ignores any result rows. The statement is
     * closed at once, so it leaves no entry in the active set.
     */
    static void executeSql(String sql) {
        SQLStatement stmt = new SQLStatement(sql);
        stmt.step();
        stmt.close();
    }

    private static void noOpUpgrade356() {
    }

    private static void migrateGpsErrorReduction() {
        SQLStatement stmt = new SQLStatement("SELECT gpsErrorReduction FROM settings WHERE key=1");
        stmt.step();
        // Only the On code is rewritten, to Auto; every other stored value is left as it is.
        AutoMode gpsErrorReduction = AutoMode.fromCode(stmt.columnInt());
        stmt.close();
        if (gpsErrorReduction == AutoMode.On) {
            stmt = new SQLStatement("UPDATE settings SET gpsErrorReduction=? WHERE key=1");
            stmt.bindInt(AutoMode.Auto.getCode());
            stmt.step();
            stmt.close();
        }
    }

    private static void noOpUpgrade384() {
    }

    private static void updateActivityTypeMaxSpeed() {
        // One converted speed value is written for all three walking kinds. The statement is
        // deactivated between kinds so each pass binds placeholders 1 and 2 again.
        final double maxWalkSpeed = AppUtils.convertSpeed(6);
        SQLStatement stmt = new SQLStatement("UPDATE activityType SET maxSpeed=? WHERE activityTypeID=?");
        stmt.bindDouble(maxWalkSpeed);
        stmt.bindInt(ActivityKind.Walk.getCode());
        stmt.step();
        stmt.deactivate();
        stmt.bindDouble(maxWalkSpeed);
        stmt.bindInt(ActivityKind.Hike.getCode());
        stmt.step();
        stmt.deactivate();
        stmt.bindDouble(maxWalkSpeed);
        stmt.bindInt(ActivityKind.NordicWalk.getCode());
        stmt.step();
        stmt.close();
    }

    /**
     * The normal, non-temporary location of the database file.
     */
    static String getDatabasePath() {
        return resolveDatabasePath(false);
    }

    /**
     * Builds the path as the directory plus "/Meter.db" and creates the directory first if it is
     * missing. It returns null when AppUtils gives no directory.
     */
    static String resolveDatabasePath(boolean useTemp) {
        String dbPath = null;
        String dbDir = AppUtils.getDatabaseDirectory(useTemp);
        if (dbDir != null) {
            File dir = new File(dbDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            dbPath = dbDir + "/Meter.db";
        }
        return dbPath;
    }

    /**
     * Returns the same instance every time for identical SQL text, creating it on first request.
     * Callers should deactivate it between uses. Closing it only finalizes it; it stays in the map
     * and is prepared again on its next bind or step.
     */
    static SQLStatement getCachedStatement(String sql) {
        if (statementCache == null) {
            // A null map means initializeStatics has not run or releaseStatics has already run.
            throw new AppException("cacheMap is null");
        }
        SQLStatement stmt = (SQLStatement) statementCache.get(sql);
        if (stmt == null) {
            stmt = new SQLStatement(sql);
            statementCache.put(sql, stmt);
        }
        return stmt;
    }

    /**
     * Classifies the stored schema version against the range this code accepts. A missing meter
     * table gives NoMeterTable. For example, 348 gives TooOld, 349 through 403 give Convert, 404
     * gives None and 405 gives TooNew.
     */
    static DbErrorCode checkDatabaseVersion() {
        final int maxDbVersion = 404;
        final int minDbVersion = 349;
        DbErrorCode errorCode = DbErrorCode.None;
        if (hasTable("meter")) {
            SQLStatement stmt = new SQLStatement("SELECT dbVersion FROM meter WHERE key=1");
            stmt.step();
            int dbVersion = stmt.columnInt();
            stmt.close();
            if (dbVersion < maxDbVersion) {
                if (dbVersion < minDbVersion) {
                    errorCode = DbErrorCode.TooOld;
                } else {
                    errorCode = DbErrorCode.Convert;
                }
            } else if (dbVersion > maxDbVersion) {
                errorCode = DbErrorCode.TooNew;
            }
        } else {
            errorCode = DbErrorCode.NoMeterTable;
        }
        return errorCode;
    }

    /**
     * Only logs warnings. Each of the 14 tables is checked for existence and then for at least one
     * row, and nothing is created or repaired.
     */
    static void checkRequiredTables() {
        final int tableCount = 14;
        String[] tableNames = {"meter", "settings", "support", "register", "announcements", "twitter", "facebook", "dailymile", "emailUpdates",
                "calendar", "notify", "backup", "strava", "myFitnessPal"};
        // tableCount must match the length of tableNames, or the loop will skip names or run past
        // the end of the array.
        for (int k = 0; k < tableCount; ++k) {
            String tableName = tableNames[k];
            if (hasTable(tableName)) {
                if (!hasRecords(tableName)) {
                    Logger.logFormatted("SQLStatement checkDatabase", "WARNING: \"%s\" record missing", tableName);
                }
            } else {
                Logger.logFormatted("SQLStatement checkDatabase", "WARNING: \"%s\" table missing", tableName);
            }
        }
    }

    /**
     * Goes straight to the connection with a raw query, not through a statement object, and reads
     * the row id as an int.
     */
    static int lastInsertRowId() {
        final String SQL_QUERY = "SELECT last_insert_rowid()";
        Cursor cursor = database.rawQuery(SQL_QUERY, null);
        cursor.moveToFirst();
        int recordID = cursor.getInt(0);
        cursor.close();
        return recordID;
    }

    /**
     * Sets up the static state before openDatabase, because openDatabase itself runs SQL through
     * statement objects. Those need the active set to exist, since the constructor's deactivate
     * throws while it is null.
     */
    static void initializeStatics() {
        Logger.logDebug("SQLStatement init");
        released = false;
        pendingConstantsRefresh = false;
        pendingActivityTypesRefresh = false;
        dateFormatPattern = "yyyy-MM-dd HH:mm:ss.SSS";
        dateFormat = new SimpleDateFormat(SQLStatement.dateFormatPattern, AppUtils.defaultLocale);
        timeZone = AppUtils.utcTimeZone;
        activeStatements = new HashSet();
        statementCache = new HashMap();
        openDatabase();
        TraceLog.log("SQLStatement.classInit");
    }

    /**
     * Logs the transaction depth, the current thread kind and the SQL of every statement still in
     * the active set. Failing steps call it to aid diagnosis.
     */
    private static void logDatabaseStatus() {
        Logger.logFormatted("SQLStatement logDatabaseStatus", "transactionCount: %d", transactionCount);
        Logger.logFormatted("SQLStatement logDatabaseStatus", "thread: %s", (AppUtils.isOnMainThread() ? "main" : "background"));
        Iterator iter = activeStatements.iterator();
        while (iter.hasNext()) {
            SQLStatement stmt = (SQLStatement) iter.next();
            Logger.logFormatted("SQLStatement logDatabaseStatus", "active: %s", stmt.sql);
        }
    }

    private static void addAndroidPurchaseTable() {
        executeSql("CREATE TABLE androidPurchase(id INTEGER PRIMARY KEY AUTOINCREMENT, purchaseTime TIMESTAMP, orderId TEXT, packageName TEXT, productId TEXT, originalPurchaseTime TIMESTAMP, purchaseState INTEGER, token TEXT, signature TEXT, isAutoRenewing BOOLEAN, json TEXT)");
    }

    /**
     * Reports whether the statement cache exists, which is true between initializeStatics and
     * releaseStatics.
     */
    static boolean isDatabaseOpen() {
        return statementCache != null;
    }

    /**
     * Adds the SQL and its deferred arguments to the message, so a failed column read can be
     * traced to its query.
     */
    private void logException(String methodName, Exception e) {
        Logger.logFormatted(methodName, "exception, %s, %s", e.toString(), buildSqlWithArgs());
    }

    private static void addBackupEnabledAndName() {
        executeSql("ALTER TABLE backup ADD enabled BOOLEAN");
        executeSql("ALTER TABLE backup ADD name TEXT");
        executeSql("UPDATE backup SET enabled=0, name=''");
    }

    /**
     * Besides deactivating each statement still in use, this also finalizes it, so the next bind
     * or step prepares it afresh.
     */
    static void resetAllStatements() {
        if (activeStatements != null && !activeStatements.isEmpty()) {
            // deactivate() removes the statement from the set, so iterate over a copy
            Iterator iter = new ArrayList(activeStatements).iterator();
            while (iter.hasNext()) {
                SQLStatement stmt = (SQLStatement) iter.next();
                stmt.deactivate();
                stmt.finalizeStatement();
            }
        }
    }

    private static void openDatabase() {
        final String dbPath = getDatabasePath();
        // Existence must be checked before opening, because CREATE_IF_NECESSARY creates the file
        // and would hide that it is new.
        boolean dbExists = new File(dbPath).exists();
        database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        executeSql("PRAGMA journal_mode=DELETE");
        if (!dbExists) {
            AssetManager assetMgr = MeterApplication.getAppContext().getAssets();
            // A new file is seeded from the schema.txt asset inside one transaction, and
            // databaseSeeded is set only after the whole script has run.
            try (InputStream schemaStream = assetMgr.open("schema.txt");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(schemaStream, StandardCharsets.UTF_8))) {
                beginTransaction();
                String sql;
                while ((sql = reader.readLine()) != null) {
                    // Each line that contains a semicolon is run as one complete statement, and
                    // lines without one are skipped. So every statement in the script must sit on
                    // a single line.
                    if (sql.contains(";")) {
                        database.execSQL(sql);
                    }
                }
                endTransactionIfOutermost();
                AppUtils.databaseSeeded = true;
            } catch (IOException e) {
            }
        }
        checkDatabaseSchema();
    }

    private static void addRunBatteryLevel() {
        executeSql("ALTER TABLE run ADD batteryLevel DOUBLE");
        executeSql("UPDATE run SET batteryLevel=-1.0");
        FriendsStore.includeBatteryLevel = true;
    }

    /**
     * Tears down in a fixed order. It finalizes cached statements, then any statements still
     * active, then closes the connection, and only then nulls the statics. After this,
     * constructing a statement throws, and isDatabaseOpen returns false.
     */
    static void releaseStatics() {
        released = true;
        clearStatementCache();
        // The count is captured before the set is cleared, so the warning after the close can
        // still report it.
        int unfinalizedStatementCount = activeStatements.size();
        if (unfinalizedStatementCount > 0) {
            Iterator iter = activeStatements.iterator();
            while (iter.hasNext()) {
                SQLStatement stmt = (SQLStatement) iter.next();
                Logger.logFormatted("SQLStatement", "unfinalized statement: %s", stmt.sql);
                stmt.finalizeStatement();
            }
        }
        activeStatements.clear();
        closeDatabase();
        if (unfinalizedStatementCount > 0) {
            Logger.logPair("SQLStatement", "unfinalized statements");
        }
        if (transactionCount > 0) {
            Logger.logPair("SQLStatement", "transaction count nonzero");
        }
        SQLStatement.dateFormatPattern = null;
        SQLStatement.dateFormat = null;
        SQLStatement.timeZone = null;
        SQLStatement.activeStatements = null;
        SQLStatement.statementCache = null;
        TraceLog.log("SQLStatement.classRelease");
    }

    /**
     * Called at the start of every bind and step. A modifying statement is compiled once, and
     * compile errors are logged and rethrown. Every other statement gets an empty argument list if
     * it has none.
     */
    private void prepareStatement() {
        if (isModifying && compiledStatement == null) {
            try {
                compiledStatement = database.compileStatement(sql);
            } catch (SQLException e) {
                Logger.logFormatted("SQLStatement prepare", "exception, %s", e.getMessage());
                throw e;
            }
        }
        if (compiledStatement == null && deferredBindArgs == null) {
            deferredBindArgs = new ArrayList();
        }
    }

    private static void addSensorBikeSpeedIndoorsOnly() {
        executeSql("ALTER TABLE sensor ADD bikeSpeedIndoorsOnly BOOLEAN");
        executeSql("UPDATE sensor SET bikeSpeedIndoorsOnly=0");
    }

    static boolean isReleased() {
        return released;
    }

    /**
     * Readies a statement for reuse with new arguments. A compiled statement keeps its compiled
     * form and only drops its bindings. A cursor statement closes its cursor, so the next step
     * runs a new query with the new arguments, starting from the first row.
     */
    private void resetBindings() {
        if (compiledStatement != null) {
            compiledStatement.clearBindings();
            bindIndex = 0;
        } else {
            if (deferredBindArgs != null) {
                deferredBindArgs.clear();
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            needsMoveToFirst = true;
            columnIndex = 0;
        }
    }

    private static void createBlobStoreTable() {
        executeSql("CREATE TABLE blobStore(blobID INTEGER PRIMARY KEY, blob BLOB)");
    }

    /**
     * Finalizes each cached statement and empties the map, but keeps the map itself, so the
     * database still counts as open.
     */
    private static void clearStatementCache() {
        if (statementCache != null) {
            Iterator iter = statementCache.keySet().iterator();
            while (iter.hasNext()) {
                String sql = (String) iter.next();
                SQLStatement stmt = (SQLStatement) statementCache.get(sql);
                if (stmt != null) {
                    stmt.finalizeStatement();
                }
            }
            statementCache.clear();
        }
    }

    /**
     * Rewrites the stored CSV of graph ids, replacing the three calorie ids with their rate forms
     * in the same positions. The row is written only when at least one id changed.
     */
    private static void updateGraphViewDisplayIds() {
        SQLStatement stmt = new SQLStatement("SELECT graphViewDisplayIDs FROM settings WHERE key=1");
        stmt.step();
        String idCsv = stmt.columnString();
        stmt.close();
        ArrayList oldIds = GraphType.parseList(idCsv);
        ArrayList newIds = new ArrayList();
        boolean modified = false;
        for (GraphType id : (ArrayList<GraphType>) oldIds) {
            GraphType newId;
            switch (id) {
                case CaloriesByDistance:
                    newId = GraphType.CaloriesRateByDistance;
                    modified = true;
                    break;
                case CaloriesByTime:
                    newId = GraphType.CaloriesRateByTime;
                    modified = true;
                    break;
                case CaloriesByRunTime:
                    newId = GraphType.CaloriesRateByRunTime;
                    modified = true;
                    break;
                default:
                    newId = id;
                    break;
            }
            newIds.add(newId);
        }
        if (modified) {
            String newIdCsv = GraphType.toCsv(newIds);
            stmt = new SQLStatement("UPDATE settings SET graphViewDisplayIDs=? WHERE key=1");
            stmt.bindString(newIdCsv);
            stmt.step();
            stmt.close();
        }
    }

    /**
     * Sets the connection to null, so any later query throws until openDatabase runs again.
     */
    private static void closeDatabase() {
        database.close();
        database = null;
    }

    private static void addMeterDbIdentifier() {
        executeSql("ALTER TABLE meter ADD dbIdentifier TEXT");
        executeSql("UPDATE meter SET dbIdentifier=''");
    }

    /**
     * Shared by the upgrade steps for schema versions 392 and 394, which write the same backup
     * values.
     */
    private static void updateBackupSettings() {
        SQLStatement stmt = new SQLStatement("UPDATE backup SET autoSaveFrequency=?, useCellular=? WHERE key=1");
        stmt.bindInt(10);
        stmt.bindBoolean(true);
        stmt.step();
        stmt.close();
    }

    private static void recreateDeviceTable() {
        executeSql("DROP TABLE userDevice");
        executeSql("CREATE TABLE device(id INTEGER PRIMARY KEY AUTOINCREMENT, connectionParams TEXT, name TEXT, heartRateEnabled INTEGER, bikeSpeedEnabled INTEGER, bikeCadenceEnabled INTEGER, bikePowerEnabled INTEGER, bikeSpeedIndoorsOnly BOOLEAN)");
    }

    /**
     * Only a weight of zero or less is replaced; any positive stored weight is kept.
     */
    private static void updateWeightDefault() {
        SQLStatement stmt = new SQLStatement("SELECT appWeightMeasure, weight FROM settings WHERE key=1");
        stmt.step();
        // Columns are read in SELECT order: first the unit, then the weight.
        WeightUnit weightUnit = WeightUnit.fromValue(stmt.columnInt());
        double weight = stmt.columnDouble();
        stmt.close();
        if (weight <= 0) {
            stmt = new SQLStatement("UPDATE settings SET weight=? WHERE key=1");
            // The Pounds unit stores the first literal and any other unit stores 65.
            stmt.bindDouble((weightUnit == WeightUnit.Pounds) ? 63.502931800000006 : 65);
            stmt.step();
            stmt.close();
        }
    }

    /**
     * Copies each device row into a new table, then drops the old table and renames the new one.
     * Ids are renumbered 0, 1, 2 and so on in the old id order, and every row gets the Normal
     * pedal mode.
     */
    private static void migrateDeviceTable() {
        executeSql("CREATE TABLE newDevice(id INTEGER PRIMARY KEY, connectionParams TEXT, name TEXT, heartRateEnabled INTEGER, bikeSpeedEnabled INTEGER, bikeCadenceEnabled INTEGER, bikePowerEnabled INTEGER, bikeSpeedIndoorsOnly BOOLEAN, bikePowerMode INTEGER)");

        SQLStatement oldDevice = new SQLStatement("SELECT connectionParams, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, bikeSpeedIndoorsOnly FROM device ORDER BY id");
        // This INSERT comes from the shared cache, so it is deactivated after each row and closed
        // at the end like any other statement.
        SQLStatement newDevice = getCachedStatement("INSERT INTO newDevice(id, connectionParams, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, bikeSpeedIndoorsOnly, bikePowerMode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
        int id = 0;
        while (oldDevice.step()) {
            String connectionParams = oldDevice.columnString();
            String name = oldDevice.columnString();
            int heartRateEnabled = oldDevice.columnInt();
            int bikeSpeedEnabled = oldDevice.columnInt();
            int bikeCadenceEnabled = oldDevice.columnInt();
            int bikePowerEnabled = oldDevice.columnInt();
            boolean bikeSpeedIndoorsOnly = oldDevice.columnBoolean();

            newDevice.bindInt(id++);
            newDevice.bindString(connectionParams);
            newDevice.bindString(name);
            newDevice.bindInt(heartRateEnabled);
            newDevice.bindInt(bikeSpeedEnabled);
            newDevice.bindInt(bikeCadenceEnabled);
            newDevice.bindInt(bikePowerEnabled);
            newDevice.bindBoolean(bikeSpeedIndoorsOnly);
            newDevice.bindInt(SensorInfo.PedalMode.Normal.getCode());
            newDevice.step();
            // Deactivating after each row clears the nine bindings, so the next row starts again
            // at placeholder 1.
            newDevice.deactivate();
        }
        oldDevice.close();
        newDevice.close();
        executeSql("DROP TABLE device");
        executeSql("ALTER TABLE newDevice RENAME TO device");
    }

    private static void markSetupStepShown() {
        SetupStep.shown = true;
    }

    /**
     * Rebuilds the device table, replacing the single pedal mode column with a pedal side and a
     * power scale. Unlike the earlier device copy, ids are carried over unchanged.
     */
    private static void migrateDeviceWithPowerContribution() {
        executeSql("CREATE TABLE newDevice(id INTEGER PRIMARY KEY, connectionParams TEXT, name TEXT, heartRateEnabled INTEGER, bikeSpeedEnabled INTEGER, bikeCadenceEnabled INTEGER, bikePowerEnabled INTEGER, bikeSpeedIndoorsOnly BOOLEAN, bikePowerContribution INTEGER, bikePowerScale DOUBLE)");
        SQLStatement oldDevice = new SQLStatement("SELECT id, connectionParams, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, bikeSpeedIndoorsOnly, bikePowerMode FROM device ORDER BY id ASC");
        SQLStatement newDevice = new SQLStatement("INSERT INTO newDevice(id, connectionParams, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, bikeSpeedIndoorsOnly, bikePowerContribution, bikePowerScale) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        while (oldDevice.step()) {
            int id = oldDevice.columnInt();
            String connectionParams = oldDevice.columnString();
            String name = oldDevice.columnString();
            int heartRateEnabled = oldDevice.columnInt();
            int bikeSpeedEnabled = oldDevice.columnInt();
            int bikeCadenceEnabled = oldDevice.columnInt();
            int bikePowerEnabled = oldDevice.columnInt();
            boolean bikeSpeedIndoorsOnly = oldDevice.columnBoolean();
            SensorInfo.PedalMode pedalMode = SensorInfo.PedalMode.fromCode(oldDevice.columnInt());
            SensorInfo.PedalSide pedalSide;
            double powerScale;
            // Left becomes Left with scale 1, and Right becomes Right with scale 1. Double becomes
            // Total with scale 2, Half becomes Total with scale 0.5, and any other mode becomes
            // Total with scale 1.
            switch (pedalMode) {
                case Left: {
                    pedalSide = SensorInfo.PedalSide.Left;
                    powerScale = 1;
                }
                break;
                case Right: {
                    pedalSide = SensorInfo.PedalSide.Right;
                    powerScale = 1;
                }
                break;
                case Double: {
                    pedalSide = SensorInfo.PedalSide.Total;
                    powerScale = 2;
                }
                break;
                case Half: {
                    pedalSide = SensorInfo.PedalSide.Total;
                    powerScale = 0.5;
                }
                break;
                default: {
                    pedalSide = SensorInfo.PedalSide.Total;
                    powerScale = 1;
                }
                break;
            }
            newDevice.bindInt(id);
            newDevice.bindString(connectionParams);
            newDevice.bindString(name);
            newDevice.bindInt(heartRateEnabled);
            newDevice.bindInt(bikeSpeedEnabled);
            newDevice.bindInt(bikeCadenceEnabled);
            newDevice.bindInt(bikePowerEnabled);
            newDevice.bindBoolean(bikeSpeedIndoorsOnly);
            newDevice.bindInt(pedalSide.getCode());
            newDevice.bindDouble(powerScale);
            newDevice.step();
            newDevice.deactivate();
        }
        oldDevice.close();
        newDevice.close();
        executeSql("DROP TABLE device");
        executeSql("ALTER TABLE newDevice RENAME TO device");
    }

    /**
     * Puts the shared formatter into the device zone, so the next UTC user must set its own zone
     * again, as formatDateUtc and parseDateFromUtcString do.
     */
    private static String formatLocalDate(Timestamp t) {
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(t);
    }

    private static void createFriendsTable() {
        executeSql("CREATE TABLE friends(key INTEGER PRIMARY KEY, friendsEnabled BOOLEAN, friendsSettings TEXT, friendsList TEXT)");
        executeSql("INSERT INTO friends (key) VALUES (1)");
        executeSql("UPDATE friends SET friendsEnabled=1, friendsSettings='', friendsList='' WHERE key=1");
    }

    /**
     * Read on each call, so a change to the device time zone applies to the next bind.
     */
    private static TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }

    private static void addRunShareWithFriendsTime() {
        executeSql("ALTER TABLE run ADD shareWithFriendsTime TIMESTAMP");
        executeSql("CREATE INDEX idxRunShareWithFriendsTime ON run (shareWithFriendsTime)");
        executeSql("UPDATE run SET shareWithFriendsTime=''");
    }

    /**
     * Formats with the pattern set in initializeStatics, yyyy-MM-dd HH:mm:ss.SSS, in the UTC zone.
     */
    static String formatDateUtc(Timestamp t) {
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(t);
    }

    private static void addFriendsUiEnabled() {
        executeSql("ALTER TABLE friends ADD friendsUIEnabled BOOLEAN");
        executeSql("UPDATE friends SET friendsUIEnabled=0 WHERE key=1");
    }

    /**
     * Takes the column names from the result set of a query that returns at most one row. This
     * works on an empty table too, because a cursor reports its columns even when it has no rows.
     * getColumnIndex returns -1 for a name that is not there.
     */
    static boolean hasColumn(String columnName, String tableName) {
        String sql = "SELECT * FROM " + tableName + " LIMIT 0,1";
        Cursor c = database.rawQuery(sql, null);
        final boolean hasColumn = (c.getColumnIndex(columnName) >= 0);
        c.close();
        return hasColumn;
    }

    private static void addAltitudeGrade() {
        executeSql("ALTER TABLE altitude ADD grade DOUBLE");
        executeSql("UPDATE altitude SET grade=0.0");
        executeSql("ALTER TABLE run ADD altitudeHasGrade BOOLEAN");
        executeSql("UPDATE run SET altitudeHasGrade=0");
    }

    private static void noOpUpgrade390() {
    }

    /**
     * Runs or advances the statement once. For INSERT it returns true when a row id was returned.
     * For UPDATE and DELETE it returns true after they run. For cursor SQL it returns true while a
     * current row exists. The statement is added to the active set before running, so an error can
     * be traced to it.
     */
    private boolean stepStatement(boolean postChange) {
        boolean moreData = false;
        if (!AppUtils.isOnMainThread()) {
            Logger.logFormatted("SQLStatement step", "not on main thread, %s", AppUtils.threadName());
            logDatabaseStatus();
        }
        prepareStatement();
        activeStatements.add(this);
        // disk I/O errors are retried, giving up on the fifth attempt
        if (compiledStatement != null) {
            if (isInsert) {
                // k counts attempts. Only SQLiteDiskIOException is retried, so any other exception
                // leaves the loop on the first try.
                for (int k = 1; ; ++k) {
                    try {
                        long insertRowId = compiledStatement.executeInsert();
                        // executeInsert returns -1 when no row was inserted, and in that case step
                        // returns false.
                        if (insertRowId >= 0) {
                            moreData = true;
                        }
                        break;
                    } catch (SQLiteDiskIOException e) {
                        if (k == 5) {
                            Logger.logFormatted("SQLStatement step", "executeInsert(), exception, %s", e.toString());
                            logDatabaseStatus();
                            throw e;
                        }
                    }
                }
            } else if (isUpdate || isDelete) {
                for (int k = 1; ; ++k) {
                    try {
                        compiledStatement.executeUpdateDelete();
                        break;
                    } catch (SQLiteDiskIOException e) {
                        if (k == 5) {
                            Logger.logFormatted("SQLStatement step", "executeUpdateDelete(), exception, %s", e.toString());
                            logDatabaseStatus();
                            throw e;
                        }
                    }
                }
                moreData = true;
            }
        } else {
            // The query runs only on the first step after a reset, so the arguments bound before
            // that step are the ones used.
            if (cursor == null) {
                cursor = TrackedCursor.query(database, sql, (String[]) deferredBindArgs.toArray(new String[0]));
            }
            if (needsMoveToFirst) {
                for (int k = 1; ; ++k) {
                    try {
                        cursor.moveToFirst();
                        break;
                    } catch (SQLiteDiskIOException e) {
                        if (k == 5) {
                            Logger.logFormatted("SQLStatement step", "moveToFirst(), exception, %s", e.toString());
                            logDatabaseStatus();
                            throw e;
                        }
                    }
                }
                needsMoveToFirst = false;
            } else {
                cursor.moveToNext();
            }
            // Every new row starts reading at the first column again.
            columnIndex = 0;
            // An empty result leaves the cursor after the last row at once, so the first step
            // returns false.
            moreData = !cursor.isAfterLast();
        }
        // Only modifying statements can set the flag, and only when change tracking has been
        // enabled.
        if (isModifying && postChange && changeTrackingEnabled) {
            dataChanged = true;
        }
        return moreData;
    }

    private static void addRunIntervalPowerBalance() {
        executeSql("ALTER TABLE runInterval ADD importAvgPowerBalance INTEGER");
        executeSql("UPDATE runInterval SET importAvgPowerBalance=-1");
    }

    /**
     * step returns true only when sqlite_master has a table entry with this exact name.
     */
    static boolean hasTable(String tableName) {
        SQLStatement stmt = new SQLStatement("SELECT name FROM sqlite_master WHERE type='table' AND name=?");
        stmt.bindString(tableName);
        boolean tableFound = stmt.step();
        stmt.close();
        return tableFound;
    }

    private static void addEmailUpdatesIncludeSystem() {
        executeSql("ALTER TABLE emailUpdates ADD includeSystem BOOLEAN");
        executeSql("UPDATE emailUpdates SET includeSystem=0");
    }

    /**
     * Returns true only when COUNT(*) is greater than zero.
     */
    static boolean hasRecords(String tableName) {
        final String sql = AppUtils.format("SELECT COUNT(*) FROM %s", tableName);
        SQLStatement stmt = new SQLStatement(sql);
        stmt.step();
        int recordCount = stmt.columnInt();
        stmt.close();
        return recordCount > 0;
    }

    private static void addSettingsMapSmoothPaths() {
        executeSql("ALTER TABLE settings ADD mapSmoothPaths INTEGER");
        executeSql("UPDATE settings SET mapSmoothPaths=1");
        executeSql("UPDATE register SET emailAddr='', firstName='', lastName='' WHERE key=1");
    }

    /**
     * Unlike resetBindings, this closes the compiled statement and discards the argument list. The
     * next bind or step therefore compiles again or makes a new list.
     */
    private void finalizeStatement() {
        if (compiledStatement != null) {
            compiledStatement.clearBindings();
            compiledStatement.close();
            compiledStatement = null;
            bindIndex = 0;
        } else {
            if (deferredBindArgs != null) {
                deferredBindArgs = null;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            needsMoveToFirst = true;
            columnIndex = 0;
        }
    }

    /**
     * Copies sensor rows into a new table with renamed columns and an added pedal mode column,
     * then drops the old table and renames the new one. The SELECT has no ORDER BY, so the new ids
     * 0, 1, 2 and so on follow the order in which the cursor returns the rows.
     */
    private static void migrateSensorTable() {
        executeSql("CREATE TABLE newSensor(id INTEGER PRIMARY KEY, networkType INTEGER, antDeviceNumber INTEGER, antTransmissionType INTEGER, btleDeviceUUID TEXT, sensorType INTEGER, sensorSubtype INTEGER, name TEXT, heartRateEnabled INTEGER, bikeSpeedEnabled INTEGER, bikeCadenceEnabled INTEGER, bikePowerEnabled INTEGER, displayEnabled INTEGER, elevationEnabled INTEGER, temperatureEnabled INTEGER, antBridgeEnabled INTEGER, bikeSpeedIndoorsOnly BOOLEAN, bikePowerMode INTEGER)");
        SQLStatement oldSensor = new SQLStatement("SELECT abNetworkTypeID, antDeviceID, antTransmissionType, btleDeviceUUID, abSensorTypeID, abSensorSubtypeID, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, displayEnabled, elevationEnabled, temperatureEnabled, antBridgeEnabled, bikeSpeedIndoorsOnly FROM sensor");
        SQLStatement newSensor = new SQLStatement("INSERT INTO newSensor(id, networkType, antDeviceNumber, antTransmissionType, btleDeviceUUID, sensorType, sensorSubtype, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, displayEnabled, elevationEnabled, temperatureEnabled, antBridgeEnabled, bikeSpeedIndoorsOnly, bikePowerMode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        int id = 0;
        while (oldSensor.step()) {
            int networkType = oldSensor.columnInt();
            int antDeviceNumber = oldSensor.columnInt();
            int antDeviceType = oldSensor.columnInt();
            String btleDeviceUUID = oldSensor.columnString();
            int sensorType = oldSensor.columnInt();
            int sensorSubtype = oldSensor.columnInt();
            String name = oldSensor.columnString();
            int heartRateEnabled = oldSensor.columnInt();
            int bikeSpeedEnabled = oldSensor.columnInt();
            int bikeCadenceEnabled = oldSensor.columnInt();
            int bikePowerEnabled = oldSensor.columnInt();
            int displayEnabled = oldSensor.columnInt();
            int elevationEnabled = oldSensor.columnInt();
            int temperatureEnabled = oldSensor.columnInt();
            int antBridgeEnabled = oldSensor.columnInt();
            boolean bikeSpeedIndoorsOnly = oldSensor.columnBoolean();

            newSensor.bindInt(id++);
            newSensor.bindInt(networkType);
            newSensor.bindInt(antDeviceNumber);
            newSensor.bindInt(antDeviceType);
            newSensor.bindString(btleDeviceUUID);
            newSensor.bindInt(sensorType);
            newSensor.bindInt(sensorSubtype);
            newSensor.bindString(name);
            newSensor.bindInt(heartRateEnabled);
            newSensor.bindInt(bikeSpeedEnabled);
            newSensor.bindInt(bikeCadenceEnabled);
            newSensor.bindInt(bikePowerEnabled);
            newSensor.bindInt(displayEnabled);
            newSensor.bindInt(elevationEnabled);
            newSensor.bindInt(temperatureEnabled);
            newSensor.bindInt(antBridgeEnabled);
            newSensor.bindBoolean(bikeSpeedIndoorsOnly);
            newSensor.bindInt(SensorInfo.PedalMode.Normal.getCode());
            newSensor.step();
            newSensor.deactivate();
        }
        oldSensor.close();
        newSensor.close();
        executeSql("DROP TABLE sensor");
        executeSql("ALTER TABLE newSensor RENAME TO sensor");
    }

    /**
     * Only lookup rows with a resolution below 50 get new bounds, computed around their stored
     * point with a size of 50. Other rows keep their current bounds.
     */
    private static void upgradeElevationLookup() {
        SQLStatement lookupQuery = new SQLStatement("SELECT id, lat, lng, resolution FROM elevationLookup");
        SQLStatement boundsUpdate = new SQLStatement("UPDATE elevationLookup SET nwLat=?, nwLng=?, seLat=?, seLng=? WHERE id=?");
        while (lookupQuery.step()) {
            int id = lookupQuery.columnInt();
            double lat = lookupQuery.columnDouble();
            double lng = lookupQuery.columnDouble();
            double resolution = lookupQuery.columnDouble();
            if (resolution < 50) {
                AppUtils.LatLngPair nwSePair = AppUtils.boundsAround(lat, lng, 50);
                double nwLat = nwSePair.northWest.latitude;
                double nwLng = nwSePair.northWest.longitude;
                double seLat = nwSePair.southEast.latitude;
                double seLng = nwSePair.southEast.longitude;
                boundsUpdate.bindDouble(nwLat);
                boundsUpdate.bindDouble(nwLng);
                boundsUpdate.bindDouble(seLat);
                boundsUpdate.bindDouble(seLng);
                boundsUpdate.bindInt(id);
                boundsUpdate.step();
                // Clears the five bindings, so the next matching row binds from placeholder 1
                // again.
                boundsUpdate.deactivate();
            }
        }
        lookupQuery.close();
        boundsUpdate.close();
    }

    /**
     * Same change from pedal mode to side and scale as in the device migration, applied to
     * sensors, with ids kept unchanged.
     */
    private static void migrateSensorWithPower() {
        executeSql("CREATE TABLE newSensor(id INTEGER PRIMARY KEY, networkType INTEGER, antDeviceNumber INTEGER, antTransmissionType INTEGER, btleDeviceUUID TEXT, sensorType INTEGER, sensorSubtype INTEGER, name TEXT, heartRateEnabled INTEGER, bikeSpeedEnabled INTEGER, bikeCadenceEnabled INTEGER, bikePowerEnabled INTEGER, displayEnabled INTEGER, elevationEnabled INTEGER, temperatureEnabled INTEGER, antBridgeEnabled INTEGER, bikeSpeedIndoorsOnly BOOLEAN, bikePowerContribution INTEGER, bikePowerScale DOUBLE)");
        SQLStatement oldSensor = new SQLStatement("SELECT id, networkType, antDeviceNumber, antTransmissionType, btleDeviceUUID, sensorType, sensorSubtype, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, displayEnabled, elevationEnabled, temperatureEnabled, antBridgeEnabled, bikeSpeedIndoorsOnly, bikePowerMode FROM sensor ORDER BY id ASC");
        SQLStatement newSensor = new SQLStatement("INSERT INTO newSensor(id, networkType, antDeviceNumber, antTransmissionType, btleDeviceUUID, sensorType, sensorSubtype, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, displayEnabled, elevationEnabled, temperatureEnabled, antBridgeEnabled, bikeSpeedIndoorsOnly, bikePowerContribution, bikePowerScale) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        while (oldSensor.step()) {
            int id = oldSensor.columnInt();
            int networkType = oldSensor.columnInt();
            int antDeviceNumber = oldSensor.columnInt();
            int antDeviceType = oldSensor.columnInt();
            String btleDeviceUUID = oldSensor.columnString();
            int sensorType = oldSensor.columnInt();
            int sensorSubtype = oldSensor.columnInt();
            String name = oldSensor.columnString();
            int heartRateEnabled = oldSensor.columnInt();
            int bikeSpeedEnabled = oldSensor.columnInt();
            int bikeCadenceEnabled = oldSensor.columnInt();
            int bikePowerEnabled = oldSensor.columnInt();
            int displayEnabled = oldSensor.columnInt();
            int elevationEnabled = oldSensor.columnInt();
            int temperatureEnabled = oldSensor.columnInt();
            int antBridgeEnabled = oldSensor.columnInt();
            boolean bikeSpeedIndoorsOnly = oldSensor.columnBoolean();
            SensorInfo.PedalMode pedalMode = SensorInfo.PedalMode.fromCode(oldSensor.columnInt());
            SensorInfo.PedalSide pedalSide;
            double powerScale;
            switch (pedalMode) {
                case Left: {
                    pedalSide = SensorInfo.PedalSide.Left;
                    powerScale = 1;
                }
                break;
                case Right: {
                    pedalSide = SensorInfo.PedalSide.Right;
                    powerScale = 1;
                }
                break;
                case Double: {
                    pedalSide = SensorInfo.PedalSide.Total;
                    powerScale = 2;
                }
                break;
                case Half: {
                    pedalSide = SensorInfo.PedalSide.Total;
                    powerScale = 0.5;
                }
                break;
                default: {
                    pedalSide = SensorInfo.PedalSide.Total;
                    powerScale = 1;
                }
                break;
            }

            newSensor.bindInt(id);
            newSensor.bindInt(networkType);
            newSensor.bindInt(antDeviceNumber);
            newSensor.bindInt(antDeviceType);
            newSensor.bindString(btleDeviceUUID);
            newSensor.bindInt(sensorType);
            newSensor.bindInt(sensorSubtype);
            newSensor.bindString(name);
            newSensor.bindInt(heartRateEnabled);
            newSensor.bindInt(bikeSpeedEnabled);
            newSensor.bindInt(bikeCadenceEnabled);
            newSensor.bindInt(bikePowerEnabled);
            newSensor.bindInt(displayEnabled);
            newSensor.bindInt(elevationEnabled);
            newSensor.bindInt(temperatureEnabled);
            newSensor.bindInt(antBridgeEnabled);
            newSensor.bindBoolean(bikeSpeedIndoorsOnly);
            newSensor.bindInt(pedalSide.getCode());
            newSensor.bindDouble(powerScale);
            newSensor.step();
            newSensor.deactivate();
        }
        oldSensor.close();
        newSensor.close();
        executeSql("DROP TABLE sensor");
        executeSql("ALTER TABLE newSensor RENAME TO sensor");
    }

    private static void updateActivityTypeRateThreshold() {
        // Cycle gets 5 only for the MountainCycle kind; Cycle, Car, Train, Plane and Motorcycle
        // each get 3.
        SQLStatement stmt = new SQLStatement("UPDATE activityType SET rateTimeThreshold=? WHERE activityTypeID=?");
        stmt.bindDouble(3);
        stmt.bindInt(ActivityKind.Cycle.getCode());
        stmt.step();
        stmt.deactivate();
        stmt.bindDouble(5);
        stmt.bindInt(ActivityKind.MountainCycle.getCode());
        stmt.step();
        stmt.deactivate();
        stmt.bindDouble(3);
        stmt.bindInt(ActivityKind.Car.getCode());
        stmt.step();
        stmt.deactivate();
        stmt.bindDouble(3);
        stmt.bindInt(ActivityKind.Train.getCode());
        stmt.step();
        stmt.deactivate();
        stmt.bindDouble(3);
        stmt.bindInt(ActivityKind.Plane.getCode());
        stmt.step();
        stmt.deactivate();
        stmt.bindDouble(3);
        stmt.bindInt(ActivityKind.Motorcycle.getCode());
        stmt.step();
        stmt.close();
    }

    private static void addRunPowerColumns() {
        executeSql("ALTER TABLE run ADD avgPowerBalance INTEGER");
        executeSql("ALTER TABLE run ADD powerOutput DOUBLE");
        // Existing run rows get -1 for the power balance and 0.0 for power output, and sensorData
        // rows get -1 for the power balance.
        executeSql("UPDATE run SET avgPowerBalance=-1, powerOutput=0.0");
        executeSql("ALTER TABLE sensorData ADD powerBalance INTEGER");
        executeSql("UPDATE sensorData SET powerBalance=-1");
    }

    /**
     * Brings the stored schema version up to 404 by running each step from the next version
     * through 404, in order, inside one transaction. For example, a stored 398 runs the steps for
     * 399 through 404 and then writes 404 back. Startup hooks surround the whole process.
     */
    private static void upgradeDatabase() {
        final int targetVersion = 404;
        final int firstUpgradeVersion = 350;
        MeterApplication.beforeStartup();
        SQLStatement stmt = new SQLStatement("SELECT dbVersion FROM meter WHERE key=1");
        stmt.step();
        int dbVersion = stmt.columnInt();
        stmt.close();
        if (dbVersion != targetVersion) {
            int upgradeVersion = dbVersion + 1;
            // A stored version below 349 has no step chain, and neither does one above 404. Both
            // throw AppException before anything is changed.
            if (upgradeVersion < firstUpgradeVersion || dbVersion >= targetVersion) {
                final String formatStr = "SQLStatement upgradeDatabase, no upgradeFunc found to upgrade version %d database";
                final String msg = AppUtils.format(formatStr, dbVersion);
                throw new AppException(msg);
            } else {
                // All steps and the final version write share one transaction, so the new version
                // is committed together with the schema changes.
                beginTransaction();
                while (dbVersion < targetVersion) {
                    ++dbVersion;
                    upgradeToVersion(dbVersion);
                }
                if (pendingConstantsRefresh) {
                    ConstantsActivity.refreshConstants();
                }
                if (pendingActivityTypesRefresh) {
                    ActivityTypeInfo.clearActivityTypes();
                }
                // The version is written only after every step has run, and it is written as 404
                // because the loop ends there.
                stmt = new SQLStatement("UPDATE meter SET dbVersion=? WHERE key=1");
                stmt.bindInt(dbVersion);
                stmt.step();
                stmt.close();
                endTransactionIfOutermost();
            }
        }
        MeterApplication.afterStartup();
    }

    private static void addMeterRequestReview() {
        executeSql("ALTER TABLE meter ADD requestReviewID INTEGER");
        executeSql("ALTER TABLE meter ADD requestReviewTime TIMESTAMP");
        executeSql("ALTER TABLE meter ADD requestReviewVersion TEXT");
        executeSql("ALTER TABLE meter ADD requestReviewBuildNumber TEXT");
        executeSql("ALTER TABLE meter ADD requestReviewCheckTime TIMESTAMP");
        executeSql("UPDATE meter SET requestReviewID=0, requestReviewTime='', requestReviewVersion='', requestReviewBuildNumber='', requestReviewCheckTime='' WHERE key=1");
    }

    /**
     * Runs the single step for the given version. Versions with nothing to change still have a
     * case that calls an empty method, and any number without a case does nothing.
     */
    private static void upgradeToVersion(int dbVersion) {
        switch (dbVersion) {
            case 350:
                addSensorBikeSpeedIndoorsOnly();
                break;
            case 351:
                addAndroidPurchaseTable();
                break;
            case 352:
                createUserDeviceTable();
                break;
            case 353:
                addSettingsScreenOrientation();
                break;
            case 354:
                addEmailUpdatesIncludeSystem();
                break;
            case 355:
                addMeterRequestReview();
                break;
            case 356:
                noOpUpgrade356();
                break;
            case 357:
                migrateGpsErrorReduction();
                break;
            case 358:
                recreateDeviceTable();
                break;
            case 359:
                migrateDeviceTable();
                break;
            case 360:
                migrateSensorTable();
                break;
            case 361:
                upgradeElevationLookup();
                break;
            case 362:
                addRunPowerColumns();
                break;
            case 363:
                migrateSensorWithPower();
                break;
            case 364:
                addRunIntervalPowerBalance();
                break;
            case 365:
                migrateDeviceWithPowerContribution();
                break;
            case 366:
                addSettingsSexAndRunSex();
                break;
            case 367:
                addBackupEnabledAndName();
                break;
            case 368:
                disableFacebookIfLinked();
                break;
            case 369:
                createFriendsTable();
                break;
            case 370:
                addRunShareWithFriendsTime();
                break;
            case 371:
                addFriendsUiEnabled();
                break;
            case 372:
                addMeterUserConsentVersion();
                break;
            case 373:
                addSettingsMapSmoothPaths();
                break;
            case 374:
                createRunComments();
                break;
            case 375:
                createBlobStoreTable();
                break;
            case 376:
                markSetupStepShown();
                break;
            case 377:
                updateWeightDefault();
                break;
            case 378:
                addStravaRefreshToken();
                break;
            case 379:
                addStopwatchBackground();
                break;
            case 380:
                addMeterDbIdentifier();
                break;
            case 381:
                addWeatherColumns();
                break;
            case 382:
                addRunTimeBeginEnd();
                break;
            case 383:
                addRunBatteryLevel();
                break;
            case 384:
                noOpUpgrade384();
                break;
            case 385:
                noOpUpgrade385();
                break;
            case 386:
                updateActivityTypeMaxSpeed();
                break;
            case 387:
                clearMapViewCache();
                break;
            case 388:
                addRunUuid();
                break;
            case 389:
                addRunCommentsUuidTable();
                break;
            case 390:
                noOpUpgrade390();
                break;
            case 391:
                updateGraphViewDisplayIds();
                break;
            case 392:
                applyBackupDefaultsForV392();
                break;
            case 393:
                addHeadingBlobTable();
                break;
            case 394:
                applyBackupDefaultsForV394();
                break;
            case 395:
                addAltitudeGrade();
                break;
            case 396:
                updateActivityTypeRateThreshold();
                break;
            case 397:
                addActivityTypeColumns();
                break;
            case 398:
                addRunCourseColumns();
                break;
            case 399:
                noOpUpgrade399();
                break;
            case 400:
                noOpUpgrade400();
                break;
            case 401:
                noOpUpgrade401();
                break;
            case 402:
                noOpUpgrade402();
                break;
            case 403:
                noOpUpgrade403();
                break;
            case 404:
                applyDefaultCompactStyle();
                break;
            default:
                break;
        }
    }

    private static void createRunComments() {
        executeSql("CREATE TABLE runComments(runID INTEGER PRIMARY KEY, commentsHash TEXT, commentsArray TEXT)");
    }

    /**
     * Calls beyond the outermost depth are ignored. Reaching depth 0 always marks the transaction
     * successful and commits it; this method has no path that rolls back.
     */
    static void endTransactionIfOutermost() {
        if (transactionCount > 0) {
            if (--transactionCount == 0) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
    }

    /**
     * SQLite will not VACUUM inside an open transaction, so this is only useful while
     * transactionCount is 0.
     */
    static void vacuum() {
        executeSql("VACUUM");
    }

    private static void addRunUuid() {
        executeSql("ALTER TABLE run ADD uuid TEXT");
        executeSql("ALTER TABLE run ADD runProperties TEXT");
        // Existing runs get an empty uuid and an empty JSON object for their properties before the
        // uuid index is built.
        executeSql("UPDATE run SET uuid='', runProperties='{}'");
        executeSql("CREATE INDEX idxRunUUID ON run (uuid)");
    }

    private static void noOpUpgrade399() {
    }

    private static void addRunCourseColumns() {
        executeSql("ALTER TABLE run ADD course TEXT");
        executeSql("ALTER TABLE run ADD cVersion INTEGER");
        executeSql("ALTER TABLE run ADD cHaveHeartRateData BOOLEAN");
        executeSql("ALTER TABLE run ADD cHaveWheelRPMData BOOLEAN");
        executeSql("ALTER TABLE run ADD cHaveCrankRPMData BOOLEAN");
        executeSql("ALTER TABLE run ADD cHavePowerData BOOLEAN");
        executeSql("ALTER TABLE run ADD cHaveStepData BOOLEAN");
        executeSql("ALTER TABLE run ADD cCanCalibrate BOOLEAN");
        executeSql("ALTER TABLE run ADD cSumDistanceDelta DOUBLE");
        executeSql("ALTER TABLE run ADD cAltitude BLOB");
        executeSql("ALTER TABLE run ADD cCoordinate BLOB");
        executeSql("ALTER TABLE run ADD cHeartRateData BLOB");
        executeSql("ALTER TABLE run ADD cSensorData BLOB");
        executeSql("ALTER TABLE run ADD cStepData BLOB");
        // Every existing run row gets empty or zero course fields, and the blob columns are filled
        // with empty strings.
        executeSql("UPDATE run SET course='', cVersion=0, cHaveHeartRateData=0, cHaveWheelRPMData=0, cHaveCrankRPMData=0, cHavePowerData=0, cHaveStepData=0, cCanCalibrate=0, cSumDistanceDelta=0.0, cAltitude='', cCoordinate='', cHeartRateData='', cSensorData='', cStepData=''");
    }

    private static void noOpUpgrade400() {
    }

    private static void addRunTimeBeginEnd() {
        executeSql("ALTER TABLE run ADD runTimeBegin DOUBLE");
        executeSql("ALTER TABLE run ADD runTimeEnd DOUBLE");
        executeSql("UPDATE run SET runTimeBegin=-1.0, runTimeEnd=-1.0");
        // Runs whose temp is exactly 0.0 take -200, the same value the weather step gave to every
        // row.
        SQLStatement stmt = new SQLStatement("UPDATE run SET temp=? WHERE temp=0.0");
        stmt.bindDouble(-200);
        stmt.step();
        stmt.close();
    }

    private static void noOpUpgrade401() {
    }

    /**
     * Stored as 1 or 0, matching how columnBoolean reads any non-zero value back as true.
     */
    void bindBoolean(boolean boolVal) {
        prepareStatement();
        if (compiledStatement != null) {
            compiledStatement.bindLong(++bindIndex, boolVal ? 1 : 0);
        } else {
            deferredBindArgs.add(boolVal ? "1" : "0");
        }
    }

    /**
     * Blobs can be bound only on compiled INSERT, UPDATE or DELETE statements. On the cursor path,
     * where arguments are strings, this throws AppException.
     */
    void bindBlob(byte[] value) {
        prepareStatement();
        if (compiledStatement != null) {
            compiledStatement.bindBlob(++bindIndex, value);
        } else {
            throw new AppException("SQLStatement bindData");
        }
    }

    /**
     * A null time is stored as an empty string, which columnLocalDate reads back as null. Other
     * times are formatted in the device zone.
     */
    void bindLocalDate(Timestamp time) {
        prepareStatement();
        String from;
        if (time == null) {
            from = "";
        } else {
            from = formatLocalDate(time);
        }
        if (compiledStatement != null) {
            compiledStatement.bindString(++bindIndex, from);
        } else {
            deferredBindArgs.add(from);
        }
    }

    /**
     * A null time is stored as an empty string. Other times are formatted in UTC, the form that
     * columnUtcDate and parseDateFromUtcString expect.
     */
    void bindUtcDate(Timestamp time) {
        prepareStatement();
        String str;
        if (time == null) {
            str = "";
        } else {
            str = formatDateUtc(time);
        }
        if (compiledStatement != null) {
            compiledStatement.bindString(++bindIndex, str);
        } else {
            deferredBindArgs.add(str);
        }
    }

    /**
     * Binds the ID of the device's current default time zone, which columnTimeZone can turn back
     * into a zone.
     */
    void bindTimeZoneId() {
        prepareStatement();
        String timeZoneId = getDefaultTimeZone().getID();
        if (compiledStatement != null) {
            compiledStatement.bindString(++bindIndex, timeZoneId);
        } else {
            deferredBindArgs.add(timeZoneId);
        }
    }

    void bindDouble(double dblVal) {
        prepareStatement();
        if (compiledStatement != null) {
            compiledStatement.bindDouble(++bindIndex, dblVal);
        } else {
            // On the cursor path the number becomes a string formatted with %f, so the stored text
            // has a fixed number of decimal places.
            deferredBindArgs.add(AppUtils.format("%f", dblVal));
        }
    }

    /**
     * Binds dblVal when AppUtils accepts it, and dfltVal otherwise. Bad values are logged only up
     * to a process-wide cap: rejects 1 to 19 log normally, the 20th logs with "limit reached", and
     * from the 21st on nothing is logged, but the default is still bound.
     */
    void bindDoubleChecked(double dblVal, double dfltVal, String context) {
        prepareStatement();
        Double validVal = AppUtils.validDoubleOrNull(dblVal);
        if (validVal != null) {
            dfltVal = validVal;
        } else {
            if (++badDoubleCount <= 20) {
                if (badDoubleCount < 20) {
                    Logger.logFormatted("SQLStatement bindDouble", "bad value, %f, %s", dblVal, context);
                } else {
                    Logger.logFormatted("SQLStatement bindDouble", "bad value, %f, %s, limit reached", dblVal, context);
                }
            }
        }
        if (compiledStatement != null) {
            compiledStatement.bindDouble(++bindIndex, dfltVal);
        } else {
            deferredBindArgs.add(AppUtils.format("%f", dfltVal));
        }
    }

    void bindInt(int intVal) {
        prepareStatement();
        if (compiledStatement != null) {
            compiledStatement.bindLong(++bindIndex, intVal);
        } else {
            deferredBindArgs.add(AppUtils.format("%d", intVal));
        }
    }

    void bindJsonArray(JSONArray json) {
        prepareStatement();
        String value = json.toString();
        if (compiledStatement != null) {
            compiledStatement.bindString(++bindIndex, value);
        } else {
            deferredBindArgs.add(value);
        }
    }

    void bindJsonObject(JSONObject json) {
        prepareStatement();
        String value = json.toString();
        if (compiledStatement != null) {
            compiledStatement.bindString(++bindIndex, value);
        } else {
            deferredBindArgs.add(value);
        }
    }

    /**
     * A null string is bound as an empty string, so NULL is never bound through this method.
     */
    void bindString(String strVal) {
        prepareStatement();
        if (strVal == null) {
            strVal = "";
        }
        if (compiledStatement != null) {
            compiledStatement.bindString(++bindIndex, strVal);
        } else {
            deferredBindArgs.add(strVal);
        }
    }

    /**
     * Ends the statement's use. It leaves the active set and releases its compiled statement or
     * cursor, and a later bind or step prepares it again.
     */
    void close() {
        activeStatements.remove(this);
        finalizeStatement();
    }

    /**
     * Used between uses of the same statement, as in the many bind, step, deactivate sequences. It
     * keeps the compiled form but clears the arguments and the cursor.
     */
    void deactivate() {
        if (activeStatements == null) {
            throw new AppException("activeSet is null");
        } else {
            activeStatements.remove(this);
            resetBindings();
        }
    }

    /**
     * Any non-zero integer reads as true. A read outside the row is logged and gives false.
     */
    boolean columnBoolean() {
        boolean value = false;
        int iVal = 0;
        try {
            // The index is incremented before getInt runs, so even a failed read moves on to the
            // next column and later reads stay aligned with the SELECT list.
            iVal = cursor.getInt(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logException("SQLStatement columnBoolean", e);
        }
        value = (iVal != 0);
        return value;
    }

    /**
     * Casts the integer to a byte, so only the low 8 bits remain; for example 300 reads as 44.
     */
    byte columnByte() {
        int iVal = 0;
        try {
            iVal = cursor.getInt(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logException("SQLStatement columnByte", e);
        }
        return (byte) iVal;
    }

    /**
     * Gives null both for a read outside the row and for a NULL column value.
     */
    byte[] columnBlob() {
        byte[] value = null;
        try {
            value = cursor.getBlob(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logException("SQLStatement columnData", e);
        }
        return value;
    }

    /**
     * A NULL or empty stored value gives null, which matches the empty string that bindLocalDate
     * stores for a null time.
     */
    Timestamp columnLocalDate() {
        Timestamp date = null;
        try {
            String str = cursor.getString(columnIndex++);
            if (str != null && !str.isEmpty()) {
                date = AppUtils.parseLocalDate(str);
            }
        } catch (CursorIndexOutOfBoundsException e) {
            logException("columnDateDefault columnString", e);
        }
        return date;
    }

    /**
     * A NULL or empty stored value gives null, which matches the empty string that bindUtcDate
     * stores for a null time.
     */
    Timestamp columnUtcDate() {
        Timestamp date = null;
        try {
            String str = cursor.getString(columnIndex++);
            if (str != null && !str.isEmpty()) {
                date = AppUtils.parseUtcDate(str);
            }
        } catch (CursorIndexOutOfBoundsException e) {
            logException("columnDateUTC columnString", e);
        }
        return date;
    }

    double columnDouble() {
        double value = 0;
        try {
            value = cursor.getDouble(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logException("SQLStatement columnDouble", e);
        }
        return value;
    }

    /**
     * Steps with change posting turned on, so a modifying statement can set the change flag when
     * tracking is enabled.
     */
    boolean step() {
        return stepWithRetry(true);
    }

    float columnFloat() {
        float fVal = 0;
        try {
            fVal = cursor.getFloat(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logException("SQLStatement columnFloat", e);
        }
        return fVal;
    }

    /**
     * Adds a log entry and a status dump to any exception from stepStatement, then rethrows it.
     * The disk I/O retries happen inside stepStatement.
     */
    boolean stepWithRetry(boolean postChange) {
        boolean result = false;
        try {
            result = stepStatement(postChange);
        } catch (Exception e) {
            Logger.logFormatted("SQLStatement step", "exception, %s", e.toString());
            logDatabaseStatus();
            throw e;
        }
        return result;
    }

    int columnInt() {
        int value = 0;
        try {
            value = cursor.getInt(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logException("SQLStatement columnInt", e);
        }
        return value;
    }

    JSONArray columnJsonArray() {
        JSONArray jsonArray = null;
        try {
            String json = cursor.getString(columnIndex++);
            if (json != null && !json.isEmpty()) {
                try {
                    jsonArray = new JSONArray(json);
                } catch (JSONException e) {
                    Logger.logFormatted("SQLStatement columnJSONArray", "%s", e.toString());
                }
            }
        } catch (CursorIndexOutOfBoundsException e) {
            logException("SQLStatement columnJSONArray", e);
        }
        return jsonArray;
    }

    JSONObject columnJsonObject() {
        JSONObject jsonObject = null;
        try {
            String json = cursor.getString(columnIndex++);
            if (json != null && !json.isEmpty()) {
                try {
                    jsonObject = new JSONObject(json);
                } catch (JSONException e) {
                    Logger.logFormatted("SQLStatement columnJSONObject", "%s", e.toString());
                }
            }
        } catch (CursorIndexOutOfBoundsException e) {
            logException("SQLStatement columnJSONObject", e);
        }
        return jsonObject;
    }

    long columnLong() {
        long value = 0;
        try {
            value = cursor.getLong(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logException("SQLStatement columnLong", e);
        }
        return value;
    }

    /**
     * Casts the integer to a short, so only the low 16 bits remain; for example 70000 reads as
     * 4464.
     */
    short columnShort() {
        short sVal = 0;
        try {
            sVal = (short) cursor.getInt(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logException("SQLStatement columnShort", e);
        }
        return sVal;
    }

    /**
     * Moves past one column without reading it, so the next getter reads the column after it.
     */
    void skipColumn() {
        ++columnIndex;
    }

    String columnString() {
        String value = null;
        try {
            value = cursor.getString(columnIndex++);
        } catch (CursorIndexOutOfBoundsException e) {
            logException("SQLStatement columnString", e);
        }
        return value;
    }

    /**
     * Looks the stored ID up with TimeZone.getTimeZone, which returns GMT for an ID it does not
     * recognise.
     */
    TimeZone columnTimeZone() {
        TimeZone timeZone = null;
        try {
            String id = cursor.getString(columnIndex++);
            timeZone = TimeZone.getTimeZone(id);
        } catch (CursorIndexOutOfBoundsException e) {
            logException("SQLStatement columnTimeZone", e);
        }
        return timeZone;
    }
}
