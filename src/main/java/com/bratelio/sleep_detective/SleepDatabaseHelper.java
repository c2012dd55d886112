/*
 * Stores sleep sessions in a single SQLite table through one process-wide helper, and copies rows
 * to and from SleepRecord objects. onCreate builds the full current schema on a fresh install,
 * while onUpgrade adds columns step by step to older databases, so the two must be kept in step
 * whenever the schema changes. Writes go through getWritableDatabase and reads through
 * getReadableDatabase; each read copies every cursor row into a new SleepRecord and closes the
 * cursor before returning. Sync state lives in two columns: getUnsyncedRecords selects rows that
 * lack either the flag or a client id, saveClientId sets only the id, and updateClientId sets
 * both.
 */
package com.bratelio.sleep_detective;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SleepDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sleep_records.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases. Each new
     * column therefore needs both an entry in TABLE_CREATE and a matching oldVersion < N step in
     * onUpgrade.
     */
    private static final int DATABASE_VERSION = 6;
    
    public static final String TABLE_RECORDS = "records";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_END_TIME = "end_time";
    public static final String COLUMN_SCORE = "score";
    public static final String COLUMN_SNORE_COUNT = "snore_count";
    public static final String COLUMN_TALK_COUNT = "talk_count";
    public static final String COLUMN_TURN_COUNT = "turn_count";
    public static final String COLUMN_WAKE_COUNT = "wake_count";
    public static final String COLUMN_COUGH_COUNT = "cough_count";
    public static final String COLUMN_APNEA_COUNT = "apnea_count";
    public static final String COLUMN_CLIENT_ID = "client_id";
    public static final String COLUMN_SYNCED = "synced";
    
    // 单例实例
    private static volatile SleepDatabaseHelper instance;

    /**
     * Full schema at version 6 for new installs. Columns that onUpgrade adds with DEFAULT 0 carry
     * the same default here, so old and new databases give missing counts the same value;
     * client_id has no default and starts as NULL.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_RECORDS + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_START_TIME + " INTEGER, " +
            COLUMN_END_TIME + " INTEGER, " +
            COLUMN_SCORE + " INTEGER, " +
            COLUMN_SNORE_COUNT + " INTEGER, " +
            COLUMN_TALK_COUNT + " INTEGER, " +
            COLUMN_TURN_COUNT + " INTEGER, " +
            COLUMN_WAKE_COUNT + " INTEGER DEFAULT 0, " +
            COLUMN_COUGH_COUNT + " INTEGER DEFAULT 0, " +
            COLUMN_APNEA_COUNT + " INTEGER DEFAULT 0, " +
            COLUMN_CLIENT_ID + " TEXT, " +
            COLUMN_SYNCED + " INTEGER DEFAULT 0);";
    
    // 创建索引
    private static final String INDEX_START_TIME = "CREATE INDEX IF NOT EXISTS idx_start_time ON " + TABLE_RECORDS + "(" + COLUMN_START_TIME + ");";
    /**
     * IF NOT EXISTS lets onUpgrade run these same statements on a database that already has the
     * indexes without failing.
     */
    private static final String INDEX_END_TIME = "CREATE INDEX IF NOT EXISTS idx_end_time ON " + TABLE_RECORDS + "(" + COLUMN_END_TIME + ");";
    private static final String INDEX_SCORE = "CREATE INDEX IF NOT EXISTS idx_score ON " + TABLE_RECORDS + "(" + COLUMN_SCORE + ");";

    // 获取单例实例
    public static SleepDatabaseHelper getInstance(Context context) {
        // Double-checked locking: the first check skips the lock once the helper exists, and the
        // second check, inside the lock, stops two threads that both saw null from each building a
        // helper. The field is volatile so a thread that sees a non-null reference also sees a
        // fully built object.
        if (instance == null) {
            synchronized (SleepDatabaseHelper.class) {
                if (instance == null) {
                    // The application context is kept instead of the caller's, so an Activity
                    // passed in here is not held alive by the static instance.
                    instance = new SleepDatabaseHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
    
    /**
     * Private, so getInstance is the only way to get a helper and every caller shares one
     * connection pool.
     */
    private SleepDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; in that case onUpgrade is not
        // called, so this path must produce the full version 6 schema on its own.
        db.execSQL(TABLE_CREATE);
        // 创建索引
        db.execSQL(INDEX_START_TIME);
        db.execSQL(INDEX_END_TIME);
        db.execSQL(INDEX_SCORE);
    }
    
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // 启用WAL模式
        try {
            // WAL lets reads run alongside a write. Any exception is swallowed, so the database
            // still opens in the default journal mode if WAL cannot be enabled.
            db.enableWriteAheadLogging();
        } catch (Exception e) {
            // ignore
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 使用事务进行数据库升级
        db.beginTransaction();
        // All steps share one transaction. If any statement throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every step, which leaves the old schema in place.
        try {
            // The checks are cumulative, not exclusive. A version 1 database passes every check
            // and gains all five columns in order, while a version 4 database runs only the < 5
            // and < 6 steps.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + COLUMN_WAKE_COUNT + " INTEGER DEFAULT 0");
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + COLUMN_COUGH_COUNT + " INTEGER DEFAULT 0");
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + COLUMN_CLIENT_ID + " TEXT");
            }
            // The column is added with DEFAULT 0, so every row that existed before this step has
            // synced = 0. The following UPDATE therefore clears client_id on all of those rows,
            // and getUnsyncedRecords returns them again. For example, a version 4 row with
            // client_id 'abc' ends up with synced 0 and client_id NULL.
            if (oldVersion < 5) {
                // 添加同步状态字段
                db.execSQL("ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + COLUMN_SYNCED + " INTEGER DEFAULT 0");
                // 清除未同步记录的client_id
                db.execSQL("UPDATE " + TABLE_RECORDS + " SET " + COLUMN_CLIENT_ID + " = NULL WHERE " + COLUMN_SYNCED + " = 0");
            }
            if (oldVersion < 6) {
                // 添加呼吸暂停计数字段
                db.execSQL("ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + COLUMN_APNEA_COUNT + " INTEGER DEFAULT 0");
            }
            // 重新创建索引
            db.execSQL(INDEX_START_TIME);
            db.execSQL(INDEX_END_TIME);
            db.execSQL(INDEX_SCORE);
            // Reached only when every statement above succeeded; without this call, endTransaction
            // would discard the whole upgrade.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Returns the new row id, or -1 for a null record. SQLiteDatabase.insert also returns -1 when
     * the insert fails, rather than throwing.
     */
    public long addRecord(SleepRecord record) {
        if (record == null) return -1;
        
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        // 只有当ID大于0时才设置ID列
        if (record.id > 0) {
            // A positive id is written explicitly, so the row keeps that id; an id of 0 or less is
            // left out and AUTOINCREMENT assigns the next one. Inserting an id that already exists
            // breaks the primary key, and insert then returns -1.
            values.put(COLUMN_ID, record.id);
        }
        
        values.put(COLUMN_START_TIME, record.startTime);
        values.put(COLUMN_END_TIME, record.endTime);
        values.put(COLUMN_SCORE, record.score);
        values.put(COLUMN_SNORE_COUNT, record.snoreCount);
        values.put(COLUMN_TALK_COUNT, record.talkCount);
        values.put(COLUMN_TURN_COUNT, record.turnCount);
        values.put(COLUMN_WAKE_COUNT, record.wakeCount);
        values.put(COLUMN_COUGH_COUNT, record.coughCount);
        values.put(COLUMN_APNEA_COUNT, record.apneaCount);
        values.put(COLUMN_CLIENT_ID, record.clientId);
        // SQLite has no boolean type, so the flag is stored as 1 or 0; the readers below treat
        // only 1 as true.
        values.put(COLUMN_SYNCED, record.synced ? 1 : 0);
        
        return db.insert(TABLE_RECORDS, null, values);
    }
    
    public boolean updateRecord(SleepRecord record) {
        // Rows are matched by id, so a record without a positive id cannot be updated and gets
        // false without any database access.
        if (record == null || record.id <= 0) return false;
        
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        // Every column except id is overwritten, including clientId and synced, so a record
        // carrying stale sync fields resets them on the stored row.
        values.put(COLUMN_START_TIME, record.startTime);
        values.put(COLUMN_END_TIME, record.endTime);
        values.put(COLUMN_SCORE, record.score);
        values.put(COLUMN_SNORE_COUNT, record.snoreCount);
        values.put(COLUMN_TALK_COUNT, record.talkCount);
        values.put(COLUMN_TURN_COUNT, record.turnCount);
        values.put(COLUMN_WAKE_COUNT, record.wakeCount);
        values.put(COLUMN_COUGH_COUNT, record.coughCount);
        values.put(COLUMN_APNEA_COUNT, record.apneaCount);
        values.put(COLUMN_CLIENT_ID, record.clientId);
        values.put(COLUMN_SYNCED, record.synced ? 1 : 0);
        
        int rows = db.update(TABLE_RECORDS, values, COLUMN_ID + " = ?", new String[]{String.valueOf(record.id)});
        // update reports the number of affected rows, which is 0 when no row has that id, so false
        // means nothing was changed.
        return rows > 0;
    }
    
    public List<SleepRecord> getAllRecords() {
        // Returns every row, newest start time first; for an empty table the list is empty, never
        // null.
        List<SleepRecord> records = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        
        try {
            // 按开始时间降序排序，最新的记录在前
            cursor = db.query(TABLE_RECORDS, null, null, null, null, null, COLUMN_START_TIME + " DESC");
            
            // moveToFirst returns false on an empty result, so the do-while body runs only when
            // there is at least one row.
            if (cursor.moveToFirst()) {
            do {
                SleepRecord record = new SleepRecord();
                // The null projection selects every column, so each getColumnIndex lookup finds
                // its column in the current schema.
                record.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                record.startTime = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
                record.endTime = cursor.getLong(cursor.getColumnIndex(COLUMN_END_TIME));
                record.score = cursor.getInt(cursor.getColumnIndex(COLUMN_SCORE));
                record.snoreCount = cursor.getInt(cursor.getColumnIndex(COLUMN_SNORE_COUNT));
                record.talkCount = cursor.getInt(cursor.getColumnIndex(COLUMN_TALK_COUNT));
                record.turnCount = cursor.getInt(cursor.getColumnIndex(COLUMN_TURN_COUNT));
                record.wakeCount = cursor.getInt(cursor.getColumnIndex(COLUMN_WAKE_COUNT));
                record.coughCount = cursor.getInt(cursor.getColumnIndex(COLUMN_COUGH_COUNT));
                record.apneaCount = cursor.getInt(cursor.getColumnIndex(COLUMN_APNEA_COUNT));
                record.clientId = cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_ID));
                // Any stored value other than 1 reads as not synced.
                record.synced = cursor.getInt(cursor.getColumnIndex(COLUMN_SYNCED)) == 1;
                    records.add(record);
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even if a getter throws part-way through the
            // rows.
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return records;
    }
    
    // 获取指定开始时间之后的记录（按新到旧排序）
    public List<SleepRecord> getRecordsSince(long startTimeMillis) {
        List<SleepRecord> records = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            // The bound is inclusive: a record that starts exactly at startTimeMillis is returned.
            String selection = COLUMN_START_TIME + " >= ?";
            // The value is bound as text, but SQLite applies the INTEGER column's affinity when
            // comparing, so the test is numeric rather than textual.
            String[] args = new String[]{ String.valueOf(startTimeMillis) };
            cursor = db.query(TABLE_RECORDS, null, selection, args, null, null, COLUMN_START_TIME + " DESC");
            
            if (cursor.moveToFirst()) {
                do {
                    SleepRecord record = new SleepRecord();
                    record.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                    record.startTime = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
                    record.endTime = cursor.getLong(cursor.getColumnIndex(COLUMN_END_TIME));
                    record.score = cursor.getInt(cursor.getColumnIndex(COLUMN_SCORE));
                    record.snoreCount = cursor.getInt(cursor.getColumnIndex(COLUMN_SNORE_COUNT));
                    record.talkCount = cursor.getInt(cursor.getColumnIndex(COLUMN_TALK_COUNT));
                    record.turnCount = cursor.getInt(cursor.getColumnIndex(COLUMN_TURN_COUNT));
                    record.wakeCount = cursor.getInt(cursor.getColumnIndex(COLUMN_WAKE_COUNT));
                    record.coughCount = cursor.getInt(cursor.getColumnIndex(COLUMN_COUGH_COUNT));
                    record.apneaCount = cursor.getInt(cursor.getColumnIndex(COLUMN_APNEA_COUNT));
                    record.clientId = cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_ID));
                    record.synced = cursor.getInt(cursor.getColumnIndex(COLUMN_SYNCED)) == 1;
                    records.add(record);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }
    
    /**
     * Returns true only when a row with this id existed and was removed; an unknown id gives
     * false.
     */
    public boolean deleteRecord(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        int rows = db.delete(TABLE_RECORDS, 
                COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
        return rows > 0;
    }
    
    public SleepRecord getRecordById(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Stays null when no row matches, so callers must check for null.
        SleepRecord record = null;
        Cursor cursor = null;
        
        try {
            cursor = db.query(TABLE_RECORDS, null, 
                    COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, 
                    null, null, null);
            
            // id is the primary key, so there is at most one row and only the first is read.
            if (cursor.moveToFirst()) {
                record = new SleepRecord();
                record.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                record.startTime = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
                record.endTime = cursor.getLong(cursor.getColumnIndex(COLUMN_END_TIME));
                record.score = cursor.getInt(cursor.getColumnIndex(COLUMN_SCORE));
                record.snoreCount = cursor.getInt(cursor.getColumnIndex(COLUMN_SNORE_COUNT));
                record.talkCount = cursor.getInt(cursor.getColumnIndex(COLUMN_TALK_COUNT));
                record.turnCount = cursor.getInt(cursor.getColumnIndex(COLUMN_TURN_COUNT));
                record.wakeCount = cursor.getInt(cursor.getColumnIndex(COLUMN_WAKE_COUNT));
                record.coughCount = cursor.getInt(cursor.getColumnIndex(COLUMN_COUGH_COUNT));
                record.apneaCount = cursor.getInt(cursor.getColumnIndex(COLUMN_APNEA_COUNT));
                record.clientId = cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_ID));
                record.synced = cursor.getInt(cursor.getColumnIndex(COLUMN_SYNCED)) == 1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return record;
    }
    
    public int getRecordCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        Cursor cursor = null;
        
        try {
            // COUNT(*) always yields exactly one row, so an empty table gives 0, not an empty
            // cursor.
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_RECORDS, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return count;
    }
    
    // 获取未同步的记录（按新到旧排序）
    public List<SleepRecord> getUnsyncedRecords() {
        List<SleepRecord> records = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        
        try {
            // A row is returned when any one of three conditions holds: flag 0, client id NULL, or
            // client id empty. For example, synced = 1 with client_id '' is still returned, and a
            // row given an id by saveClientId keeps synced = 0 and stays in the list.
            String selection = COLUMN_SYNCED + " = 0 OR " + COLUMN_CLIENT_ID + " IS NULL OR " + COLUMN_CLIENT_ID + " = ''";
            // The selection has no placeholders, so no arguments are passed.
            cursor = db.query(TABLE_RECORDS, null, selection, null, null, null, COLUMN_START_TIME + " DESC");
            
            if (cursor.moveToFirst()) {
                do {
                    SleepRecord record = new SleepRecord();
                    record.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                    record.startTime = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
                    record.endTime = cursor.getLong(cursor.getColumnIndex(COLUMN_END_TIME));
                    record.score = cursor.getInt(cursor.getColumnIndex(COLUMN_SCORE));
                    record.snoreCount = cursor.getInt(cursor.getColumnIndex(COLUMN_SNORE_COUNT));
                    record.talkCount = cursor.getInt(cursor.getColumnIndex(COLUMN_TALK_COUNT));
                    record.turnCount = cursor.getInt(cursor.getColumnIndex(COLUMN_TURN_COUNT));
                    record.wakeCount = cursor.getInt(cursor.getColumnIndex(COLUMN_WAKE_COUNT));
                    record.coughCount = cursor.getInt(cursor.getColumnIndex(COLUMN_COUGH_COUNT));
                    record.apneaCount = cursor.getInt(cursor.getColumnIndex(COLUMN_APNEA_COUNT));
                    record.clientId = cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_ID));
                    record.synced = cursor.getInt(cursor.getColumnIndex(COLUMN_SYNCED)) == 1;
                    records.add(record);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return records;
    }
    
    // 保存clientId（仅设置clientId，不标记synced）
    public boolean saveClientId(long recordId, String clientId) {
        // Because synced is untouched, the row stays in getUnsyncedRecords. Returns false when no
        // row has recordId.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_CLIENT_ID, clientId);
        int rows = db.update(TABLE_RECORDS, values, COLUMN_ID + " = ?", new String[]{String.valueOf(recordId)});
        return rows > 0;
    }
    
    // 更新记录的clientId并标记为已同步
    public boolean updateClientId(long recordId, String clientId) {
        // Setting synced to 1 together with a non-empty clientId is what takes a row out of
        // getUnsyncedRecords.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_CLIENT_ID, clientId);
        values.put(COLUMN_SYNCED, 1);
        // False when no row has recordId, in which case nothing is marked as synced.
        int rows = db.update(TABLE_RECORDS, values, COLUMN_ID + " = ?", 
                new String[]{String.valueOf(recordId)});
        return rows > 0;
    }
    
    // 删除所有记录
    public void deleteAllRecords() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row. AUTOINCREMENT ids are not reused, so later
        // inserts continue numbering after the highest id ever assigned.
        db.delete(TABLE_RECORDS, null, null);
    }
}
