package com.zenvevia.amp.lib.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The member's login data (entered id and last 4 SSN digits, remember-me flag) and, once the
 * server accepted them, the logged-in name and role. Kept in SharedPreferences.
 */
public class Credentials
{
	private static final String PREFS = "Credentials";
	private static final String MEMBER_ID = "memberId";
	private static final String LAST4_SSN = "last4Ssn";
	private static final String REMEMBER = "rememberLoginInfo";
	private static final String USER_NAME = "loggedInUserName";
	private static final String ROLE = "loggedInRole";

	private Credentials() {}

	private static SharedPreferences prefs(Context ctx)
	{
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean isLoggedIn(Context ctx)
	{
		return prefs(ctx).contains(ROLE);
	}

	public static String getMemberId(Context ctx)
	{
		return prefs(ctx).getString(MEMBER_ID, null);
	}

	public static String getLast4Ssn(Context ctx)
	{
		return prefs(ctx).getString(LAST4_SSN, null);
	}

	public static boolean isRememberLoginInfo(Context ctx)
	{
		return prefs(ctx).getBoolean(REMEMBER, false);
	}

	public static void setRememberLoginInfo(Context ctx, boolean remember)
	{
		prefs(ctx).edit().putBoolean(REMEMBER, remember).commit();
	}

	public static void storeLoginInfo(Context ctx, String memberId, String last4Ssn)
	{
		prefs(ctx).edit().putString(MEMBER_ID, memberId).putString(LAST4_SSN, last4Ssn).commit();
	}

	/** Records a successful login. */
	public static void storeLoginCredentials(Context ctx, String name, int role)
	{
		prefs(ctx).edit().putString(USER_NAME, name).putInt(ROLE, role).commit();
	}

	/** Logs out; the entered id and digits are kept only when remember-me is set. */
	public static void clearLoginCredentials(Context ctx)
	{
		SharedPreferences.Editor editor = prefs(ctx).edit().remove(USER_NAME).remove(ROLE);
		if (!isRememberLoginInfo(ctx))
			editor.remove(MEMBER_ID).remove(LAST4_SSN);
		editor.commit();
	}

	public static String getLoggedInUserName(Context ctx)
	{
		return prefs(ctx).getString(USER_NAME, null);
	}

	/** @return the member's role, 0 when nobody is logged in */
	public static int getLoggedInRole(Context ctx)
	{
		return prefs(ctx).getInt(ROLE, 0);
	}
}
