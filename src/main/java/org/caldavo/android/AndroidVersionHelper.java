/*
 * Runtime API-level checks. Each method returns true when the device's SDK_INT is at that level or
 * later.
 */
package org.caldavo.android;

import android.os.Build;

public class AndroidVersionHelper 
{


	// runtime permissions are available from API 23
	public static boolean isApi23Available()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isApi21Available()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	}

	public static boolean isApi18Available()
	{     
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}


}
