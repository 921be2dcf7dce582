/*
 * Plain holder for a named track: start and end coordinates, length, time taken, gpx text and id.
 */
package com.pritedex.locator.db;

public class DBMyTrack
{

    public String caption;
    public double startLat;
    public double startLong;
    public double endLat;
    public double endLong;
    public double length;
    public double timeTaken;
    public String gpx;
    public int id;
}
