/*
 * Keeps process-wide static state: the server address, the signed-in user's id and session, and
 * the Application object for code that has no Context. getUUID derives a device id from telephony
 * and settings values.
 */
package com.open.openteach;

import android.app.Application;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Holds the account server's address (config.txt overrides these defaults) and the signed-in
 * user's id and session.
 */
public class MyApplication extends Application {
	public static String Ip = "203.0.113.10";
	public static int Port = 80;
	public static String UserId = "";
	public static String SessionID = "";
	public static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// instance is set only here, so it stays null until the Application has been created.
		instance = this;
	}

	public String getUUID() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Concatenating with "" turns a null value into the text "null", so a missing id still
		// hashes.
		String tmDevice = "" + tm.getDeviceId();
		String tmSerial = "" + tm.getSimSerialNumber();
		String androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		// The ANDROID_ID hash forms the high 64 bits and the two telephony hashes form the low
		// bits; toString gives the usual hyphenated hex form.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}
}
