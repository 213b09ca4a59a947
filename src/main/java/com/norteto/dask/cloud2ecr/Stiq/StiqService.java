/*
 * Posts one Document to the Stiq transaction endpoint as JSON and turns the reply into a
 * StiqResponse. StiqParser maps the document first, then Gson serializes it and it is written as
 * UTF-8. The reply body comes from the input stream on 200 or the error stream otherwise. It is
 * read line by line and parsed back with Gson.
 */
package com.norteto.dask.cloud2ecr.Stiq;

import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class StiqService
{
  private String basueUrl = "https://pos-api.stiq.gr/api/pos/transaction";


  public StiqResponse sendToStiq(Document document) throws IOException
  {
    StiqResponse stiqResponse = new StiqResponse();
    StiqTransaction stiqTransaction = StiqParser.parseTransaction(document);
    URL url = new URL(basueUrl);
    HttpURLConnection conn = (HttpURLConnection) url
            .openConnection();
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type",
            "application/json");
    // Only a 5000 ms connect timeout is set; connection and I/O errors propagate to the caller as
    // IOException.
    conn.setConnectTimeout(5000);
    conn.setRequestProperty("x-api-key",
      "");

    conn.setDoOutput(true);

    String content = new Gson().toJson(stiqTransaction);

    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
    writer.write(content);
    writer.flush();
    writer.close();
    wr.close();

    // Only 200 counts as success; any other code, other 2xx included, goes to the error branch.
    if(conn.getResponseCode() == 200)
    {
      BufferedReader in = new BufferedReader(
          new InputStreamReader(
              conn.getInputStream()));
      String inputLine;
      StringBuffer responseContent = new StringBuffer();
      // readLine drops line breaks, so a body spread over several lines is joined into one string
      // before parsing.
      while ((inputLine = in.readLine()) != null) {
        responseContent.append(inputLine);
      }
      in.close();


      conn.disconnect();

      StringReader reader = new StringReader(responseContent.toString());

      String rawJsonResponse = responseContent.toString();

      return new Gson().fromJson(rawJsonResponse, StiqResponse.class);
    }
    else
    {
      // With no error body to parse, the status code and message are thrown as an IOException
      // instead.
      if (conn.getErrorStream() == null)
        throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());
      BufferedReader in = new BufferedReader(
          new InputStreamReader(
              conn.getErrorStream()));
      String inputLine;
      StringBuffer responseContent = new StringBuffer();
      while ((inputLine = in.readLine()) != null) {
        responseContent.append(inputLine);
      }
      in.close();

      conn.disconnect();

      String rawJsonResponse = responseContent.toString();

      stiqResponse = new Gson().fromJson(rawJsonResponse, StiqResponse.class);
    }

    return stiqResponse;
  }

}
