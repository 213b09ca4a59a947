/*
 * Keeps one SQLite table of fiscal documents with their series, number, invoice type, XML request,
 * mark, uid and error. addEcrTransaction writes a document keyed by series and number, updating a
 * matching row or inserting a new one. getAllEcrTransactions reads back only rows that still have
 * no mark, building an EcrTransaction around this helper for each. The table is dropped and
 * rebuilt, losing every row, when the schema version changes or when recreateDatabase is called.
 */
package com.norteto.dask.cloud2ecr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EcrDbService extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ecrdb";
    /**
     * Raising this runs onUpgrade, which erases every stored document.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "EcrTransactions";
    private static final String ID_COL = "id";
    private static final String SERIE_COL = "serie";
    private static final String NUMBER_COL = "number";
    private static final String INCOIVE_TYPE_COL = "invoice_type";
    private static final String XML_REQUEST_COL = "xmlrequest";
    private static final String MARK_COL = "mark";
    private static final String UID_COL = "uid";
    private static final String ERROR_COL = "error";

    public EcrDbService(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the only unique column; the table does not constrain serie and number, so keeping
        // that pair unique depends on addEcrTransaction.
        String createTable = "CREATE TABLE " + TABLE_NAME
                + " (" + ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SERIE_COL + " TEXT,"
                + NUMBER_COL + " INGEGER,"
                + INCOIVE_TYPE_COL + " TEXT,"
                + XML_REQUEST_COL + " TEXT,"
                + MARK_COL + " TEXT,"
                + UID_COL + " TEXT,"
                + ERROR_COL + " TEXT)";

        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Requires ecrTransaction.document with a header, which supplies serie and number. Returns the
     * count of updated rows when a row with the same serie and number exists, otherwise the new
     * row id from insert, which is -1 when the insert fails. Returns 0 when the write throws.
     */
    public long addEcrTransaction(EcrTransaction ecrTransaction, String invoiceType) {
        SQLiteDatabase db = this.getWritableDatabase();

        String[] serieArgs = new String[]{String.valueOf(ecrTransaction.document.getHeader().serie)};
        // serie is bound as an argument while number is written into the SQL text; the update
        // reuses the same WHERE clause and arguments, so it hits the same rows this query counted.
        String selectQuery = "Select * from " + TABLE_NAME + " WHERE " + SERIE_COL + " = ? AND " + NUMBER_COL + " = " + ecrTransaction.document.getHeader().number;
        Cursor cursor = db.rawQuery(selectQuery, serieArgs);

        // Values for every column of the row
        ContentValues values = new ContentValues();
        values.put(XML_REQUEST_COL, ecrTransaction.xmlRequest);
        values.put(MARK_COL, ecrTransaction.mark);
        values.put(UID_COL, ecrTransaction.uid);
        values.put(ERROR_COL, ecrTransaction.error);
        values.put(SERIE_COL, ecrTransaction.document.getHeader().serie);
        values.put(NUMBER_COL, ecrTransaction.document.getHeader().number);
        values.put(INCOIVE_TYPE_COL, invoiceType);
        // The cursor is only counted. For example, saving series A number 12 a second time finds
        // one row and overwrites all of its columns, including a null mark or error.
        int count = cursor.getCount();
        cursor.close();
        if(count > 0){

            try {
                long _succes = db.update(TABLE_NAME, values,SERIE_COL + " = ? AND " + NUMBER_COL + " = " + ecrTransaction.document.getHeader().number, serieArgs);
                return _succes;
            }
            catch (Exception ex){
                Log.e("Db",ex.getMessage());
            }
        }else{
            try {
                long _succes = db.insert(TABLE_NAME, null, values);
                return _succes;
            }
            catch (Exception ex){
                Log.e("Db",ex.getMessage());
            }

        }
        // Reached only when the update or insert threw.
        return 0;

    }

    public void recreateDatabase() {
        // Drops and rebuilds the table, deleting every stored document.
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public List<EcrTransaction> getAllEcrTransactions() {
        List<EcrTransaction> ecrTransactionList = new ArrayList<>();
        // query to obtain the data from the database.
        String selectQuery = "Select * from " + TABLE_NAME + " WHERE " + MARK_COL + " IS null";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(cursor.getCount() > 0){
            while (cursor.moveToNext()) {
                // Each transaction is built with this helper. Columns are read by name, so their
                // order in the table does not matter.
                EcrTransaction ecrTransaction = new EcrTransaction(this);
                ecrTransaction.uid = cursor.getString(cursor.getColumnIndex(UID_COL));
                ecrTransaction.mark = cursor.getString(cursor.getColumnIndex(MARK_COL));
                ecrTransaction.error = cursor.getString(cursor.getColumnIndex(ERROR_COL));
                ecrTransaction.xmlRequest = cursor.getString(cursor.getColumnIndex(XML_REQUEST_COL));
                ecrTransaction.serie = cursor.getString(cursor.getColumnIndex(SERIE_COL));
                ecrTransaction.number = cursor.getInt(cursor.getColumnIndex(NUMBER_COL));
                ecrTransaction.invoiceType = cursor.getString(cursor.getColumnIndex(INCOIVE_TYPE_COL));
                ecrTransaction.id = cursor.getInt(cursor.getColumnIndex(ID_COL));
                ecrTransactionList.add(ecrTransaction);
            }

        }

        cursor.close();
        return ecrTransactionList;
    }
}
