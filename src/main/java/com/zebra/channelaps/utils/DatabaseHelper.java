/*
 * Reads saved printer records from a SQLite file named PrinterInfo.db and turns each row into a
 * ChannelPrinterInfo. One shared instance holds the database handle. Every query method first
 * calls getPrinterDBInstance with the application context, which opens the file only while no
 * handle is held yet. If opening fails, the handle stays null, the queries return an empty list or
 * null, and the next call tries again. The three queries differ only in which rows they select;
 * they read the same fourteen columns in the same order.
 */
package com.zebra.channelaps.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

import com.zebra.channelaps.ChannelApplication;
import com.zebra.channelaps.service.ChannelPrinterInfo;

import java.util.ArrayList;

public class DatabaseHelper {
    private final String TAG = DatabaseHelper.class.getName();
    /**
     * Created lazily by getDatabaseInstance, which is synchronized so two threads cannot each
     * create one.
     */
    private static DatabaseHelper mInstance;
    private final String databaseName = "PrinterInfo.db";
    private final String tableName = "printer_info";

    private static final String KEY_PRINTERID = "printer_id";
    private static final String KEY_NAME = "friendly_name";
    private static final String KEY_ADDRESS = "mac_address";
    private static final String KEY_TYPE = "connection_type";
    private static final String KEY_DPI = "dpi";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "length";
    private static final String KEY_MODEL = "model";

    private static final String KEY_SCALING = "fitToPage";



    private static final String KEY_PREVIEW_LENGTH = "previewLength";
    private static final String KEY_VARIABLE_LENGTH = "variableLength";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_MEDIA_TYPE = "media_type";
    private static final String KEY_MEDIA_ROTATION = "mediaRotation";

    /**
     * Null until an open succeeds; once set, it stays open and every later query reuses it.
     */
    private SQLiteDatabase printerInfoDB;

    private DatabaseHelper() {
    }

    public static synchronized DatabaseHelper getDatabaseInstance() {
        if (mInstance == null) {
            mInstance = new DatabaseHelper();
        }
        return mInstance;
    }

    /**
     * Opens the database
     *
     * @param context passes the context
     */
    private void getPrinterDBInstance(Context context) {
        if (printerInfoDB == null) {
            try {
                // Flags 0 means read-write without CREATE_IF_NECESSARY, so the file must already
                // exist in the app's database directory. This class never creates the file or its
                // table, and a missing file ends up in the catch block.
                printerInfoDB = SQLiteDatabase.openDatabase(context.getDatabasePath(databaseName).getAbsolutePath(), null, 0);
            } catch (SQLiteCantOpenDatabaseException sqLiteCantOpenDatabaseException) {
                // Swallowing the error leaves printerInfoDB null, which each caller checks before
                // querying.
                Log.d(TAG, "Unable to access the database");
            }
        }
    }

