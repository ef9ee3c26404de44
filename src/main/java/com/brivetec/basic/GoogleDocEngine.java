package com.brivetec.basic;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TableLayout;

import com.google.gdata.client.GoogleAuthTokenFactory;
import com.google.gdata.client.docs.DocsService;
import com.google.gdata.data.MediaContent;
import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.data.docs.DocumentListFeed;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.util.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lists, downloads and streams .mp3 files stored on Google Docs.
 * The document list feed is parsed by this class acting as a SAX handler.
 */
public class GoogleDocEngine extends DefaultHandler {

	DocsService docService = null;
	String authToken = null;
		int entryIndex = 0;
		int delCount = 0;
		long byteGroup = 524288;
	GoogleDocPojo gPojo = null;
	int count = 1;
	private String tempVal;
		LinkedList<GoogleDocPojo> gDocList = new LinkedList<GoogleDocPojo>();
		HashMap<String, String> playListFiles = new HashMap<String, String>();
	boolean isTitle = false;
	boolean isFirst = true;
	boolean close_chunk = false;
	boolean toAdd = false;

	int counter = 0;
	File downloadingMediaFile = null;
	Context context;
	Handler handler;
	TableLayout tableLayout;
	private int totalKbRead;
	private static final String TAG = "GoogleDocText";
	/**
	 * Default HTTP protocol.
	 */
	public static final String DEFAULT_PROTOCOL = "http";

	/**
	 * Default HTTP host of GoogleDoc.
	 */
	public static final String DEFAULT_HOST = "docs.google.com";

	/**
	 * Default HTTPS protocol.
	 */
	public static final String DEFAULT_AUTH_PROTOCOL = "https";

	/**
	 * Default HTTPS host of GoogleDoc.
	 */
	public static final String DEFAULT_AUTH_HOST = "docs.google.com";

	Thread runnablethreadDownlaod;
	Runnable runnableDownload;
	/*Streaming Variables*/
	private PlayListActivityOnline.iStreamOnline iStreamOnline;
	String _chunkExternalPath;
	
