package com.norteto.dask.cloud2ecr.EftPos.Devices.Cardlink;

public class CardlinkConnectionResponce {
    public String MessageType;
    public String MessageCode;
    public String SessionID;
    
    public CardlinkConnectionResponce(String connectionRespone)
    {
        // Without a "|" and at least four fields, the fields get placeholder text instead of parsed values.
        String[] splitConnectedMessage = connectionRespone.split("\\|", -1);
        if (connectionRespone.contains("|") && splitConnectedMessage.length >= 4) 
        {
            //Initialize values
            // Part 0 is skipped, and parts 1 to 3 fill type, code and session.
            MessageType = splitConnectedMessage[1];
            MessageCode = splitConnectedMessage[2];
            SessionID = splitConnectedMessage[3];
        }
        else 
        {
            MessageType = "No response";
            MessageCode = "No response";
            SessionID = "Empty";
        }
    }
}
