/*
 * A SAX handler that makes a new GPXTrack for each trk element and adds the lat and lon of each
 * trkpt to the track that is open. A trkpt outside any trk is dropped. getTracks returns the
 * tracks in document order.
 */
package com.pritedex.locator.gpx;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the trk / trkseg / trkpt elements of a GPX document into GPXTracks, one per trk.
 */
public class GPXHandler extends DefaultHandler {

	private ArrayList<GPXTrack> tracks = new ArrayList<GPXTrack>();
	private GPXTrack track;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// A parser without namespace processing leaves localName empty, so the qualified name is
		// used instead.
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("trk")) {
			track = new GPXTrack();
			tracks.add(track);
		} else if (name.equals("trkpt") && track != null) {
			track.addLocation(Double.parseDouble(attributes.getValue("lat")), Double.parseDouble(attributes.getValue("lon")));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("trk")) {
			// Clearing the track means any trkpt after this trk and before the next one is
			// skipped.
			track = null;
		}
	}

	public ArrayList<GPXTrack> getTracks() {
		return tracks;
	}
}
