/*
 * Holds one sponsor record (id, image URL, navigate URL, revision) and turns it into ContentValues
 * keyed by bracketed column names, while canonicalize and doExtraDbWork do nothing here. Equality
 * and hashing both use all four fields, so two records with the same values are interchangeable in
 * hashed collections.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

public class SponsorTO implements ObjectTO
{
	private long id;
	private String imageUrl;
	private String navigateUrl;
	private int revision;
	
	public String getRevisionName()
	{
		return "Revision";
	}
	
	public long getId()
	{
		return this.id;
	}

	public int getRevision()
	{
		return this.revision;
	}
	
	public ContentValues asContentValues()
	{
		ContentValues cv = new ContentValues();
		// Square brackets are SQLite identifier quoting, so the quoted keys name the same _id,
		// ImageUrl, NavigateUrl and Revision columns.
		cv.put("[_id]", this.id);
		cv.put("[ImageUrl]", this.imageUrl);
		cv.put("[NavigateUrl]", this.navigateUrl);
		cv.put("[Revision]", this.revision);
		return cv;
	}

	public void canonicalize(){}
	
	public void doExtraDbWork(){}
	
	public String toString() {
		return "SponsorTO [id=" + id + ", imageUrl=" + imageUrl
				+ ", navigateUrl=" + navigateUrl + ", revision=" + revision
				+ "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into 32 bits by XORing its high and low halves; for example id
		// 4294967297 (high 1, low 1) contributes 0.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result
				+ ((imageUrl == null) ? 0 : imageUrl.hashCode());
		result = prime * result
				+ ((navigateUrl == null) ? 0 : navigateUrl.hashCode());
		result = prime * result + revision;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing runtime classes rather than using instanceof means a subclass instance never
		// equals a plain SponsorTO.
		if (getClass() != obj.getClass())
			return false;
		SponsorTO other = (SponsorTO) obj;
		if (id != other.id)
			return false;
		// A null imageUrl matches only another null imageUrl, mirroring the null-to-0 rule in
		// hashCode.
		if (imageUrl == null) {
			if (other.imageUrl != null)
				return false;
		} else if (!imageUrl.equals(other.imageUrl))
			return false;
		if (navigateUrl == null) {
			if (other.navigateUrl != null)
				return false;
		} else if (!navigateUrl.equals(other.navigateUrl))
			return false;
		if (revision != other.revision)
			return false;
		return true;
	}
	
}
