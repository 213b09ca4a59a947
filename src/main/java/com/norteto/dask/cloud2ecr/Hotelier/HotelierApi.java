/*
 * Fetches the room list with one GET request that carries the token given to the constructor as a
 * query parameter. A 200 reply is read line by line, parsed with Gson into GetRoomsResponse and
 * returned as a list. Any other status throws InterruptedException whose message holds the error
 * body or, when there is none, the status message.
 */
package com.norteto.dask.cloud2ecr.Hotelier;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class HotelierApi {
    private String baseUrl = "https://pms.abouthotelier.com/API/RoomRackAPI/";
    private String apikey;

    public HotelierApi(String apikey) {
        this.apikey = apikey;
    }

    public List<Room> GetRooms() throws IOException, InterruptedException {
        URL url = new URL(baseUrl + "GetRooms?ApiToken=" + apikey);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Content-Type", "application/json");

        // getResponseCode sends the request; any status other than exactly 200, including other
        // 2xx codes, goes to the error branch.
        if (con.getResponseCode() == 200) {
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer content = new StringBuffer();
            try {
                // readLine drops line endings, so the lines are joined without separators, which
                // JSON parsing does not need.
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
            } finally {
                // Closing in finally releases the stream and connection even when reading fails.
                in.close();
                con.disconnect();
            }
            StringReader rr = new StringReader(content.toString());
            Gson gson = new Gson();
            String s = content.toString();
            GetRoomsResponse resp = gson.fromJson(s, GetRoomsResponse.class);
            // Arrays.asList gives a fixed-size list backed by the parsed array, so callers cannot
            // add or remove rooms.
            List<Room> roomsList = Arrays.asList(resp.Data);
            return roomsList;
        }
        else
        {
            InputStream es = con.getErrorStream();
            // getErrorStream returns null when the server sent no body, so the status message
            // becomes the exception text instead.
            if (es == null) {
                con.disconnect();
                throw new InterruptedException(con.getResponseMessage());
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(es));
            String inputLine;
            StringBuffer content = new StringBuffer();
            try {
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
            } finally {
                in.close();
                con.disconnect();
            }
            StringReader sr = new StringReader(content.toString());
            String s = content.toString();
            // The whole error body, not the status code, becomes the exception message.
            throw new InterruptedException(s);
        }
    }
}
