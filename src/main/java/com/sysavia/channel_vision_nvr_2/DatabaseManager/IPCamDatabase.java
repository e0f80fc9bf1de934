/*
 * Keeps camera and recorder site records in an SQLite table named camera, and at start-up loads
 * every row into one of two caller-supplied lists, split by the ipcam flag. The constructor must
 * run first: it sets the static open helper and lists that all other methods use, and a later
 * construction replaces them for every instance. Each add, update and remove call opens the
 * database, changes one row keyed by _id, closes it again and leaves the in-memory lists as they
 * are. The nested helper creates the table on a new file and adds the newer columns inside a
 * transaction when the stored version is older.
 */
package com.sysavia.channel_vision_nvr_2.DatabaseManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;

import java.util.ArrayList;
import java.util.Locale;

public class IPCamDatabase {

    /**
     * Column names for the camera table. Rows are read back by position, so the order set in
     * onCreate, with later columns appended by the upgrade steps, must match the indexes used in
     * initiateIPCamPool.
     */
    public final static String _ID = "_id";
    public final static String NAME = "name";
    public final static String IP = "ip";
    public final static String PORT = "port";
    public final static String ACCOUNT = "account";
    public final static String PASSWORD = "password";
    public final static String IPCAM = "ipcam";
    public final static String MAC = "mac";
    public final static String PUSH = "push";
    public final static String STREAM = "stream";
    public final static String VIDEOSERVER = "videoserver";
    public final static String VIDEOSERVERCH = "videoserverch";
    public final static String SPLITMODE = "splitMode";
    public final static String NVRCHRESOLUATION = "nvrchresoluation";

    /**
     * Static, so shared by every instance; set by the constructor and only appended to by
     * initiateIPCamPool.
     */
    private static ArrayList<IPCamController> mIPCamPoolList;
    private static ArrayList<DvrController> mDvrPoolList;
    /**
     * Raising this makes the helper call onUpgrade on an older file, which adds columns only for
     * old versions that have a case in its switch.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String TABLE_NAME = "camera";
    private static DatabaseHelper mOpenHelper;

    private static final String TAG = "IPCamDatabase";
    private static final String DATABASE_NAME = "camera.db";

    /**
     * Every other method reads mOpenHelper, so calling one before any instance exists fails with a
     * NullPointerException.
     */
    public IPCamDatabase(Context context, ArrayList<IPCamController> inIPCamPoolList, ArrayList<DvrController> inDvrPoolList) {

        mOpenHelper = new DatabaseHelper(context);
        mIPCamPoolList = inIPCamPoolList;
        mDvrPoolList = inDvrPoolList;
    }

