/*
 * Working replacement for Ketai's ketai.data.KetaiSQLite, which no registry here serves: it hands
 * on to Android's SQLiteDatabase in the app's own database file. Only the members this app calls.
 */
package ketai.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import processing.core.PApplet;

public class KetaiSQLite {
    private final PApplet parent;
    private SQLiteDatabase db;
    private Cursor cursor;

    public KetaiSQLite(PApplet parent) {
        this.parent = parent;
    }

    /** Opens (and on the first run creates) the database; true when it is open. */
    public boolean connect() {
        if (db == null || !db.isOpen()) {
            db = parent.getActivity().openOrCreateDatabase(parent.getActivity().getPackageName(), Context.MODE_PRIVATE, null);
        }
        return db.isOpen();
    }

    public boolean tableExists(String name) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {name})) {
            return c.moveToFirst();
        }
    }

    public void execute(String sql) {
        db.execSQL(sql);
    }

    /** Runs a SELECT; next() then steps through its rows. */
    public void query(String sql) {
        if (cursor != null) cursor.close();
        cursor = db.rawQuery(sql, null);
    }

    public boolean next() {
        return cursor.moveToNext();
    }

    public int getInt(String field) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(field));
    }
}
