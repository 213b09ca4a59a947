/*
 * Uses Gson to read JSON shaped like {"rows": [[...], ...]} and picks values out by column
 * position. It returns either a list of prepaid transactions, or a single credit amount or guid
 * taken from the last row. Each method catches any parse or shape error, prints the stack trace
 * and returns a fallback value instead of throwing.
 */
package com.norteto.dask.cloud2ecr.EftPos;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class HioposTransactionsParser {

    /**
     * Columns 1, 2 and 3 become date, card number and amount, and column 0 is ignored. On an error
     * the rows already converted are still returned, so a failure on the third row yields a
     * two-item list. Null or empty input makes fromJson return null, which fails in the catch and
     * gives an empty list.
     */
    public static List<HioposPrepaidTransaction> parseRows(String s)
    {
        List<HioposPrepaidTransaction> transactions = new ArrayList<>();
        try{

            Gson gson = new Gson();
            JsonObject jsonBody = gson.fromJson(s, JsonObject.class);
            JsonArray rowsArray = jsonBody.getAsJsonArray("rows");
            for (JsonElement jrow: rowsArray)
            {
                // Each row is an array with string values
                JsonArray jrowrray = jrow.getAsJsonArray();
                String trsactionDate = jrowrray.get(1).getAsString();
                String cardNumber = jrowrray.get(2).getAsString();
                String amount = jrowrray.get(3).getAsString();

                HioposPrepaidTransaction transaction = new HioposPrepaidTransaction(trsactionDate, cardNumber, amount);
                transactions.add(transaction);
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return transactions;
    }

    /**
     * Each row overwrites the result, so the last row wins: rows [[a,b,"5.5"],[c,d,"7"]] return
     * 7.0. No rows, or any error, gives 0.
     */
    public static double parseCreditAmountRows(String s) {
        double creditAmount = 0;
        try {
            Gson gson = new Gson();
            JsonObject jsonBody = gson.fromJson(s, JsonObject.class);
            JsonArray rowsArray = jsonBody.getAsJsonArray("rows");

            for (JsonElement jrow : rowsArray) {
                // Each row is an array with string values
                JsonArray jrowrray = jrow.getAsJsonArray();

                // The credit amount is the third element in the row
                creditAmount = jrowrray.get(2).getAsDouble();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return creditAmount;
    }

    /**
     * Follows the same last-row rule as the credit amount: rows [["a","g1"],["b","g2"]] give "g2".
     * No rows, or an error, gives an empty string.
     */
    public static String parseGuidRows(String s) {
        String guid = "";
        try {
            Gson gson = new Gson();
            JsonObject jsonBody = gson.fromJson(s, JsonObject.class);
            JsonArray rowsArray = jsonBody.getAsJsonArray("rows");

            for (JsonElement jrow : rowsArray) {
                // Each row is an array with string values
                JsonArray jrowrray = jrow.getAsJsonArray();

                // The guid is the second element in the row
                guid  = jrowrray.get(1).getAsString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return guid;
    }
}