    public void initiateIPCamPool() {

        LogUtil.e("Initiate IPCamPool");

        // The first open of the file is where the helper runs onCreate or onUpgrade, so the schema
        // is current before the query runs.
        SQLiteDatabase initiateIPCamDB = mOpenHelper.getReadableDatabase();

        String initiateIPCamDBTable = TABLE_NAME;
        // All columns, in table order
        String[] initiateIPCamDBColumns = null;
        String initiateIPCamDBSelection = null;
        String[] initiateIPCamDBSelectionArgs = null;
        String initiateIPCamDBGroupBy = null;
        String initiateIPCamDBHaving = null;
        String initiateIPCamDBOrderBy = null;

        // With no columns, selection or order given, this returns every row with all columns in
        // table order, which the positional getters below depend on.
        Cursor initiateIPCamDBCursor = initiateIPCamDB.query(initiateIPCamDBTable, initiateIPCamDBColumns, initiateIPCamDBSelection, initiateIPCamDBSelectionArgs, initiateIPCamDBGroupBy, initiateIPCamDBHaving, initiateIPCamDBOrderBy);
        // On an empty table isAfterLast is already true, so the loop never runs and both lists
        // keep their current contents.
        initiateIPCamDBCursor.moveToFirst();

        while (!initiateIPCamDBCursor.isAfterLast()) {

            NodeSite currentSiteInfo = new NodeSite();

            // Indexes follow the CREATE TABLE order. A NULL left in an upgraded row reads as 0
            // from getInt and null from getString.
            currentSiteInfo.setId(initiateIPCamDBCursor.getInt(0));
            currentSiteInfo.setName(initiateIPCamDBCursor.getString(1));
            currentSiteInfo.setIp(initiateIPCamDBCursor.getString(2));
            currentSiteInfo.setPort(initiateIPCamDBCursor.getString(3));
            currentSiteInfo.setAccount(initiateIPCamDBCursor.getString(4));
            currentSiteInfo.setPassword(initiateIPCamDBCursor.getString(5));
            currentSiteInfo.setIpcam(initiateIPCamDBCursor.getInt(6));
            currentSiteInfo.setPush(initiateIPCamDBCursor.getInt(7));
            currentSiteInfo.setMac(initiateIPCamDBCursor.getString(8));
            // STREAM is read as high quality only when it holds exactly 1, so 0 or NULL both give
            // false.
            currentSiteInfo.setHighQuality((initiateIPCamDBCursor.getInt(9) == 1));
            currentSiteInfo.setVideoServer(initiateIPCamDBCursor.getInt(10));
            currentSiteInfo.setVideoServerCH(initiateIPCamDBCursor.getInt(11));
            currentSiteInfo.setSplitMode(initiateIPCamDBCursor.getInt(12));
            currentSiteInfo.setNVRchResolution(initiateIPCamDBCursor.getString(13));

            Log.i(TAG, "Id " + currentSiteInfo.getId().toString());
            Log.i(TAG, "Name " + currentSiteInfo.getName());
            Log.i(TAG, "Ip " + currentSiteInfo.getIp());
            Log.i(TAG, "Port " + currentSiteInfo.getPort());
            Log.i(TAG, "Account " + currentSiteInfo.getAccount());
            Log.i(TAG, "isIpcam " + currentSiteInfo.isIpcam());
            Log.i(TAG, "mac " + currentSiteInfo.getMac());
            Log.i(TAG, "isVideoServer "+ currentSiteInfo.isVideoServer());
            Log.i(TAG, "isVideoServer_CH "+ currentSiteInfo.getVideoServerCH());
            Log.i(TAG, "splitMode =  " +  currentSiteInfo.getSplitMode().intValue());
            Log.i(TAG, "NVRchResoluation =  " +  currentSiteInfo.getNVRchResolution());

            // A row whose ipcam value reads as false becomes a DvrController and every other row
            // an IPCamController. The lists are not cleared first, so a second call appends each
            // row again.
            if (!currentSiteInfo.isIpcam()) {
                mDvrPoolList.add(new DvrController(currentSiteInfo));

            } else {
                mIPCamPoolList.add(new IPCamController(currentSiteInfo));
            }

            initiateIPCamDBCursor.moveToNext();
        }

        // Close the database
        initiateIPCamDBCursor.close();
        // Closing here is needed because each later method gets its own database from the helper.
        initiateIPCamDB.close();

        LogUtil.d("IPCamPoolList size: " + mIPCamPoolList.size());
        LogUtil.d("DvrPoolList size: " + mDvrPoolList.size());

    }

    /**
     * Returns the row id SQLite assigns, because _id is left out of the values, or -1 when the
     * insert fails. Example: on an empty new table the first insert returns 1.
     */
    public Integer addIPCam(NodeSite newIPCamSiteInfo) {

        ContentValues addIPCamDBValues = new ContentValues();
        addIPCamDBValues.put(NAME, newIPCamSiteInfo.getName());
        addIPCamDBValues.put(IP, newIPCamSiteInfo.getIp());
        addIPCamDBValues.put(PORT, newIPCamSiteInfo.getPort());
        addIPCamDBValues.put(ACCOUNT, newIPCamSiteInfo.getAccount());
        addIPCamDBValues.put(PASSWORD, newIPCamSiteInfo.getPassword());
        addIPCamDBValues.put(IPCAM, newIPCamSiteInfo.isIpcam());
        addIPCamDBValues.put(MAC, newIPCamSiteInfo.getMac());

        // PUSH holds 1 or 0 from isPushOn() when canPush() is true, and -1 otherwise.
        if (newIPCamSiteInfo.canPush()) {

            if (newIPCamSiteInfo.isPushOn()) {

                addIPCamDBValues.put(PUSH, 1);
            } else {

                addIPCamDBValues.put(PUSH, 0);
            }

        } else {

            addIPCamDBValues.put(PUSH, -1);
        }

        // Whatever is stored here is read back as high quality only if it equals 1.
        addIPCamDBValues.put(STREAM, newIPCamSiteInfo.getHighQuality());
        addIPCamDBValues.put(VIDEOSERVER, newIPCamSiteInfo.isVideoServer());
        addIPCamDBValues.put(VIDEOSERVERCH, newIPCamSiteInfo.getVideoServerCH());
        addIPCamDBValues.put(SPLITMODE, newIPCamSiteInfo.getSplitMode());
        addIPCamDBValues.put(NVRCHRESOLUATION, newIPCamSiteInfo.getNVRchResolution());

        // Keep the password out of the log
        ContentValues addIPCamLogValues = new ContentValues(addIPCamDBValues);
        addIPCamLogValues.remove(PASSWORD);
        Log.i(TAG, "Add IPCam: " + addIPCamLogValues.toString());

        SQLiteDatabase addIPCamDB = mOpenHelper.getWritableDatabase();
        // insert returns a long row id, which is narrowed to int here.
        Integer addIPCamDBResult = (int) addIPCamDB.insert(TABLE_NAME, null, addIPCamDBValues);
        addIPCamDB.close();

        Log.i(TAG, "Add IPCam: " + addIPCamDBResult);

        return addIPCamDBResult;
    }

