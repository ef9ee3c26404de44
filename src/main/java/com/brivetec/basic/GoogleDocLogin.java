package com.brivetec.basic;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.google.gdata.client.GoogleAuthTokenFactory;

import java.net.URL;

/**
 *	<p><h3>Implementation for GDOC SignIn Procedure*/
public class GoogleDocLogin
{
	private static final String TAG = "GoogleDocLogin";
	public static String TOKEN;
	private Message msg;
	/**
	 * Returns LOGIN_SUCCESS, or LOGIN_ERROR on any failure. On success the token goes into the
	 * static TOKEN, which is shared across instances.
	 */
	protected int googleDocLogin(URL feedUrl,String userName,String password,Context context) {
		msg = new Message();
		int ret = 0;
		try {
			GDocUtil.docService.setUserCredentials(userName, password);
			GoogleAuthTokenFactory.UserToken userToken = (GoogleAuthTokenFactory.UserToken) GDocUtil.docService.getAuthTokenFactory().getAuthToken();
			ret = GDocUtil.GDocReturnCode.LOGIN_SUCCESS;
			Log.d(TAG, "LOGIN TOKEN received.");
			TOKEN = userToken.getValue();
		}catch (Exception e) {
			Log.e(TAG, "Login Error : Username or Password is not valid");
			ret = GDocUtil.GDocReturnCode.LOGIN_ERROR;
			e.printStackTrace();  
		}
		return ret;
	}
}
