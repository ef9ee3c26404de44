/*
 * Shares one static DocsService and the login result codes.
 */
package com.brivetec.basic;

import com.google.gdata.client.docs.DocsService;

public class GDocUtil {
	public static DocsService docService;

	public interface GDocReturnCode {
		int LOGIN_SUCCESS = 1;
		int LOGIN_ERROR = 2;
		int EMPTY_UNAME_PASS = 3;
	}
}