    /**
     * Overwrites every stored field of the row whose _id equals updateIPCamID. It returns true
     * when at least one row changed and false when no row has that id. A null id throws at
     * toString below.
     */
    public Boolean updateIPCam(Integer updateIPCamID, NodeSite updateIPCamSiteInfo) {

        ContentValues updateIPCamDBValues = new ContentValues();

        updateIPCamDBValues.put(NAME, updateIPCamSiteInfo.getName());
        updateIPCamDBValues.put(IP, updateIPCamSiteInfo.getIp());
        updateIPCamDBValues.put(PORT, updateIPCamSiteInfo.getPort());
        updateIPCamDBValues.put(ACCOUNT, updateIPCamSiteInfo.getAccount());
        updateIPCamDBValues.put(PASSWORD, updateIPCamSiteInfo.getPassword());
        updateIPCamDBValues.put(IPCAM, updateIPCamSiteInfo.isIpcam());
        updateIPCamDBValues.put(MAC, updateIPCamSiteInfo.getMac());

        // Uses the same 1, 0 and -1 PUSH encoding as addIPCam, so rows written by either method
        // read back the same way.
        if (updateIPCamSiteInfo.canPush()) {

            if (updateIPCamSiteInfo.isPushOn()) {

                updateIPCamDBValues.put(PUSH, 1);
            } else {

                updateIPCamDBValues.put(PUSH, 0);
            }

        } else {

            updateIPCamDBValues.put(PUSH, -1);
        }


        // The id is joined straight into the where clause with no selection arguments. The clause
        // is only used at the update call, so building it before the remaining puts changes
        // nothing.
        String updateIPCamDBWhereClause = _ID + "=" + updateIPCamID.toString();
        updateIPCamDBValues.put(STREAM, updateIPCamSiteInfo.getHighQuality());
        updateIPCamDBValues.put(VIDEOSERVER, updateIPCamSiteInfo.isVideoServer());
        updateIPCamDBValues.put(VIDEOSERVERCH, updateIPCamSiteInfo.getVideoServerCH());

        updateIPCamDBValues.put(SPLITMODE, updateIPCamSiteInfo.getSplitMode());
        updateIPCamDBValues.put(NVRCHRESOLUATION, updateIPCamSiteInfo.getNVRchResolution());

        // Keep the password out of the log
        ContentValues updateIPCamLogValues = new ContentValues(updateIPCamDBValues);
        updateIPCamLogValues.remove(PASSWORD);
        Log.i(TAG, "Edit IPCam: " + updateIPCamLogValues.toString());
        Log.i(TAG, "Where " + updateIPCamDBWhereClause);

        Boolean updateIPCamStatus;

        SQLiteDatabase updateIPCamDB = mOpenHelper.getWritableDatabase();
        // update returns how many rows matched the where clause, which for a primary key is 0 or
        // 1.
        Integer updateIPCamDBResult = updateIPCamDB.update(TABLE_NAME, updateIPCamDBValues, updateIPCamDBWhereClause, null);
        updateIPCamDB.close();

        if (updateIPCamDBResult > 0) {

            updateIPCamStatus = true;
        } else {

            updateIPCamStatus = false;
            Log.e(TAG, "Error Update IPCam");
        }


        return updateIPCamStatus;
    }

    /**
     * Deletes the row with the given _id whatever its ipcam flag, and returns true only when a row
     * was removed.
     */
    public Boolean removeIPCam(Integer IPCamId) {

        String removeIPCamDBWhereClause = _ID + "=" + IPCamId.toString();

        Log.i(TAG, "Remove IPCam: " + removeIPCamDBWhereClause);

        Boolean removeIPCamStatus;

        SQLiteDatabase removeIPCamDB = mOpenHelper.getWritableDatabase();
        int iResult = removeIPCamDB.delete(TABLE_NAME, removeIPCamDBWhereClause, null);
        removeIPCamDB.close();

        if (iResult > 0) {

            removeIPCamStatus = true;
        } else {

            removeIPCamStatus = false;

            Log.e(TAG, "Error Remove IPCam");
        }


        return removeIPCamStatus;
    }

