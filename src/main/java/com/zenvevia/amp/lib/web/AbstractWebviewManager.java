/*
 * Turns an HTML fragment into a full page for a web view and returns it. loadHtmlAndSaveLocally
 * escapes stray percent signs and parses the fragment with Jsoup. It then swaps in the subclass's
 * head, styles the body and prepends the subclass's header node. Finally it walks every element,
 * replacing media objects and embeds with links or play buttons and handing images to the
 * subclass. Subclasses supply the head, the header node, file saving, image handling and the start
 * of image downloads, which runs after the optional save. getMD5ImagePath derives a cache file
 * name from an image URL.
 */
package com.zenvevia.amp.lib.web;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Tag;

public abstract class AbstractWebviewManager {
	
	private int mItemId;
	private String TAG = "AbstractWebviewManager";
	
	/**
	 * Replaced on each load and stored for subclasses; this class does not call it.
	 */
	public WebviewManagerDelegate delegate;
	/**
	 * Holds the page from the most recent load.
	 */
	public String mHtmlContent;
		
	public AbstractWebviewManager(int itemId){
		mItemId = itemId;
	}
	
	public String loadHtmlAndSaveLocally(WebviewManagerDelegate act, String html, boolean saveLocally) {
		delegate = act;
		
		Document doc = null;
		
		
		// A percent sign not followed by a digit or '*' becomes "&#37;". "50% off" changes, while
		// "%20" stays.
		html = html.replaceAll("%(?![0-9*])", "&#37;");
		doc = Jsoup.parseBodyFragment(html);
		
		

		/* *
		 * Replace the HTML head with the one in this package
		 */
		Element head = getHtmlHead();
		// A null head keeps the head Jsoup created.
		if (head != null) {
			doc.head().replaceWith(head);
		}

		Element body = doc.body();
		
		body.attr("style", getBodyStyle());
		
		
		/* *
		 * Add in a header area that is shown before tool bar items and the body html
		 */
		Node firstEl = getBodyBeginning();
		if (firstEl != null) {
			body.prependChild(firstEl);
		}

		/* *
		 * Rewrites YouTube objects and embeds, and hands images to the cache
		 */

		for (Element currentElement : doc.getAllElements()) {

			if (!currentElement.tag().equals(Tag.valueOf("body"))) {
				if (currentElement.tag().equals(Tag.valueOf("object"))) {
					handleYouTubeObject(currentElement);
				}
				else if (currentElement.tag().equals(Tag.valueOf("embed"))) {
					handleYouTubeEmbed(currentElement);
				}
				else if (currentElement.tag().equals(Tag.valueOf("img"))) {
					handleCachedImageOrNewImageDownload(currentElement); 
				}
			}
		}

		// The saved copy and the returned page are the same markup, serialized after all rewriting
		// but before image downloads start.
		if (saveLocally){
			saveFile(mItemId, doc.outerHtml());
		}
		
		startImageDownloads();
		
		mHtmlContent = doc.outerHtml();
		return mHtmlContent;
	}

    private String getBodyStyle() {
	    return "margin-top:0px;margin-left:0px;margin-bottom:0px;margin-right:0px;";
    }

	/**
	 * The whole object is replaced by the markup from its first embed that has a non-empty src.
	 */
	private void handleYouTubeObject(Element element) {
		for (Element currentEl : element.getElementsByTag("embed")) {
			String link = currentEl.attr("src");
			if (link == null || link.isEmpty()) {
				continue;
			}
			Element newHtml = getYouTubeString(link);
			if (newHtml != null) {
				element.replaceWith(newHtml);
				break;
			}
		}
	}
	
	private void handleYouTubeEmbed(Element embed) {
		String link = embed.attr("src");
		if (link == null || link.isEmpty()) {
			return;
		}
		Element newHtml = getYouTubeString(link);
		if (newHtml != null) {
			embed.replaceWith(newHtml);
		}
	}
	
