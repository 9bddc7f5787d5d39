package com.zenvevia.amp.lib.map.gps_map.share;

/**
 * A parsed mailto: URL; same behaviour as android.net.MailTo, to which it delegates. The URL may carry text
 * before "mailto:" (web views hand on whole link URLs); parsing starts at "mailto:".
 */
public class MailTo
{
	private final android.net.MailTo mailTo;

	private MailTo(android.net.MailTo mailTo)
	{
		this.mailTo = mailTo;
	}

	/** @throws android.net.ParseException when the URL holds no mailto: part */
	public static MailTo parse(String url)
	{
		int start = url == null ? -1 : url.indexOf(android.net.MailTo.MAILTO_SCHEME);
		return new MailTo(android.net.MailTo.parse(start > 0 ? url.substring(start) : url));
	}

	public String getTo()
	{
		return mailTo.getTo();
	}

	public String getSubject()
	{
		return mailTo.getSubject();
	}

	public String getCc()
	{
		return mailTo.getCc();
	}

	public String getBody()
	{
		return mailTo.getBody();
	}
}
