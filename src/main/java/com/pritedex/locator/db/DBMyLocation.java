/*
 * Plain holder for a named point with latitude, longitude and a long id.
 */
package com.pritedex.locator.db;

public class DBMyLocation
{

    public String caption;
    public double latitude;
    public double longitude;
    public long id;
}
