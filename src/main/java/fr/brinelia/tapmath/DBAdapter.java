package fr.brinelia.tapmath;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The finished games. Callers read the columns by position: 0 id, 1 player name, 2 score, 3 date,
 * 4 and 5 two spare values, 6 game mode code (normal 0, easy 1, hardcore 2), 7 a spare value,
 * 8 codeoperations.
 */
public class DBAdapter {

    private static final String DATABASE_NAME = "tapmath.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "contacts";
    private static final String[] COLUMNS = {"_id", "name", "score", "date", "spare1", "spare2", "gamemode", "spare3", "codeoperations"};

    private final DatabaseHelper helper;
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table contacts (_id integer primary key autoincrement, name text, score integer, date text, "
                    + "spare1 text, spare2 text, gamemode text, spare3 text, codeoperations text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DBAdapter(Context context) {
        helper = new DatabaseHelper(context);
    }

    public DBAdapter open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public long insertContact(String name, int score, String date, String spare1, String spare2, String gamemode, String spare3, String codeoperations) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("score", score);
        values.put("date", date);
        values.put("spare1", spare1);
        values.put("spare2", spare2);
        values.put("gamemode", gamemode);
        values.put("spare3", spare3);
        values.put("codeoperations", codeoperations);
        return db.insert(TABLE, null, values);
    }

    // Every game, oldest first; distinct is the query's distinct flag.
    public Cursor getContacts(boolean distinct) {
        return db.query(distinct, TABLE, COLUMNS, null, null, null, null, null, null);
    }

    // The games of a mode played with all three operations (codeoperations 7), best score first.
    public Cursor getContactsSortedbyscore(int gamemode) {
        return db.query(TABLE, COLUMNS, "gamemode = ? and codeoperations = ?",
                new String[]{String.valueOf(gamemode), "7"}, null, null, "score desc");
    }
}
