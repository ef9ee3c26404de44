/*
 * Holds one list item's name, id, source URL and playlist flag.
 */
package com.brivetec.basic;

/**
 * Pojo object
 */
public class GDocListIteamPojo {

	String iteamName;
	int pojoID;
	String srcUrl;
	boolean toAddPlayList;

}
