/*
 * Creates and opens a local SQLite database with two tables, one for playlist names and one for
 * songs. Each song row carries a required Playlist_Id integer alongside its name and path. Both
 * tables get an autoincrement integer key, and onUpgrade picks one schema statement by the stored
 * version.
 */
package com.brivetec.basic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * @file : DataSQLHelper.java
 */
public class DataSQLHelper extends SQLiteOpenHelper {
  private static final int DATABASE_VERSION = 1;
  private static final String DATABASE_NAME = "gdocsmedia1.sqlite";
  /**
   * These names must match the literals in the create statements below; renaming one without the
   * other makes queries built from the constants miss the table or column.
   */
  public static final String PLAYLIST_MASTER = "PlaylistMaster";
  public static final String MASTER_INDEX = "Master_Index";
  public static final String PLAYLIST_ID = "Playlist_Id";
  public static final String PLAYLIST_NAME = "Playlist_Name";
  
  public static final String PLAYLIST_SONGS_MASTER = "SongsMaster";
  public static final String SONGS_MASTER_INDEX = "Songs_Master_Index";
  public static final String SONG_NAME = "Song_Name";
  public static final String SONG_PATH = "Song_Path";
  
  public DataSQLHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
 
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("EventsData", "onCreate: DataHelper");
		String PlayListMaster = "create table PlaylistMaster( Master_Index INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, "
				+ "Playlist_Name TEXT);";
		db.execSQL(PlayListMaster);
		
		String SongsMaster = "create table SongsMaster( Songs_Master_Index INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, "
				+ "Playlist_Id INTEGER NOT NULL, Song_Name TEXT, Song_Path TEXT );";
		db.execSQL(SongsMaster);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion < newVersion) {
			String sql = null;
			// The switch picks one statement by the stored version: versions 1 and 2 each set one,
			// and any other old version leaves sql null, so nothing is executed.
			switch (oldVersion) {
			case 1:
				// alter table
				sql = "alter table PlaylistMaster";
				break;
			case 2:
				// alter table
				sql = "";
			}
			Log.d("EventsData", "onUpgrade\t: " + sql);
			if (sql != null) {
				db.execSQL(sql);
			}

		}

	}
}
