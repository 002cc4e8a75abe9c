/*
 * Part of the app host (not rebuilt; see AppSession): PrinterInfo.db as the Dart side makes it, from
 * the schema that ships with the main code (com/zebra/channelaps/PrinterInfo.sql).
 */
package host.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class PrinterInfoDb {
    public static final String NAME = "PrinterInfo.db";
    public static final String SCHEMA = "/com/zebra/channelaps/PrinterInfo.sql";

    private PrinterInfoDb() {
    }

    /** Opens the app's PrinterInfo.db, creating it from the schema when it has no printer_info table. */
    public static SQLiteDatabase open(Context context) throws IOException {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(NAME), null);
        boolean made;
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[] {"printer_info"})) {
            made = tables.moveToFirst();
        }
        if (!made) {
            try (InputStream in = PrinterInfoDb.class.getResourceAsStream(SCHEMA)) {
                String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
                for (String statement : schema.split(";")) {
                    if (!statement.isBlank()) {
                        db.execSQL(statement);
                    }
                }
            }
        }
        return db;
    }
}
