/*
 * Writes a playlist map to an XML file on external storage and reads such a file back, acting as
 * its own SAX handler. createPlaylist takes the name from the "playlist-name" key and writes each
 * remaining value as an iteam element. parseDocument starts a new map holding a default name, and
 * endElement adds each iteam's text. The callbacks share the tempVal and xmlPlayList fields, so a
 * parse must finish before another starts on the same instance.
 */
package com.brivetec.basic;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class PlaylistCreator extends DefaultHandler {
	private static final String TAG = "PlaylistCreator";
	HashMap<String, String> playList;
	String playlistName, dateCreated, username;
	int itemCount = 1;
	boolean toAdd = false;
	String tempVal = null;
	/**
	 * Created afresh by each parseDocument call and filled by endElement.
	 */
	HashMap<String, String> xmlPlayList;

	/**
	 * Removes "playlist-name" from the caller's own map, and returns the absolute path even when
	 * creating or writing the file failed, since errors are only logged.
	 */
	public String createPlaylist(HashMap<String, String> _playList) {
		playList = _playList;
		Date d = new Date();
		dateCreated = d.toGMTString();

		File newxmlfile = new File(Environment
				.getExternalStorageDirectory()
				+ "/PlayList_gdoc.xml");
		try {
			// createNewFile does nothing when the file exists; opening the FileOutputStream below
			// truncates it, so each call replaces the previous playlist file.
			newxmlfile.createNewFile();
		} catch (IOException e) {
			Log.e("IOException", "exception in createNewFile() method");
		}
		// we have to bind the new file with a FileOutputStream
		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(newxmlfile);
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", "can't create FileOutputStream");
		}
		// we create a XmlSerializer in order to write xml data
		XmlSerializer serializer =  Xml.newSerializer();
		try {
			// we set the FileOutputStream as output for the serializer, using
			// UTF-8 encoding
			serializer.setOutput(fileos, "UTF-8");
			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			serializer.startDocument(null, Boolean.valueOf(true));
			// set indentation option
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			// start a tag called "root"
			serializer.startTag(null, "root");
			serializer.startTag(null, "username");
			serializer.text("sampleuser");
			serializer.endTag(null, "username");
			// Without this key, playlistName keeps its value from an earlier call on this
			// instance.
			if (playList.containsKey("playlist-name")) {
				playlistName = playList.remove("playlist-name");
			}

			serializer.startTag(null, "playlist");
			serializer.attribute(null, "name", playlistName);
			// Counted after the name key is removed, e.g. a map with playlist-name, a and b gives
			// size "2".
			serializer.attribute(null, "size", "" + playList.size());
			serializer.attribute(null, "date-created", dateCreated);

			Collection<String> collection = playList.values();
			Iterator<String> it = collection.iterator();

			while (it.hasNext()) {
				serializer.startTag(null, "iteam");
				serializer.attribute(null, "src", "docs.google.com");

				// Each item's text is the map value, not its key.
				serializer.text(it.next());
				serializer.endTag(null, "iteam");

			}

			serializer.endTag(null, "playlist");
			serializer.endTag(null, "root");
			serializer.endDocument();
			// write xml data into the FileOutputStream
			serializer.flush();
			// finally we close the file stream
			fileos.close();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception", "error occurred while creating xml file");
		}
		Log.d("XMLCreator", "File XML Absoulute Path:"
				+ newxmlfile.getAbsolutePath());
		return newxmlfile.getAbsolutePath();

	}

	/**
	 * Returns only the default-name entry when the file is absent, and whatever was collected
	 * before the error when parsing fails.
	 */
	protected HashMap<String, String> parseDocument(String playListFileName) {
		Log.d("PlaylistCreator", "To parse file:"+ playListFileName);
		
		// get a factory
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which the element callbacks
			// compare.
			factory.setNamespaceAware(true);
			SAXParser sp = factory.newSAXParser();
			xmlPlayList = new HashMap<String, String>();
			xmlPlayList.put("playlist-name", "sampleuser-doc");

			File f1 = new File(playListFileName);
			if (f1.exists())
				sp.parse(f1, this);
			else
				return xmlPlayList;

		} catch (SAXException se) {
			Log.d("PlaylistCreator", "\nParseDocument( Error 1)\n");
			se.printStackTrace();
		} catch (ParserConfigurationException pce) {
			Log.d("PlaylistCreator", "\nParseDocument( Error 2)\n");
			pce.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
Log.d("PlaylistCreator", "is parsing done ?");
		return xmlPlayList;
	}

	// external entities are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Resetting here leaves tempVal with only the text after the latest start tag, which for
		// an iteam element is its song name.
		tempVal = "";
		if (localName.equalsIgnoreCase("root")) {
		} else if (localName.equalsIgnoreCase("username")) {
		} else if (localName.equalsIgnoreCase("playlist")) {

			String name = attributes.getValue("name");
			String size = attributes.getValue("size");
			String da = attributes.getValue("date-created");
			Log.d(TAG, "PlayList : " + name + "," + size + "," + da);
		} else if (localName.equalsIgnoreCase("iteam")) {
			String src = attributes.getValue("src");
			Log.d(TAG, "Item: " + src);
		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Adds each chunk of text to the text since the element started, which endElement then
		// reads for the element that just closed.
		tempVal += new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("root")) {		
		} else if (localName.equalsIgnoreCase("username")) {
			Log.d(TAG, "Username=" + tempVal);
		} else if (localName.equalsIgnoreCase("playlist")) {	
		} else if (localName.equalsIgnoreCase("iteam")) {
			Log.d(TAG, "Item Name: " + tempVal);
			// The text is both key and value, so two iteam elements reading "a.mp3" leave one
			// entry.
			xmlPlayList.put(tempVal, tempVal);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		
		Log.d("EOF-Parsing", "parsing complete");
		// Only logs what was collected; parseDocument returns the same map.
		Collection<String> col = xmlPlayList.values();
		Iterator<String> it = col.iterator();
		while (it.hasNext()) {
			Log.d("EOF-Parsing-Item", it.next());
		}
	}

}
