/*
 * Sync page of survey answers: each element writes its question id, Text and Rank after the _id
 * and Revision columns.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * SurveyAnswer rows.
 */
public class SurveyAnswerResponseTO extends AbstractResponseTO<SurveyAnswerResponseTO.SurveyAnswerTO>
{
	public static class SurveyAnswerTO extends AbstractObjectTO
	{
		private int surveyQuestionId;
		private String text;
		private int rank;

		protected void putColumns(ContentValues cv)
		{
			cv.put("[SurveyQuestionId]", surveyQuestionId);
			cv.put("[Text]", text);
			cv.put("[Rank]", rank);
		}
	}
}
