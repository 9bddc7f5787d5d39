/*
 * Holds one survey question's id, text and answers; SurveyActivity keys chosen answers by the id
 * and looks up answers by list position.
 */
package com.zenvevia.amp.lib.survey;

import java.util.ArrayList;

public class SurveyQuestion
{
	private int id;
	private String text;
	private ArrayList<SurveyAnswer> answers = new ArrayList<SurveyAnswer>();

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }

	public ArrayList<SurveyAnswer> getAnswers() { return answers; }
	public void setAnswers(ArrayList<SurveyAnswer> answers) { this.answers = answers; }
}