	/**
	 * Addresses containing the YouTube host become a link plus a thumbnail. The video id is the
	 * last path segment cut at the first '&', e.g. abc&hl=en gives abc. Any other address becomes
	 * a button that calls window.amp.playMedia with the escaped address. The result is the body
	 * element of a new Jsoup document, so the markup is inserted wrapped in that element.
	 */
	private Element getYouTubeString(String mediaAddress) {
		String mediaLink;
		
		if (mediaAddress.contains("http://www.youtube.com/")) {
			String[] addressPieces = mediaAddress.split("/");
			String videoId = addressPieces[addressPieces.length - 1].split("&")[0];
			String baseImgUrl = "http://img.youtube.com/vi/";
            
            String thumbnailAddress = baseImgUrl + videoId + "/0.jpg";

			String hrefValue = escapeHtmlAttribute(mediaAddress);
			mediaLink = "<a href=\"" + hrefValue + "\">[YouTube video - Tap to view]</a><br><a href=\""+hrefValue+"\"><img width=\"300\" src=\"" + escapeHtmlAttribute(thumbnailAddress) + "\"></a>";
		} else {
			//deal with movie media
			mediaLink = "<button style='padding: 5px;background-color: White;width: 150px;text-align: center;' onClick=\"window.amp.playMedia('"+escapeJsString(mediaAddress)+"');return false;\"><img src=\"http://media.example/Images/5/audio.png\"></a><div style='color: Black;'>Play</div></button>";
		}
		
		return Jsoup.parseBodyFragment(mediaLink).body();
	}
	
	/**
	 * Escapes the five HTML-special characters so a value cannot end the quoted href or src
	 * attribute it is placed in.
	 */
	private static String escapeHtmlAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || "/:.,-_?=%#~+ ".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	public static String getMD5ImagePath(String imageUrl){
		String result;
		
		int argIndex = imageUrl.lastIndexOf("?");
		if (argIndex != -1){
			//strip off arguments
			imageUrl = imageUrl.substring(0, argIndex);
		}
		
		
		//clip out the base path
		String[] splitUrl = imageUrl.split("//");
		// Without a "//" the whole string is kept.
		if (splitUrl.length < 2)
			imageUrl = imageUrl;
		else 
			imageUrl = splitUrl[1];
		
		int start = imageUrl.indexOf("/") + 1;
		int end = imageUrl.lastIndexOf(".");
		
		//make sure we don't clip the file name off by accident
		if (start >= imageUrl.length()){
			// This happens when the first slash is the last character. With no slash at all,
			// indexOf gives -1 and start is already 0.
			start = 0;
		}
		
		//prevent crash case
		if (end == -1 || end <= start){
			// With no dot after start there is no extension: the rest of the string is hashed and
			// ext is empty.
			end = imageUrl.length();
		}
		
		//pull out the substring of domain and path for hash
		String subUrl = imageUrl.substring(start, end);
		
		//pull out the file extension so we don't md5 it
		String ext = imageUrl.substring(end);
		
		String encoded = "i"+getMd5Digest(subUrl)+ext;
		
		//lowercase it
		encoded = encoded.toLowerCase();
		
		//set it!
		result = encoded;
		return result;
	}
	/**
	 * Renders the digest in base 36 as an unsigned number with no leading zeros, so the length
	 * varies. getBytes uses the platform default charset.
	 */
	private static String getMd5Digest (String value) {
	    MessageDigest md5;
	    try {
	        md5 = MessageDigest.getInstance("MD5");
	        
	        byte[] messageDigest = md5.digest(value.getBytes());

	        BigInteger number = new BigInteger(1,messageDigest);
	        String md5Hex = number.toString(36);
	        
	        return md5Hex;
	    } catch (NoSuchAlgorithmException e) {
	        throw new RuntimeException(e);
	    }
	}
	
	public interface WebviewManagerDelegate {
		void reloadWebview(String html);
	}
	
	public abstract Element getHtmlHead();
	public abstract Node getBodyBeginning();
	public abstract void startImageDownloads();
	
	public abstract boolean saveFile(int id, String htmlContent);
	public abstract void handleCachedImageOrNewImageDownload(Element imgEl);

}
