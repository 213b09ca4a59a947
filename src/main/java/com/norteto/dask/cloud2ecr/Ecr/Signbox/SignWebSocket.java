package com.norteto.dask.cloud2ecr.Ecr.Signbox;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

public class SignWebSocket {


    private WebSocket  webSocket;
    /**
     * Holds only the latest text message; it starts empty and each message overwrites it.
     */
    public String Responce;
    public SignWebSocket(String uri,Integer port,boolean debug){
        try {
            Responce = "";
            webSocket = new WebSocketFactory()
                    .createSocket("ws://" + uri + ":" + port + "/");

            webSocket.addListener(new WebSocketAdapter(){

                @Override
                public void onTextMessage(WebSocket websocket, String message) throws Exception {
                    super.onTextMessage(websocket, message);
                    // Runs on the library's reading side, not on the caller's thread, whenever a
                    // text frame arrives.
                    Responce = message;
                }
            });
        }
        catch(Exception e) {
            Log.e("socket",e.getMessage());
        }
    }

    public void Connect(){
        try {

            if (webSocket != null) {
                // A connection failure is only logged, so callers cannot tell from this method
                // whether the socket opened.
                webSocket.connect();
            }
        } catch (Exception ex) {
            Log.e("WebSocket Open", ex.getMessage());
        }
    }

    public void Disconnect(){
        if (webSocket != null) {
            webSocket.disconnect();
        }
    }

    public void SendCommand(String data){
        if (webSocket != null) {
            webSocket.sendText(data);
        }
    }


}
