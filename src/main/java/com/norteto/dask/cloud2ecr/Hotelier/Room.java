/*
 * Holds one room row of the GetRooms reply; Gson fills each field from the JSON key of the same
 * name.
 */
package com.norteto.dask.cloud2ecr.Hotelier;

public class Room {
    public String resid;
    public int room_id;
    public int room_category_id;
    public String room_category_name;
    public String room_number;
    public String customer;
    public int adults;
    public int children;
}
