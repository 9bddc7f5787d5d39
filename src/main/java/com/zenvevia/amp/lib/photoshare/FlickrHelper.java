package com.zenvevia.amp.lib.photoshare;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.SortedMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FlickrHelper {
	public final static String TAG = "FlickrHelper";
	
	
	  /**
	   * UTF encoding
	   */
	  private final static String UTF8_ENCODING = "UTF-8";

	  private final static String MD5_ALGORITHM = "MD5";

	  /**
	   * Private constructor so it cannot be instantiated.
	   * This class is simply a holder of static utility functions.
	   */
	  private FlickrHelper() {

	  }
	  /**
	     * Build the url for using to send Rest request to Flickr.
	     *
	     * @param urlBase
	     * @param urlArgList
	     * @param sharedSecret
	     * @return
	     */
	    public static String buildSignedURL(final String urlBase, final SortedMap<String, String> urlArgList, final String sharedSecret) {
	        // append the sorted arguments as query parameters
	        StringBuilder sb = new StringBuilder(urlBase);
	        int counter = 0;
	        // The first pair is preceded by "?" and every later one by "&".
	        for (String key : urlArgList.keySet()) {
	            if (counter == 0) {
	                sb.append("?");
	            } else {
	                sb.append("&");
	            }
	            counter++;
	            sb.append(key).append("=").append(urlArgList.get(key));
	        }

	        // now create an api_sig and add that
	        sb.append("&api_sig=").append(buildApiSig(urlArgList, sharedSecret));
	        return sb.toString();
	    }

	    /**
	     * Build the Signature parameters needed by Flickr.
	     *
	     * @param urlArgList
	     * @param sharedSecret
	     * @return
	     */
	    public static String buildApiSig(final SortedMap<String, String> urlArgList, final String sharedSecret) {
	        // Secret first, then each key and value joined with no separators, in the map's
	        // ascending key order. For example secret "s" with {a=1, b=2} hashes "sa1b2". The URL
	        // and the signature share that key order.
	        StringBuilder sb = new StringBuilder(sharedSecret);
	        for (String key : urlArgList.keySet()) {
	            sb.append(key).append(urlArgList.get(key));
	        }
	        return md5Encode(sb.toString());
	    }

	    /**
	     * Encode the given string as an MD5 hash in lowercase hex.
	     *
	     * @param s The string to encode
	     * @return The encoded String
	     * @throws RuntimeException if either MD5 or UTF-8 encoding is missing.
	     */
	    private static String md5Encode(final String s) {
	        try {
	            // Create MD5 Hash
	            MessageDigest digest = java.security.MessageDigest.getInstance(MD5_ALGORITHM);
	            byte[] messageDigest = digest.digest(s.getBytes(UTF8_ENCODING));

	            // Create Hex String
	            StringBuilder sb = new StringBuilder();
	            for (byte b : messageDigest) {
	                // toHexString sign-extends negative bytes, so only the last two digits are
	                // kept: -100 gives "ffffff9c" and becomes "9c". Single digits are padded: 10
	                // gives "a" and becomes "0a". The result is always 32 hex characters.
	                sb.append(getLastTwoChars(Integer.toHexString(b)));
	            }
	            return sb.toString();
	        } catch (NoSuchAlgorithmException nsae) {
	            // convert to RuntimeException to make error handling easier.
	            throw new RuntimeException(nsae);
	        } catch (UnsupportedEncodingException use) {
	            throw new RuntimeException(use);
	        }
	    }

	    private static String getLastTwoChars(final String str) {
	        String result;
	        if (str.length() == 1) {
	            result =  "0" + str;
	        } else {
	            result = str.substring(str.length() - 2);
	        }
	        return result;
	    }
	    
	    /**
		 * To construct actual JSON Object from response String
		 * @param str The response String
		 * @return The JSONObject
		 * @throws JSONException
		 * @throws FlickrException
		 */
		public static JSONObject getJSONObject(final String str) throws JSONException, FlickrException{
			
	        JSONTokener tok = new JSONTokener(str);
			JSONObject jsonObj; 
			// A top-level value that is not an object throws ClassCastException. A missing "stat",
			// or a failure without "code" or "message", throws JSONException.
			jsonObj = (JSONObject)  tok.nextValue();	
			if (!jsonObj.getString("stat").equals("ok"))
				throw new FlickrException(jsonObj.getInt("code"), jsonObj.getString("message"));
			return jsonObj;
		}
		
		/**
		 * Check xml response for errors. Convert error stat to FlickrException.
		 * @param buf xml response
		 * @return true
		 * @throws FlickrException
		 */
		public static boolean checkXmlResponse(String buf) throws FlickrException {
			if ( buf.contains("stat=\"fail\"") ) {
				int index = buf.indexOf("rsp");
				// +6 skips code=" and +5 skips msg=". For example <rsp stat="fail"><err code="98"
				// msg="Bad" /> gives 98 and "Bad". This needs double quotes with no spaces around
				// "=".
				index = buf.indexOf("code", index) + 6;
				int errorCode = Integer.parseInt(buf.substring(index,buf.indexOf('"', index)));
				index = buf.indexOf("msg", index) + 5;
				String msg = buf.substring(index,buf.indexOf('"', index));
				throw new FlickrException(errorCode, msg);
			}
			// Always true when no failure is found. Failures are reported only by the exception.
			return true;
		}
}
