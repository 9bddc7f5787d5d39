/*
 * Sync page of survey questions: each element writes its survey id, Text and Rank after the _id
 * and Revision columns.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * SurveyQuestion rows.
 */
public class SurveyQuestionResponseTO extends AbstractResponseTO<SurveyQuestionResponseTO.SurveyQuestionTO>
{
	public static class SurveyQuestionTO extends AbstractObjectTO
	{
		private int surveyId;
		private String text;
		private int rank;

		protected void putColumns(ContentValues cv)
		{
			cv.put("[SurveyId]", surveyId);
			cv.put("[Text]", text);
			cv.put("[Rank]", rank);
		}
	}
}
