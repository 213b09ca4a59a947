/*
 * Keeps ECR orders in a single SQLite table, managed through SQLiteOpenHelper. onCreate builds the
 * table the first time the database is opened. onUpgrade and recreateDatabase both drop that table
 * and rebuild it through onCreate, so every stored row is lost either way. All database access
 * goes through the helper's getReadableDatabase and getWritableDatabase, which open or create the
 * file on first call.
 */
package com.norteto.dask.cloud2ecr;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class OrderDbService extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ordersdb";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "EcrOrders";
    private static final String ID_COL = "id";
    private static final String XML_REQUEST_COL = "xmlrequest";
    private static final String SERIE_COL = "serie";
    private static final String NUMBER_COL = "number";
    private static final String ROOM_ID_COL = "room_id";
    private static final String TABLE_ID_COL = "table_id";

    public OrderDbService(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an AUTOINCREMENT primary key, so SQLite assigns increasing ids and does not reuse
        // the id of a deleted row.
        String sql = "CREATE TABLE " + TABLE_NAME +
                " (" + ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SERIE_COL + " TEXT,"
                + NUMBER_COL + " INGEGER,"
                + ROOM_ID_COL + " TEXT,"
                + XML_REQUEST_COL + " TEXT,"
                + TABLE_ID_COL + " TEXT"
                + ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        // The version numbers are ignored: any upgrade discards all rows and recreates the schema.
        // Because DATABASE_VERSION is 1, this runs only after that constant is raised.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public long addEcrTransaction(EcrTransaction transaction, String table_id) {
        long id = 0;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(XML_REQUEST_COL, transaction.xmlRequest);
        values.put(SERIE_COL, transaction.document.getHeader().serie);
        values.put(NUMBER_COL, transaction.document.getHeader().number);

        return id;
    }

    /**
     * Empties the store on demand by dropping and rebuilding the table with the same schema
     * onCreate uses. Unlike onUpgrade, it does not depend on a version change.
     */
    public void recreateDatabase() {
        // Get the database
        SQLiteDatabase db = getReadableDatabase();

        // Drop the table if it exists
        String sqlDropTable = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sqlDropTable);

        // Create the table again
        onCreate(db);
    }

    public List<EcrTransaction> getAllEcrTransactions() {
        List<EcrTransaction> list = new ArrayList<>();

        getReadableDatabase();

        return list;
    }
}
