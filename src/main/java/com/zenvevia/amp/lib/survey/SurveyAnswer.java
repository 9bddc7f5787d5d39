package com.zenvevia.amp.lib.survey;

import com.zenvevia.amp.lib.item.Item;

/**
 * A survey answer row; the checkmark is the drawable id shown as the row icon.
 */
public class SurveyAnswer extends Item
{
	private int checkmarkDrawable;

	public int getCheckmarkDrawable() { return checkmarkDrawable; }
	public void setCheckmarkDrawable(int checkmarkDrawable) { this.checkmarkDrawable = checkmarkDrawable; }
}
