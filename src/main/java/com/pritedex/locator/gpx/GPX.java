/*
 * Parses GPX XML from a file or a string with a SAX parser and takes the tracks that GPXHandler
 * collects. It then computes one bounding box over every track point and has each track compute
 * its own box. Both constructors run the same steps of parse, collect and bound, so the public min
 * and max fields are set once at construction. They do not follow later changes to the returned
 * track list.
 */
package com.pritedex.locator.gpx;

import android.location.Location;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class GPX {
	
	/**
	 * Bounds in degrees over all points of all tracks. They stay at 0 if the file constructor
	 * catches an IOException, because calcBounds is then never reached.
	 */
	public double minLat, minLon, maxLat, maxLon;
		
	private ArrayList<GPXTrack> tracks = new ArrayList<GPXTrack>();
	
	public GPX(File file) {
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Do not resolve external entities from the parsed document
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			GPXHandler handler = new GPXHandler();
			parser.parse(file, handler);
			
			tracks = handler.getTracks();
			calcBounds();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public GPX(String gpx) {
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Do not resolve external entities from the parsed document
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			GPXHandler handler = new GPXHandler();
			
			final InputSource source = new InputSource(new StringReader(gpx));
			
			parser.parse(source, handler);
			
			tracks = handler.getTracks();
			calcBounds();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
    /**
     * Starts from inverted extremes so the first point sets every bound. For points (10,20) and
     * (12,18), the result is minLat 10, maxLat 12, minLon 18 and maxLon 20. With no points at all
     * the box stays inverted, with min 90 above max -90.
     */
    private void calcBounds() {
    	
    	
    	minLat = 90; minLon = 180; maxLat = -90; maxLon = -180;
    	
		for (GPXTrack t : this.tracks) {
			
			for (Location l : t.getLocations()) {
				if (l.getLatitude() < this.minLat)
					this.minLat = l.getLatitude();
				if (l.getLatitude() > this.maxLat)
					this.maxLat = l.getLatitude();
				
				if (l.getLongitude() < this.minLon)
					this.minLon = l.getLongitude();
				if (l.getLongitude() > this.maxLon)
					this.maxLon = l.getLongitude();
				
			}
			
			t.calcBounds();
		}
	}

	public ArrayList<GPXTrack> getTracks() {
		return tracks;
	}
	
	
}
