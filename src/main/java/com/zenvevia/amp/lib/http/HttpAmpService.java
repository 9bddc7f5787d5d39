/*
 * Wraps one fixed URL in an Apache HttpClient request helper: each send builds a GET, DELETE, POST
 * or PUT, executes it, and stores the response and status code in instance fields. Readers such as
 * getResponseStream, getContentLength and the JSON helpers then read from that stored response, so
 * a send must come before them; they throw RuntimeException when no response is stored. Bodies are
 * read either with org.json or with Gson using UPPER_CAMEL_CASE field names. Most network and
 * parse errors are printed or logged and turn into null results rather than exceptions.
 */
package com.zenvevia.amp.lib.http;

import android.util.Log;

import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.transfer.ErrorMessageTO;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds the state of one request at a time: every send overwrites response, and status
 * keeps the last code received, so reuse means earlier results are replaced.
 */
public class HttpAmpService {
	
    private static final String TAG 		= "HttpAmpService";
    /**
     * Request type codes for postType/requestType; any other value, such as the 0 used by
     * sendRequestForGzip, acts as GET when there is no body and as POST when there is one.
     */
    public static final int POST 			= 1;
    public static final int DELETE 			= 2;
    public static final int PUT 			= 3;
    
    /**
     * Used only when aquireConnectionTimeout is true, as the connect timeout of 6000 ms, i.e. 6
     * seconds.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_MILLISECS 	= 6000;
    public static final String CONNECTION_TIMEOUT_ADS				= "ConnectionTimeout";
    
    public static final String JSON_CONTENT = "application/json";

    private String url;
    private HttpURLConnection connection;
    /**
     * Cleared at the start of each sendRequestOnly and set only when execute returns, so null
     * after a send means the request failed before a response arrived.
     */
    private HttpResponse response;
    private String errorMessage;
    /**
     * Stays 0 until the first response and is only written when a response arrives, so a failed
     * send leaves the previous request's code in place.
     */
    private int status;
    
    /**
     * The URL is trimmed once here and reused by every request; a null URL throws
     * NullPointerException.
     */
    public HttpAmpService (String inputUrl) {
        this.url = inputUrl.trim();
    }

