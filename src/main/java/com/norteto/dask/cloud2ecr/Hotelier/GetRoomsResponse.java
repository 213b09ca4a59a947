/*
 * Wraps the room array that HotelierApi.GetRooms parses from its JSON reply.
 */
package com.norteto.dask.cloud2ecr.Hotelier;

public class GetRoomsResponse {
    public Room[] Data;
}