    /**
     * Range lint is silenced because getColumnIndex returns -1 for an absent column. Every KEY_
     * column listed must exist in the table for the getters to work.
     */
    @SuppressLint("Range")
    public ArrayList<ChannelPrinterInfo> getAllNonUsbPrinters() {
        getPrinterDBInstance(ChannelApplication.getAppContext());
        ArrayList<ChannelPrinterInfo> printerList = new ArrayList<>();
        if (printerInfoDB != null) {
            // Rows whose connection_type is NULL are left out as well, because in SQL the test
            // NULL != 'usb' is not true.
            final Cursor cursor = printerInfoDB.rawQuery("SELECT * FROM " + tableName + " WHERE connection_type != 'usb'", null);
            if (cursor == null) {
                return printerList;
            } else if (cursor.getCount() == 0) {
                cursor.close();
                return printerList;
            } else {
                // moveToFirst is safe here because getCount is at least one; the do-while reads
                // that first row before advancing.
                cursor.moveToFirst();
                do {
                    // Arguments are positional and must follow ChannelPrinterInfo's constructor
                    // order: length (KEY_HEIGHT) comes before width, and the numeric columns are
                    // read with getInt.
                    final ChannelPrinterInfo printerInfo = new ChannelPrinterInfo(cursor.getString(cursor.getColumnIndex(KEY_PRINTERID)),
                            cursor.getString(cursor.getColumnIndex(KEY_NAME)),
                            cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)),
                            cursor.getInt(cursor.getColumnIndex(KEY_DPI)),
                            cursor.getInt(cursor.getColumnIndex(KEY_HEIGHT)),
                            cursor.getInt(cursor.getColumnIndex(KEY_WIDTH)),
                            cursor.getString(cursor.getColumnIndex(KEY_TYPE)),
                            cursor.getString(cursor.getColumnIndex(KEY_MODEL)),
                            cursor.getInt(cursor.getColumnIndex(KEY_SCALING)),
                            cursor.getString(cursor.getColumnIndex(KEY_MEDIA_TYPE)),
                             cursor.getInt(cursor.getColumnIndex(KEY_PREVIEW_LENGTH)),
                            cursor.getInt(cursor.getColumnIndex(KEY_VARIABLE_LENGTH)),
                            cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_ROTATION)),
                            cursor.getInt(cursor.getColumnIndex(KEY_ORIENTATION))
                    );
                    printerList.add(printerInfo);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return printerList;
    }
    @SuppressLint("Range")
    public ArrayList<ChannelPrinterInfo> getAllPrinters() {
        getPrinterDBInstance(ChannelApplication.getAppContext());
        ArrayList<ChannelPrinterInfo> printerList = new ArrayList<>();
        if (printerInfoDB != null) {
            // With no selection, every row is returned, USB ones included, in whatever order
            // SQLite yields them.
            final Cursor cursor = printerInfoDB.query(tableName, null, null, null, null, null, null);
            if (cursor == null) {
                return printerList;
            } else if (cursor.getCount() == 0) {
                cursor.close();
                return printerList;
            } else {
                cursor.moveToFirst();
                do {
                    final ChannelPrinterInfo printerInfo = new ChannelPrinterInfo(cursor.getString(cursor.getColumnIndex(KEY_PRINTERID)),
                            cursor.getString(cursor.getColumnIndex(KEY_NAME)),
                            cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)),
                            cursor.getInt(cursor.getColumnIndex(KEY_DPI)),
                            cursor.getInt(cursor.getColumnIndex(KEY_HEIGHT)),
                            cursor.getInt(cursor.getColumnIndex(KEY_WIDTH)),
                            cursor.getString(cursor.getColumnIndex(KEY_TYPE)),
                            cursor.getString(cursor.getColumnIndex(KEY_MODEL)),
                            cursor.getInt(cursor.getColumnIndex(KEY_SCALING)),
                            cursor.getString(cursor.getColumnIndex(KEY_MEDIA_TYPE)),
                            cursor.getInt(cursor.getColumnIndex(KEY_PREVIEW_LENGTH)),
                            cursor.getInt(cursor.getColumnIndex(KEY_VARIABLE_LENGTH)),
                            cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_ROTATION)),
                            cursor.getInt(cursor.getColumnIndex(KEY_ORIENTATION))
                    );
                    printerList.add(printerInfo);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return printerList;
    }

    @SuppressLint("Range")
    public ChannelPrinterInfo getUsbPrinter(String serialNumber) {
        getPrinterDBInstance(ChannelApplication.getAppContext());
        ChannelPrinterInfo printerInfo = null;
        if (printerInfoDB != null) {
            // The serial number and the literal usb are bound as selection arguments rather than
            // concatenated into the SQL. The column name comes from
            // Constants.DB_KEY_SERIAL_NUMBER, which must match the table's column.
            final Cursor cursor = printerInfoDB.query(tableName, null, Constants.DB_KEY_SERIAL_NUMBER + " =? " + "and " + KEY_TYPE + " =?", new String[]{serialNumber,"usb"}, null, null, null);
            if (cursor == null) {
                // A null return here and below means no stored USB printer has that serial number.
                return null;
            } else if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            } else {
                cursor.moveToFirst();
                // Each pass overwrites printerInfo, so when several rows match, the last row read
                // is the one returned.
                do {
                    printerInfo = new ChannelPrinterInfo(cursor.getString(cursor.getColumnIndex(KEY_PRINTERID)),
                            cursor.getString(cursor.getColumnIndex(KEY_NAME)),
                            cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)),
                            cursor.getInt(cursor.getColumnIndex(KEY_DPI)),
                            cursor.getInt(cursor.getColumnIndex(KEY_HEIGHT)),
                            cursor.getInt(cursor.getColumnIndex(KEY_WIDTH)),
                            cursor.getString(cursor.getColumnIndex(KEY_TYPE)),
                            cursor.getString(cursor.getColumnIndex(KEY_MODEL)),
                            cursor.getInt(cursor.getColumnIndex(KEY_SCALING)),
                            cursor.getString(cursor.getColumnIndex(KEY_MEDIA_TYPE)),
                            cursor.getInt(cursor.getColumnIndex(KEY_PREVIEW_LENGTH)),
                            cursor.getInt(cursor.getColumnIndex(KEY_VARIABLE_LENGTH)),
                            cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_ROTATION)),
                            cursor.getInt(cursor.getColumnIndex(KEY_ORIENTATION))
                    );
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return printerInfo;
    }
}