	/**
	 * Define GoogleDoc Object with Userid and PAssword.
	 * 
	 * @param username
	 * @param password
	 */
	public GoogleDocEngine(final String username, final String password) {
		try {
			// If login throws, the service object still stays set, and later requests fail at
			// their own point.
			docService = new DocsService("app-cmny-v1");
			docService.setUserCredentials(username, password);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Message msg;

	/**
	 * Requests the document list feed, parses it and reports the found .mp3 files
	 * to the handler.
	 * 
	 * @return the auth token of the user.
	 */
	protected String retriveGDocFilesList(URL feedUrl,String userName,String password,Context context,Handler handler) {
		this.handler = handler;
		msg = new Message();
		try {
			com.google.gdata.client.Service.GDataRequest gdr = docService.createFeedRequest(feedUrl);
			if (gdr != null) {
				gdr.execute();
				gdr.getResponseContentType();
				BufferedReader br = null;
				int cread;
				String ret = "";
				char[] char_buff = new char[10000];
				br = new BufferedReader(new InputStreamReader(gdr.getResponseStream()));
				// Each read adds up to 10000 chars until the whole feed is in ret.
				while ((cread = br.read(char_buff)) != -1) {
					ret = ret + (String.copyValueOf(char_buff, 0, cread));
				}
				br.close();
				parseDocument(ret);
			}
		}catch (IOException e2) {
			e2.printStackTrace();

		} catch (ServiceException e2) {
			e2.printStackTrace();
		}
		// The token is read whether or not the feed request succeeded; after a failed sign-in there
		// is none, and the listing ends empty. It is kept in authToken for downloads and streaming.
		GoogleAuthTokenFactory.UserToken userToken = (GoogleAuthTokenFactory.UserToken) docService.getAuthTokenFactory().getAuthToken();
		authToken = userToken == null ? null : userToken.getValue();
		msg = new Message();
		// what = 1 carries status text, what = 2 carries one file with src-url and src-title, and
		// what = 0 ends the listing.
		msg.obj = "Total " + gDocList.size() + " .mp3 Files Found.\nList of Files:";
		msg.what = 1;
		handler.sendMessage(msg);

		if (gDocList.size() > 0) {
			Iterator<GoogleDocPojo> gIterator = gDocList.iterator();
			while (gIterator.hasNext()) {
				GoogleDocPojo docPojo = gIterator.next();
				msg = new Message();
				if (docPojo.getTitle().contains("mp3")) {
					Bundle bundle = new Bundle();
					msg.obj = docPojo.getTitle();
					bundle.putString("src-url",docPojo.src);
					bundle.putString("src-title",docPojo.title);
					msg.setData(bundle);
					msg.what = 2;
					handler.sendMessage(msg);
				} else {
					msg = new Message();
					msg.obj = "No File found on GDoc.";
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}
		
		msg = new Message();
		msg.what = 0;
		msg.obj = "List Complete.";
		handler.sendMessage(msg);
		return authToken;
	}

	/**
	 * function to stop downlaod process.
	 * */
	protected void shutDownDownloading() {
		// Waits for the download thread to end. It does not interrupt it.
		if (runnablethreadDownlaod != null)
			try {
				if (runnablethreadDownlaod != null)
					runnablethreadDownlaod.join();
			} catch (InterruptedException e) {
				Log.d(TAG, "Error in Shuting Down Downlaoding Module.");
				e.printStackTrace();
			}
	}

	protected int downlaodSelectedFiles(final HashMap<String, String> downloadList,final String outputPath) {
		final Iterator<GoogleDocPojo> iterator = gDocList.iterator();
		Log.d(TAG, "downlaodSelectedFiles:Iteration:Thread=" + Thread.currentThread().getName());
		runnableDownload = new Runnable() {

			@Override
			public void run() {
				try {
					// Entries are read by index entryIndex, which has to stay equal to the iterator's
					// position, so it starts at 0 on each call.
					entryIndex = 0;
					while (iterator.hasNext()) {
						GoogleDocPojo g = iterator.next();
						String src = gDocList.get(entryIndex).getSrc();
						String fname = gDocList.get(entryIndex).getTitle();
						// Only the values of downloadList are matched, against titles. Its keys
						// are not read.
						if (downloadList.containsValue(fname)) {
							if (isInOutputFolder(outputPath, fname)) {
								downloadFile(new URL(src), outputPath + fname, authToken);
							} else {
								Log.d(TAG, "Skipping file outside output folder: " + fname);
							}
						}
						entryIndex++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		runnablethreadDownlaod = new Thread(runnableDownload);
		// run() executes on the calling thread, so this method returns only after every selected
		// file has been downloaded. It then always returns 1.
		runnablethreadDownlaod.run();
		return 1;
	}

	/**
	 * Tells whether outputPath + fname names a file directly in the folder of outputPath.
	 * */
	private static boolean isInOutputFolder(String outputPath, String fname) throws IOException {
		if (fname == null) {
			return false;
		}
		// The "a" makes the parent the folder that outputPath names or ends in. "/sdcard/music/"
		// gives /sdcard/music, and "/sdcard/out" gives /sdcard, the same parent as
		// "/sdcard/outsong.mp3". Canonical paths resolve "..", so names that climb out or go into
		// subfolders return false.
		File folder = new File(outputPath + "a").getCanonicalFile().getParentFile();
		File target = new File(outputPath + fname).getCanonicalFile();
		return folder != null && folder.equals(target.getParentFile());
	}

	/**
	 * Downloads the media at exportUrl to filepath using the stored user token.
	 * */
	public void downloadFile(URL exportUrl, String filepath, String auth) throws IOException, MalformedURLException, ServiceException, DocumentListException {
		if (exportUrl == null || filepath == null) {
			throw new DocumentListException("null passed in for required parameters");
		}
		MediaContent mc = new MediaContent();
		mc.setUri(exportUrl.toString());
		// The stored authToken is used here. The auth argument is not read.
		docService.setUserToken(authToken);
		MediaSource ms = null;
		try {
			docService.getRequestFactory();
			ms = docService.getMedia(mc);
		} catch (Exception e1) {
			if (e1.getMessage() != null && e1.getMessage().contains("moved")) {
				Log.d(TAG, "\nmoved error.");
			}
			e1.printStackTrace();
			// with no media there is nothing to download
			throw e1;
		}
		InputStream inStream = null;
		FileOutputStream outStream = null;
		Log.d(TAG, "\nDownloading: downloadFile():Thread=" + Thread.currentThread().getName() + ",path=" + filepath);
		int totalBytesRead = 0;
		int incrementalBytesRead = 0;
		boolean complete = false;

		try {
			inStream = ms.getInputStream();
			outStream = new FileOutputStream(filepath);
			// Each read is at most 16000 bytes, which is 16 units of totalKbRead.
			byte[] buffer = new byte[16000];
			msg = new Message();
			int bytesRead = 0;
			while ((bytesRead = inStream.read(buffer)) != -1) {
				totalBytesRead += bytesRead;
				incrementalBytesRead += bytesRead;
				totalKbRead = totalBytesRead / 1000;

				outStream.write(buffer, 0, bytesRead);
				if (totalKbRead % 1600 == 0) {
				}
			}
			complete = true;
		} catch (IOException ex) {
			Log.d(TAG, "downloadThread error:" + Thread.currentThread().getName());
			ex.printStackTrace();

		} finally {
			// "Download complete." is sent 25 ms later only for a whole download; a broken one
			// leaves no partial file.
			if (complete) {
				msg = new Message();
				msg.obj = "Download complete.";
				msg.what = 1;
				handler.sendMessageDelayed(msg, 25);
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!complete) {
					new File(filepath).delete();
				}
			}

		}
	}

	private void parseDocument(String xmlString) {
		Log.d(TAG, "To parse:" + xmlString);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Math.random() * 1000 is a double, giving names such as tmp412.7391.xml under external
		// storage.
		String fname = Environment.getExternalStorageDirectory() + "/tmp" + Math.random() * 1000 + ".xml";
		try {
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			// the feed is written to a file and parsed from there
			File f = new File(fname);
			FileOutputStream fout = new FileOutputStream(f);
			fout.write(xmlString.getBytes());
			fout.close();
			f = new File(fname);
			if (f.exists()) {
				sp.parse(f, this);
			}
			f.delete();
		} catch (SAXException se) {
			Log.d(TAG, "\nParseDocument( Error 1)\n");
			se.printStackTrace();
		} catch (ParserConfigurationException pce) {
			Log.d(TAG, "\nParseDocument( Error 2)\n");
			pce.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		Log.d(TAG, "is parsing done ?");
	}

	/**
	 * External entities of the feed are never loaded.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Every external entity or DTD resolves to empty text, so the parser never fetches one.
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		tempVal = "";

		if (!localName.equalsIgnoreCase("feed")) {
			if (localName.equalsIgnoreCase("entry")) {
				gPojo = new GoogleDocPojo();
			} else if (localName.equalsIgnoreCase("title")) {
				if (gPojo != null) {
					// Placeholder until the title text ends. It contains neither "mp3" nor
					// "_gdoc.xml", so an entry whose title matches neither is dropped at its end.
					gPojo.setTitle("opentitle");
				}
			} else if (localName.equalsIgnoreCase("content")) {
				if (gPojo != null) {
					gPojo.setType(attributes.getValue("type"));
					gPojo.setSrc(attributes.getValue("src"));
				}
			} else if (localName.equalsIgnoreCase("resourceId")) {
			}
		}
	}

	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may split one element's text over several calls, so each is added to the text since
		// the element started.
		tempVal += new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!localName.equalsIgnoreCase("feed")) {
			if (localName.equalsIgnoreCase("content")) {
			} else if (localName.equalsIgnoreCase("resourceId")) {
				if (tempVal != null) {
					gPojo.setDococumentId(tempVal);
				}
			}
		}
		if (localName.equalsIgnoreCase("entry") && gPojo != null) {
			// mp3 entries are listed, playlist files are kept by document id
			if (gPojo.title != null) {
				String titleString = gPojo.getTitle();
				if (titleString.contains("mp3"))
					gDocList.add(gPojo);
				else if (titleString.contains("_gdoc.xml"))
				{
					// Playlists are keyed by title, so a second entry with the same title replaces
					// the document id of the first.
					playListFiles.put(titleString, gPojo.getDococumentId());
				}

			}
		} else if (localName.equalsIgnoreCase("title") && tempVal != null) {
			if (tempVal.contains("mp3")) {
				gPojo.setTitle(tempVal);
				toAdd = true;
			} else if (tempVal.contains("_gdoc.xml")) {
				gPojo.setTitle(tempVal);
			}
		}

	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
/***
 * Library Layer for Downlaoding Streaming file*/
	/*Streaming Variables*/
	int chunkCount = -1;
	private int itotalKbRead = -1;
	String fil_name = null;
	String _currChunkFilename = null;
	boolean mpInstanceRunning = false;
	String tag = "Streaming";
	FileOutputStream _chunkFout = null;
	int totalBytesRead = 0;
	int incrementalBytesRead = 0;
	int numread = 0;
	/*Streaming Variables*/
	
	/**
	 * Create a new chunk-file for download-streaming.
	 * 
	 * @return newFileName
	 * */
	private String createNewChunkFile() {
		// The post-increment gives the first file of a stream index 0 after chunkCount is reset to
		// 0.
		String _newChunkFilename = Environment.getExternalStorageDirectory() + "/temp_chunk_" + chunkCount++ + ".mp3";
		Log.v(tag, "createNewChunkFile():" + _newChunkFilename + " || ArraySize=" + iStreamOnline.chunkList.size());
		return _newChunkFilename;
	}
	
	/**
	 * All streaming state lives in fields, so it is reset here before each stream. The chunk
	 * numbering restarts at temp_chunk_0.mp3.
	 */
	protected boolean downStreamAbstract(PlayListActivityOnline.iStreamOnline streamObj,String streamURl){
		iStreamOnline = streamObj;
		chunkCount = 0; 
		itotalKbRead = 0;
		counter = 0;
		numread = 0;
		totalBytesRead =  0;
		incrementalBytesRead = 0;
		_currChunkFilename = null;
		mpInstanceRunning = false;
		_chunkFout = null;
		// The path argument is not read. The chunk names come from createNewChunkFile.
		return downloadStreamingFile(streamURl,authToken,Environment.getExternalStorageDirectory() + "/temp_chunk_");
	}  
	
	/**
	 * Prints the resource id and title of each entry in the feed.
	 * */
	public void printDocuments(DocumentListFeed feed) {
		for (DocumentListEntry entry : feed.getEntries()) {
			String resourceId = entry.getResourceId();
			System.out.println(" -- Document(" + resourceId + "/" + entry.getTitle().getPlainText() + ")");
		}
	}
	private void superUser() {
	}
	 
	 private void printEntry(DocumentListEntry entry)
	  {
	    Log.d(tag, "**" + entry.getSelfLink());
	    entry.getSelfLink();
	    
	  
	  } 

	/***
	 * Streams the media at exportUrl into chunk files that are handed to the media player.
	 * The whole stream is also written to temp_whole.mp3.
	 * 
	 * @param exportUrl Document URL to be retrived from GDoc-Server
	 * @param _auth Authentication Token of the user.
	 * @param _filepath unused.
	 * @return always false.
	 * */
	protected boolean downloadStreamingFile(String exportUrl, String _auth, String _filepath) {
		_currChunkFilename = createNewChunkFile();
		File _chunkF = new File(_currChunkFilename);
		Log.d(tag, "chunkFilename=" + _currChunkFilename + ",downlaodSteamingFile() | " + exportUrl);
		boolean flag_ = true;
		// Set at a boundary and cleared by the next non-boundary read, which closes the chunk.
		boolean chunkListed = false;
		boolean ret_flag = false;
		MediaContent mc = new MediaContent();
		MediaSource ms = null;
		InputStream inStream = null;
		FileOutputStream foutFull = null;
		try {
			foutFull = new FileOutputStream(Environment.getExternalStorageDirectory() + "/temp_whole.mp3");
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] buffer = new byte[160000];
		int modulo = 800;
		mc.setUri(exportUrl);
		docService.setUserToken(_auth);
		try {
			_chunkFout = new FileOutputStream(_chunkF);
			ms = docService.getMedia(mc);
			String eTag = ms.getEtag();
			Log.d(tag, "Media Service : ETAG =" + eTag);
			Log.d(tag, "ms.getName():" + ms.getName());
			Log.d(tag, "ms.getCType():" + ms.getContentType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// a failed media request or chunk file leaves nothing to stream
			if (ms == null || foutFull == null) {
				return ret_flag;
			}
			inStream = ms.getInputStream();
			int bytesRead;
			// reading stops at the end of the stream or when the player clears the mutex
			while ((bytesRead = inStream.read(buffer)) != -1 && iStreamOnline.mutex) {
				totalBytesRead += bytesRead;
				incrementalBytesRead += bytesRead;
				totalKbRead = totalBytesRead / 1000;
				foutFull.write(buffer, 0, bytesRead);
				// every read also goes to the current chunk, so a stream's chunks make up the file
				_chunkFout.write(buffer, 0, bytesRead);
				// totalKbRead counts whole thousands of bytes; a read that carries it over a
				// multiple of modulo lands on a boundary.
				boolean boundary = totalKbRead / modulo != (totalBytesRead - bytesRead) / 1000 / modulo;
				if (boundary) {
					// chunk boundary reached: the current chunk, ending with this read, is offered to
					// the player
					Log.d(tag, "Mod= " + modulo + "totalKbRead=" + totalKbRead);
					chunkListed = true;
					// chunkList holds only whole chunks, so the player never loads one still written
					iStreamOnline.chunkList.add(_currChunkFilename);
					if (iStreamOnline.mp != null) {
						Log.d(tag, "mp.isPlayig=" + !iStreamOnline.mp.isPlaying());
						iStreamOnline.fireNewFileAvailable(_currChunkFilename);
					}
				} else if (chunkListed && flag_) {
					// first write after a boundary: close the chunk, start the player once and open the next chunk
					chunkListed = false;
					Log.d(tag, "Closing chunk Stream : " + _currChunkFilename);
					_chunkFout.close();
					// After the first chunk, later chunks are cut every 400 units instead of 800.
					modulo = 400;
					iStreamOnline.checkIfMpRunning();
					System.out.print("CRASH AFTER THIS : Curr Thread:" + Thread.currentThread() + "mpInstance:" + !mpInstanceRunning);
					startMediaPlayer();
					_currChunkFilename = createNewChunkFile();
					Log.v(tag, "NEW chunk file :" + _currChunkFilename);
					try {
						_chunkF = new File(_currChunkFilename);
						_chunkFout = new FileOutputStream(_chunkF);
					} catch (Exception e) {
						Log.d("GoogleDocText-Exception", "CRASH - ANR - Problem :chunkF" + _chunkF + ",CunkFout=" + _chunkFout);
						e.printStackTrace();
					}
				}
			}
			// A stream that ends before its first boundary plays its only chunk, unless a tap on
			// another row cleared the mutex. The last chunk is whole now, and the stream is over:
			// the player takes the chunk if it is idle, or the next song once all are played.
			if (iStreamOnline.mutex) {
				startMediaPlayer();
				// a stream that ends on a boundary listed its last chunk there
				if (!chunkListed) {
					iStreamOnline.chunkList.add(_currChunkFilename);
				}
				iStreamOnline.mutex = false;
				if (iStreamOnline.mp != null) {
					iStreamOnline.fireNewFileAvailable(_currChunkFilename);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (foutFull != null) {
				try {
					foutFull.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The field is cleared so that the next stream starts without an open chunk.
			if (_chunkFout != null) {
				try {
					_chunkFout.close();
					_chunkFout = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			buffer = null;
			System.gc();
		}
		return ret_flag;
	}

	/**
	 * The player is set up only for the first chunk of a stream. Later chunks reach it through
	 * fireNewFileAvailable.
	 */
	private void startMediaPlayer() {
		if (!mpInstanceRunning) {
			try {
				iStreamOnline.initMediaPlayer(_currChunkFilename);
				Log.d(tag, "starting mp. mpInstance=" + mpInstanceRunning);
				// mpBusy is raised before prepare(), which runs on this thread.
				iStreamOnline.mpBusy = true;
				iStreamOnline.mp.prepare();
				mpInstanceRunning = true;
			} catch (Exception e) {
				Log.e(tag, "Exception in Starting MP");
				e.printStackTrace();
			}
		}
	}

}