    /**
     * Works the same as removeIPCam on the same table. The row's ipcam flag is not checked, so a
     * camera id given here is also removed.
     */
    public Boolean removeDvr(Integer DvrId) {

        String removeDvrDBWhereClause = _ID + "=" + DvrId.toString();

        Log.i(TAG, "Remove Dvr: " + removeDvrDBWhereClause);

        Boolean removeDvrStatus;

        SQLiteDatabase removeDvrDB = mOpenHelper.getWritableDatabase();
        int iResult = removeDvrDB.delete(TABLE_NAME, removeDvrDBWhereClause, null);
        removeDvrDB.close();

        if (iResult > 0) {

            removeDvrStatus = true;
        } else {

            removeDvrStatus = false;

            Log.e(TAG, "Error Remove Dvr");
        }


        return removeDvrStatus;
    }


    /**
     * Opened through getReadableDatabase or getWritableDatabase. onCreate runs when the file has
     * no table yet, and onUpgrade when the file's stored version is lower than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, IPCamDatabase.DATABASE_NAME, null, IPCamDatabase.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            LogUtil.e("DatabaseHelper.onCreate()");

            // The column order here sets the indexes 0 to 13 read in initiateIPCamPool, so new
            // columns belong at the end.
            db.execSQL("CREATE TABLE " + IPCamDatabase.TABLE_NAME + " (" + IPCamDatabase._ID + " INTEGER PRIMARY KEY," +
                    IPCamDatabase.NAME + " TEXT," + IPCamDatabase.IP + " TEXT," + IPCamDatabase.PORT + " TEXT,"
                    + IPCamDatabase.ACCOUNT + " TEXT," + IPCamDatabase.PASSWORD + " TEXT," + IPCamDatabase.IPCAM + " BOOLEAN,"
                    + IPCamDatabase.PUSH + " INTEGER," + IPCamDatabase.MAC + " TEXT,"
                    + IPCamDatabase.STREAM + " INTEGER," + IPCamDatabase.VIDEOSERVER + " BOOLEAN," + IPCamDatabase.VIDEOSERVERCH + " INTEGER,"
                    + IPCamDatabase.SPLITMODE + " INTEGER," + IPCamDatabase.NVRCHRESOLUATION + " TEXT);");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.w("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

            // Stays false unless a case ran. The transaction is then ended without being marked
            // successful, so its ALTER statements are rolled back.
            boolean upgraded = false;
            db.beginTransaction();

            if( newVersion > oldVersion ) {
                Log.i(TAG, "updata Database !!!");

                // The case equal to oldVersion runs and falls through into every later case,
                // so the table gets each column added since then. An oldVersion with no case
                // leaves upgraded false.
                switch( oldVersion )
                {
                    // Cases 2 and 3 share one block. Example: an old version of 4 skips the column
                    // check and adds only the video server, split mode and resolution columns,
                    // while 2 or 3 runs all three blocks.
                    case 2:
                    case 3:
                        // A version 3 table may have some of the push, MAC and stream columns
                        // already, so only those it lacks are added. Their names are compared in
                        // lower case, since the statements below add them in upper case.
                        Cursor columns = db.query(TABLE_NAME, null, null, null, null, null, null, "0");
                        ArrayList<String> names = new ArrayList<String>();
                        for (String name : columns.getColumnNames())
                            names.add(name.toLowerCase(Locale.US));
                        // added push column
                        if (!names.contains(IPCamDatabase.PUSH))
                            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN PUSH INTEGER");

                        // added MAC Column
                        if (!names.contains(IPCamDatabase.MAC))
                            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN MAC TEXT");

                        // added STREAM column
                        if (!names.contains(IPCamDatabase.STREAM))
                            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN STREAM INTEGER");
                        columns.close();

                        ++oldVersion;
                        upgraded = true;
                    // These ALTER statements have no existence check, unlike the ones above.
                    case 4:
                        // added VIDEOSERVER column
                        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN VIDEOSERVER BOOLEAN");
                        // added VIDEOSERVER_CH column
                        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN VIDEOSERVERCH INTEGER");
                        ++oldVersion;
                        upgraded = true;
                    case 5:
                        // added Split mode column
                        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IPCamDatabase.SPLITMODE + " INTEGER DEFAULT 4");

                        // added NVR ch resoluation
                        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IPCamDatabase.NVRCHRESOLUATION + " TEXT DEFAULT null");

                        ++oldVersion;
                        upgraded = true;
                        break;
                    // An old version such as 1 has no case, so no column is added and the
                    // transaction is not marked successful.
                    default:
                        break;
                }
                if( upgraded )
                    db.setTransactionSuccessful();
                db.endTransaction();
            } else {
                onCreate(db);
            }
        }
    }
}