    /**
     * Opens a java.net connection with output enabled, separate from the Apache client path, and
     * touches neither response nor status; any exception is printed and null is returned.
     */
    public HttpURLConnection getConnection()
    {
    	HttpURLConnection connection = null;
    	try {
	    	URL urlConnection = new URL(url);
	    	this.connection = (HttpURLConnection) urlConnection.openConnection();
	    	this.connection.setDoOutput(true);
	    	this.connection.connect();
	    	return this.connection;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return connection;
    }
    
    /**
     * Sends a GET and parses the whole body as an int; a body such as "4.2" or "abc" gives null
     * rather than an exception.
     */
    public Integer getInteger()
    {
    	Integer value = null;
    	try
    	{
    		value = Integer.parseInt(getString());
    	}
    	catch (NumberFormatException e)
    	{
    		//do nothing
    	}
    	return value;
    }
    
    /**
     * The GET goes through get(), so a failed request throws RuntimeException from
     * getResponseStream before any conversion happens.
     */
    public String getString()
    {
    	InputStream is = this.get();
    	return FileService.getStringForInputStream(is);
    }
    
    private JSONObject getJsonForInputStream(InputStream in)
    {
        String jsonContent = FileService.getStringForInputStream(in);
        return getJsonForString(jsonContent);
    }
    
    /**
     * Returns null in two cases: null content, which is logged at debug level, or text that is not
     * a JSON object, which is logged with the content.
     */
    private JSONObject getJsonForString(String jsonContent)
    {
    	JSONObject json = null;
    	if (jsonContent == null)
		{
			Log.d(TAG, "JsonContent is null");
		}
		else
		{
		  try {
		      json = new JSONObject(jsonContent);
		  } catch (JSONException e) {
		    Log.e(TAG, "Error: Unable to convert downloaded data to JSON:" + jsonContent, e);
		  }
		}
    	
    	return json;
    }
    
    
    /**
     * sendRequest() passes a null body with the POST type, and an empty body always becomes a GET
     * (or a DELETE), so this is a GET.
     */
    public InputStream get() {
        return sendRequest();
    }
    
    /**
     * Sends a GET with type 0 and asks for gzip; the stream returned is already unwrapped when the
     * server compresses it.
     */
    public InputStream getGzip(boolean aquireConnectionTimeout) throws ConnectTimeoutException {
	    return sendRequestForGzip(null, aquireConnectionTimeout);
    }
    
    public JSONObject getJsonForGet() {
        InputStream in = sendRequest();
        return getJsonForInputStream(in);
    }
    
    public JSONObject getJsonForPost(Object o) {
        return getJsonForRequest(o, POST);
    }
    
    /**
     * Serializes with the same UPPER_CAMEL_CASE policy as getGson, so a field userName is sent as
     * "UserName".
     */
    public JSONObject getJsonForRequest(Object o, int postType) {
    	//create the gson object with the mappings
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy((FieldNamingPolicy.UPPER_CAMEL_CASE));
        Gson gson = builder.create();
        //send opject to server and parse json back to object
        String json = gson.toJson(o);
       
        return getJsonForRequest(json, postType);
    }
    
    public JSONObject getJsonForPost(String jsonBody) {
        return getJsonForRequest(jsonBody, POST);
    }
    
    /**
     * PUT sends an HttpPut and any other type sends a POST, but a null or blank jsonBody turns the
     * call into a GET (or a DELETE for the DELETE type).
     */
    public JSONObject getJsonForRequest(String jsonBody, int postType) {
        InputStream in = sendRequest(jsonBody, JSON_CONTENT, postType);
        return getJsonForInputStream(in);
    }
    
   /**
    * Does not send anything: it parses the response already stored by an earlier send, without
    * checking the status, and throws RuntimeException if there is none.
    */
   public Object getResponse(Class clazz) {
	    
		InputStream is = getResponseStream();
	    JsonReader reader = null;
		
		try {
			reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Object ret = null;
		if (reader != null)
		{
			Log.d(TAG, "returning gson parsed response");	 		
	        ret = getGson().fromJson(reader, clazz);
		}
		else
		{
			Log.d(TAG, "reader is null, returning null");
		}
	    
        return ret;
    }
    
    /**
     * Uses the gson library to send the post object to the server and returns the object returned.
     * 
     * If the request is not successful, the response is parsed as an ErrorMessageTO and
     * setErrorMessage is set with the value returned by the server
     * 
     * @param postObject
     * @param clazz
     * @return the parsed response, or null if the request failed
     */
    public Object getJsonForPost(Object postObject, Class clazz) {
    	//create the gson object with the mappings
    	String json = getJsonBody(postObject);
        //send opject to server and parse json back to object
        
        Log.d(TAG, "sending request for post body:" + json);
        // If sendRequest finds no response it throws RuntimeException, which the catch below
        // absorbs, so reader stays null and the failure branch runs.
        InputStream is;
        JsonReader reader = null;
		try {
			is = sendRequest(json);
		    Log.d(TAG, "is stream null?" + (is == null));
			reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Object ret = null;
		// Parsing into clazz happens only for status 200, 201 or 202; any other status, including
		// a 404 with a readable body, goes to the error branch.
		if (reader != null && isSuccess())
		{
			Log.d(TAG, "returning gson parsed response");	 		
	        ret = getGson().fromJson(reader, clazz);
		}
		else
		{
			if (isSuccess() == false)
			{
				try{
					// Any exception here, for example from a null reader or a body that yields no
					// object, falls back to the generic message, so getErrorMessage always has
					// text after a failed post.
					ErrorMessageTO errObj = (ErrorMessageTO) getGson().fromJson(reader, ErrorMessageTO.class);
					setErrorMessage(errObj.getErrorMessage());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					setErrorMessage("An unexpected error has occurred.");
				}
			}
			
			Log.d(TAG, "reader is null, returning null");
		}
	    
        return ret;
    }
    
    /**
     * Sets object error message (see getErrorMessage)
     * 
     * @param errorMessage
     */
    public void setErrorMessage(String errorMessage) {
    	this.errorMessage = errorMessage;
    }
    
    /**
     * Returns the error message for the last request, or a generic message if none is set
     * @return
     */
    public String getErrorMessage() {
    	
    	// A null, empty or whitespace-only stored message, such as "  ", is replaced by this
    	// generic text.
    	String msg = "An unexpected error has occurred.";
    	
    	if (this.errorMessage != null && this.errorMessage.trim().length() != 0)
    	{
    		msg = this.errorMessage;
    	}
    	return msg;
    }
   
    /**
     * Uses the gson library to parse the response of a GET request into an object of the given class.
     * 
     * @param clazz
     * @return the parsed response, or null if no reader could be created
     */
    public Object getJsonForGet(Class clazz) {
        // Sends a GET with JSON headers and, unlike the post variant, parses the body into clazz
        // without checking the status, so an error body is parsed into clazz as well.
        InputStream is;
        JsonReader reader = null;
		try {
			is = sendRequest(null, JSON_CONTENT);
		    Log.d(TAG, "is stream null?" + (is == null));
			reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Object ret = null;
		if (reader != null)
		{
			Log.d(TAG, "returning gson parsed response");	 		
	        ret = getGson().fromJson(reader, clazz);
		}
		else
		{
			Log.d(TAG, "reader is null, returning null");
		}
	    
        return ret;
    }

    public String getJsonBody(Object postObject)
    {
    	Gson gson = getGson();
        return gson.toJson(postObject);
    }
    
    /**
     * A new Gson is built on every call; all serialization and parsing here use UPPER_CAMEL_CASE
     * names.
     */
    public Gson getGson()
    {
    	GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy((FieldNamingPolicy.UPPER_CAMEL_CASE));
        return builder.create();
    }
    
    /**
     * Gson writes a null postObject as the text "null", which is not blank, so this still sends a
     * POST with that body.
     */
    public void sendRequestOnly(Object postObject)
    {
		response = null;
		Log.d(TAG, "Getting url: " + url);
        String json = getJsonBody(postObject);
        Log.d(TAG, "post body is " + json);
        sendRequestOnly(json, JSON_CONTENT);
    }
    
    public boolean isSuccess()
    {
    	// Only 200, 201 and 202 count as success; 204 and every other code, and 0 before any
    	// response, return false.
    	return (status != 0) && (status == 200 || status == 202 || status == 201);
    }
    
    public boolean accessDenied()
    {
	    // Reflects the last stored status, so it is meaningful only after a send that received a
	    // response.
	    return status == 401 || status == 403;
    }
    
    public int getStatusCode()
    {
    	return status;
    }
    
    public void sendRequestOnly(Object postObject, int postType) throws Exception
    {
		response = null;
		Log.d(TAG, "Getting url: " + url);
        String json = getJsonBody(postObject);
        Log.d(TAG, "post body is " + json);
        sendRequestOnly(json, JSON_CONTENT, postType);
    }
    
    
    /**
     * Sends and accepts text/xml in UTF-8; a blank postBody turns this into a GET with those
     * headers.
     */
    public String getXmlForPost(String postBody)
    {
        InputStream in = sendRequest(postBody, "text/xml;charset=UTF-8" );
        return FileService.getStringForInputStream(in);
    }
    
    public InputStream post(String jsonBody)
    {
        return sendRequest(jsonBody);
    }    
    
    /**
     * Always a POST with JSON headers. It stores response but not status, so isSuccess and
     * getStatusCode still report the previous request. It returns null on I/O errors or when the
     * body is not a JSON object.
     */
    public JSONObject sendRequest(AbstractHttpEntity entity) {
        
    	JSONObject jsonObject = null;
    	Log.d(TAG, "sending request using custom entity");
        org.apache.http.impl.client.DefaultHttpClient httpclient = new DefaultHttpClient();
        Log.d(TAG, "sending request to url:" + url);
        HttpPost request = new HttpPost(this.url);
        addRequestHeaders(request, JSON_CONTENT);
        // Disabling expect-continue sends the body at once instead of first waiting for a 100
        // Continue reply from the server.
        request.getParams().setBooleanParameter("http.protocol.expect-continue", false);
    
        request.setEntity(entity);
        try {
            this.response = httpclient.execute(request);
            InputStream in = this.response.getEntity().getContent();
            Log.d(TAG, "have response stream. is it null?" + (in == null));
            jsonObject = getJsonForInputStream(in);
            return jsonObject;
            
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "likely an error, check for stack trace. returning null");
        return jsonObject;
    }
    
    /**
     * With a null body and type 0 this is a GET carrying Accept-Encoding gzip. A connect timeout
     * during execute is caught inside sendRequestOnly and shows up here as a null response, so the
     * rethrow below covers only exceptions from reading the entity or the gzip header.
     */
    private InputStream sendRequestForGzip(String jsonBody, boolean aquireConnectionTimeout) throws ConnectTimeoutException {
       
    	InputStream in = null;
    	 
    	sendRequestOnly(jsonBody, JSON_CONTENT, 0, aquireConnectionTimeout, true);
    	if (this.response == null)
    	{
    		return null;
    	}
         
    	try {
             in = this.response.getEntity().getContent();
             Header contentEncoding = response.getFirstHeader("Content-Encoding");
             // The stream is unwrapped only when the server declares it, and the match ignores
             // case, so "GZIP" and "gzip" both unwrap.
             if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            	    in = new GZIPInputStream(in);
            	}
             
         } catch (UnknownHostException e) {
        	 Log.e(TAG, "Exception executing:" + this.url, e);
        	 in = null;
         } catch (SocketException e) {
        	 Log.e(TAG, "Exception executing:" + this.url, e);
        	 in = null;
         } catch (ClientProtocolException e) {
        	 Log.e(TAG, "Exception executing:" + this.url, e);
        	 in = null;
         } catch (IOException e) {
        	if (e instanceof org.apache.http.conn.ConnectTimeoutException)
        	{
        		throw new ConnectTimeoutException(e.getMessage());
        	}
        	else
        	{
        		Log.e(TAG, "ioexception!");
        		e.printStackTrace();
        		in = null;
        	}
         }
        
         return in;
     
    }


    public void addRequestHeaders(HttpUriRequest httpget) {
        addRequestHeaders(httpget, JSON_CONTENT);
    }
    
    /**
     * Sets Content-Type and Accept to the same value, so a JSON request also asks for a JSON
     * response.
     */
    public void addRequestHeaders(HttpUriRequest httpget, String contentType) {
        Log.d(TAG, "normal add headers");
        Log.d(TAG, "contentType:" + contentType);
        httpget.addHeader("Content-Type", contentType);
        httpget.addHeader("Accept",contentType);
    }
   
    /**
     * Calls without a body use the POST type, but sendRequestOnly sends them as GET.
     */
    private InputStream sendRequest()
    {
        return sendRequest(null, JSON_CONTENT);
    }
    
    private InputStream sendRequest(String jsonBody)
    {
        return sendRequest(jsonBody, JSON_CONTENT);
    } 

    public void sendRequestOnly(String jsonBody, String contentType)
    {
    	sendRequestOnly(jsonBody, contentType, POST);
    }
    
    public void sendRequestOnly(int postType)
    {
    	sendRequestOnly(null, JSON_CONTENT, postType);
    }
    
    /**
     * Defaults to no connect timeout and no gzip request.
     */
    public void sendRequestOnly(String jsonBody, String contentType, int postType)
    {
    	sendRequestOnly(jsonBody, contentType, postType, false, false);
    }    
    
    public void sendRequestOnly(String jsonBody, String contentType, int requestType, boolean aquireConnectionTimeout, boolean aquireGzip)
    {
		// Cleared first so any failure below leaves response null, which the readers report as "No
		// response object"; status is not reset.
		response = null;
    	Log.d(TAG, "url: " + url);
        Log.d(TAG, "sendrequestOnly. body is " + jsonBody);
        org.apache.http.impl.client.DefaultHttpClient httpclient = new DefaultHttpClient();
        // Like the platform's own HTTP stack, requests go through the system's proxy settings.
        httpclient.setRoutePlanner(new org.apache.http.impl.conn.ProxySelectorRoutePlanner(httpclient.getConnectionManager().getSchemeRegistry(), java.net.ProxySelector.getDefault()));
        try { 
        	
        	if (aquireConnectionTimeout)
        	{
        		// Replaces the client's parameters with a fresh set holding only the connect
        		// timeout.
        		HttpParams params = new BasicHttpParams();
        		int connTimeout = DEFAULT_CONNECTION_TIMEOUT_MILLISECS;
        		HttpConnectionParams.setConnectionTimeout(params, connTimeout);
        		httpclient.setParams(params);
        	}
        	
	        HttpUriRequest request = null;
	        
			// The request type depends on the body first: a PUT or POST with a null or whitespace
			// body becomes a GET, and only DELETE keeps its type.
			if (jsonBody == null || jsonBody.trim().length() == 0)
			{
				if (requestType == DELETE)
				{
	        		Log.d(TAG, "delete");
					request = new HttpDelete(this.url);
				}
				else
				{
					Log.d(TAG, "get");
					request = new HttpGet(this.url);
					
					if (aquireGzip)
					{
						request.addHeader("Accept-Encoding", "gzip");
					}
					 
				}
				
				Log.d(TAG, "httpclass:" + getClass().getCanonicalName());
				Log.d(TAG, "add additional headers");
				// image, zip and resized image requests are sent without the content headers
				if (!Pattern.matches("([^\\s]+(.(?i)(jpg|png|gif|bmp|jpeg|zip))$)", url) && !url.contains("?w="))
				{
					addRequestHeaders(request, contentType);
				}
				
				Header[] holding = request.getAllHeaders();
				for (Header h : holding) {
					Log.d(TAG, "header:" + h);
				}
			}
			else
			{
				HttpEntityEnclosingRequestBase enclosingRequest;
		        if (requestType == PUT)
		        {
		        	enclosingRequest = new HttpPut(this.url);
		        }
		        else
		        {
		        	enclosingRequest = new HttpPost(this.url);
			        Log.d(TAG, "posting");
		        }
		        
		        // The body branch uses case-sensitive contains anywhere in the URL, without bmp or
		        // the "?w=" check, so "/a.png?x=1" skips headers here while the GET branch would
		        // add them.
		        if (!(url.contains(".png") || url.contains(".jpg") || url.contains(".gif") || url.contains(".jpeg") || url.contains(".zip") ))
				{
		        	addRequestHeaders(enclosingRequest, contentType);
				}
		        
		        if (aquireGzip)
				{
		        	enclosingRequest.addHeader("Accept-Encoding", "gzip");
				}
		        
		        enclosingRequest.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		        // The body is encoded as UTF-8 whatever contentType says; an encoding failure is
		        // caught below.
		        StringEntity contEnty = new StringEntity(jsonBody, "UTF-8");
		        enclosingRequest.setEntity(contEnty);
		        Log.d(TAG, "post body:" + jsonBody);
		        Header[] holding = enclosingRequest.getAllHeaders();
		        for (Header h : holding) {
		        	Log.d(TAG, "header:" + h);
		        }
		        request = enclosingRequest;
			}
        	
            // Any IOException, including connect timeouts, or an IllegalArgumentException from a
            // malformed URL is only printed, so response stays null and status keeps its old
            // value.
            this.response = httpclient.execute(request);

            if (this.response != null)
            {
                this.status = this.response.getStatusLine().getStatusCode();
                Log.d(TAG, "status code:" + this.status + " url " + url) ;
                Log.d(TAG, "status:" + this.response.getStatusLine().getReasonPhrase());
            }
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the Content-Length header is missing or not a number, e.g. "abc"; throws
     * RuntimeException if no request produced a response.
     */
    public int getContentLength() {
        if (this.response == null) {
            throw new RuntimeException("No response object. Did you send a request?");
        }
        int ret = -1;
        Header h = this.response.getFirstHeader("Content-Length");
        if (h != null) {
        	try
        	{
        		ret = Integer.parseInt(h.getValue());
        	}
        	catch (NumberFormatException e)
        	{
        		//do nothing because ret will still equal -1
        	}
        }
        return ret;
        
    }
    
    public int getResponseStatus(){
        if (this.response == null) {
            throw new RuntimeException("No response object. Did you send a request?");
        }

    	Log.d(TAG, "response is not null");
        return this.status;
   }

    /**
     * A status other than 200 is only logged, not rejected, so callers can still read error
     * bodies, as getJsonForPost does for ErrorMessageTO. An entity read failure returns null.
     */
    public InputStream getResponseStream() {
        if (this.response == null) {
            throw new RuntimeException("No response object. Did you send a request?");
        }

    	Log.d(TAG, "getResponseStream response is not null");

        if (status != 200)
        {
        	Log.d(TAG, "status not ok");
        	
        }

        try {
            return this.response.getEntity().getContent();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            
        }
        return null;
    }

  
    private InputStream sendRequest(String jsonBody, String contentType) {
        return sendRequest(jsonBody, contentType, POST);
    }
   
    /**
     * Bridges the send and read steps; it throws RuntimeException when the send produced no
     * response.
     */
    private InputStream sendRequest(String jsonBody, String contentType, int postType) {
        Log.d(TAG, "send request");
        sendRequestOnly(jsonBody, contentType, postType);
        return getResponseStream();
    }
    
    /**
     * A plain holder for a response stream, an optional JsonReader and an error type code; the
     * constructor sets only the stream and the error type, and the reader must be set separately.
     */
    public static class ResponseObject
    {
    	private InputStream response;
    	private JsonReader jsonReader;
    	private int errorType; 
    	public ResponseObject(InputStream response, int errorType)
    	{
    		this.response = response;
    		this.errorType = errorType;
    	}
    	public InputStream getResponse() {
			return response;
		}
		public void setResponse(InputStream response) {
			this.response = response;
		}
	
		public int getErrorType() {
			return errorType;
		}
		public void setErrorType(int errorType) {
			this.errorType = errorType;
		}
		public JsonReader getJsonReader() {
			return jsonReader;
		}
		public void setJsonReader(JsonReader jsonReader) {
			this.jsonReader = jsonReader;
		}
    }

	/**
	 * Opens a gzip-capable GET and wraps it in a UTF-8 JsonReader, throwing RuntimeException with
	 * the elapsed time if no stream came back; a 2500 ms wait is reported as duration=2.5. The
	 * second timing covers only building the reader, not reading the content.
	 */
	public JsonReader getReader(boolean aquireConnectionTimeout) throws ConnectTimeoutException
	{
		InputStream in = null;
		long msStart = System.currentTimeMillis();
		
		in = getGzip(aquireConnectionTimeout);

		double seconds = (System.currentTimeMillis() - msStart) / 1000.0;
		if (in == null)
		{
			throw new RuntimeException("syncWebService input stream is null. unable to continue with sync. duration=" + seconds);
		}
		
		msStart = System.currentTimeMillis();
		JsonReader reader = null;
		try {
			reader = new JsonReader(new InputStreamReader(in, "UTF8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	    Log.d("JsonReader", "----Start Reader---");
	    Log.d("JsonReader", "syncWebService web service call took " + seconds + " seconds to open input stream (no content):" + url);
	    seconds = (System.currentTimeMillis() - msStart) / 1000.0;
	    Log.d("JsonReader", "create json reader stream took " + seconds + " seconds");
	    Log.d("JsonReader", "----END Reader---");
		return reader;
	}
	
	/**
	 * Same as getReader(true) but without the connect timeout, so a slow connect waits for the
	 * client's own default.
	 */
	public JsonReader getReader() throws ConnectTimeoutException
	{
		return getReader(false);
	}
	
	public JsonReader getReaderWithTimeout() throws ConnectTimeoutException
	{
		return getReader(true);
	}


}
