/*
 * Sync page of app-wide settings: each element adds Name and Value columns after the _id and
 * Revision columns that AbstractObjectTO writes first.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * AppDomainSettings rows (app-wide name/value settings).
 */
public class AppDomainSettingsResponseTO extends AbstractResponseTO<AppDomainSettingsResponseTO.AppDomainSettingTO>
{
	public static class AppDomainSettingTO extends AbstractObjectTO
	{
		private String name;
		private String value;

		protected void putColumns(ContentValues cv)
		{
			cv.put("[Name]", name);
			cv.put("[Value]", value);
		}
	}
}
