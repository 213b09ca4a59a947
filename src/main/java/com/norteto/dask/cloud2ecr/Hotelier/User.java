/*
 * Holds a user's id, email and name as public fields.
 */
package com.norteto.dask.cloud2ecr.Hotelier;

public class User {
    public int UserID;
    public String Email;
    public String Name;
}
