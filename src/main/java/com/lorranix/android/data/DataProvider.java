/*
 * Builds server request URLs from a shared static base URL plus caller arguments, fetches XML
 * replies and reports failures through static last-error fields that callers read afterwards. Four
 * fetch paths exist: a DOM path and a Simple XML path that both go through ServerCache, a direct
 * OkHttp path with up to three attempts, and reExecute, which replays a full URL over
 * URLConnection to refresh the session id. All instances share the base URL, cookie, session id,
 * application code, extra parameters and error state, so each request clears the error fields at
 * its start and sets them on failure. initDataProvider must run first, because every URL builder
 * starts a StringBuilder from _baseUrl. Image bytes are downloaded with their own timeouts and
 * retried up to three times by downloadBitmap.
 */
package com.lorranix.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SortOption;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Request;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataProvider {
	protected SortOption _currentSort = null;
	
	protected static final String TAG = "DataProvider";
	
	public static final String SESSION_EXPIRE_CODE = "02001";
	
	/**
	 * Used to read the stored tgt and st tokens and to look up the localized error messages
	 * written into _lastErrorMsg.
	 */
	protected final Context appContext;

    public DataProvider(Context context) {
        appContext = context;
    }
	public static final int APPLICATION_FOR_RENT = 1;
	public static final int APPLICATION_FOR_SALE = 2;
	public static final int APPLICATION_RECENTLY_SOLD = 3;
	public static final int APPLICATION_SHOWCASE = 4;
	public static final int APPLICATION_ALL = 5;
	public static final int APPLICATION_UNDEFINED = 6;		
	/**
	 * Used by the DOM fetch path to read branding information from each Document that passes the
	 * error checks.
	 */
	protected DataParser _serverParser = new DataParser();

	/**
	 * Static, so set once for the process by initDataProvider and prepended to every URL built
	 * from argument lists.
	 */
	public static String _baseUrl;
	public static String api_server_url;
	/**
	 * Filled from the "jsessionid" response header and mirrored into clientVariables under the
	 * "{jsessionid}" key whenever it is set.
	 */
	public static String _jsessionid;
	/**
	 * Appended as the applicationType parameter by the DOM and cache-registration builders, and
	 * stamped as the data type on each parsed Response; blank values are skipped in both places.
	 */
	public static String _applicationCode = "FOR_SALE";
	/**
	 * Extra query string added with a leading "&" when non-blank by
	 * getServerResponse(StringBuilder), getServerResponseFromCache and reExecute, but not by the
	 * OkHttp overload.
	 */
	public static String SERVER_PARAMS="";
	/**
	 * Both error fields are static, so the values seen by getLastError and getLastErrorCode belong
	 * to whichever request ran last on any instance.
	 */
	protected static String _lastErrorMsg = "";
	protected static String _lastStatusCode = "";
	/**
	 * Set by reExecute only when the replayed reply reports an authenticated session.
	 */
	public static String SECURE_LOGIN_SESSION_ID = "";
	public static final int DEFAULT_BUFFER_SIZE = 4096;
	/**
	 * Used in milliseconds as both the connect and the read timeout for image downloads.
	 */
	public static final int SERVER_TIME_OUT = 3000;
	
	protected static BrandingInformation _homeBrand;	
	
	protected static BrandingInformation _lastSelectedBrand;
	public static String APPLICATION_STATE;
	/**
	 * Sent as the Cookie header on every request and replaced whenever a reply carries Set-Cookie.
	 */
	public static  String cookie="";
	
	public static Map<String, String> clientVariables = new HashMap<String, String>();
	
	/**
	 * Only fills values while _baseUrl is still null, so later calls keep the first values. Stored
	 * preferences win over string resources. Only the resource fallback for the API URL gets a
	 * trailing slash, and the API URL is never set on its own once _baseUrl exists.
	 */
	protected static void initDataProvider(Context context)
	{
		if(_baseUrl == null) {
			_baseUrl = ProjectUtil.readPrefStringParam(context, "base_url");
            api_server_url = ProjectUtil.readPrefStringParam(context, "api_base_url");
			if(_baseUrl == null){
				_baseUrl = context.getString(R.string.base_url);
            }
            if(api_server_url == null){
                api_server_url = context.getString(R.string.api_server_url)+"/";
            }
		}
	}
	/**
	 * Utility method to read the value of a Node, as a String.
	 * @param node The node that we will extract the value (String) from.
	 * @return String The string value of the xml node
	 */	
	protected static String getNodeValue(Node node){
		if (node == null) {
			return null;
		}
		// Concatenates the values of direct children only, so for a node written as
		// <errorMessage>Bad</errorMessage> the single text child yields "Bad".
		NodeList childNodes = node.getChildNodes();
		StringBuilder value = new StringBuilder();
		
		// Concatenate node values
		for (int i = 0; i < childNodes.getLength(); i++)
			value.append(childNodes.item(i).getNodeValue());
		return value.toString();
	}
	
	public static String getLastError()  {
		return _lastErrorMsg;
	}
	/**
	 * Returns the same field as getLastStatusCode.
	 */
	public static String getLastErrorCode() {
		return _lastStatusCode;
	}
	
	public static void clearError(){
		_lastErrorMsg = "";
		_lastStatusCode="";
	}
	public static String getLastStatusCode() {
		return _lastStatusCode;
	}
	
	/**
	 * Writes a static field, so the change applies to every instance and every later request.
	 */
	public void setApplication(String value) {
		_applicationCode = value;
	}
	
	public static String getBaseURL() {
		return _baseUrl;
	}

	 /**
	  * Appends the arguments and then "&schemaVersion=" without any applicationType, and routes
	  * through the ServerCache path rather than the OkHttp overload. For example, arguments
	  * "list?zip=", "12345-6789" and "&p=1" give base + "list?zip=12345-6789&p=1&schemaVersion="
	  * plus the version, and the zip is later cut to "12345".
	  */
	 protected Response getServerResponseNew(Object...args) {
	        StringBuilder sb = new StringBuilder(_baseUrl);
	        for (Object object : args) {
	            sb.append(object);
	        }
	        sb.append("&");
	        sb.append("schemaVersion");
	        sb.append("=");
	        sb.append(ProjectUtil.SCHEMA_VERSION);
	        return getServerResponseFromCache(sb);
	    }

	

    /**
     * Mutates the given builder in place, then fetches with OkHttp and parses the body into a
     * Response. Returns null when the URL is malformed, when no attempt produced a reply, or when
     * parsing fails, with a message left in _lastErrorMsg.
     */
    protected Response getServerResponseNew(StringBuilder url) {
        Log.d(DataProvider.TAG, "getServerResponseNew: starting with okhttp");

        okhttp3.Response response = null;

        try {

            // Cuts a ZIP+4 value to its first five characters. "zip=12345-6789&" becomes
            // "zip=12345&". The value is read up to the next '&', so zip is expected to be
            // followed by another parameter.
            int index = url.indexOf("zip=");
            if (index > 0) {
                int newIndex = index + "zip=".length();
                int lastIndex = url.indexOf("&", newIndex);
                String zip = url.substring(newIndex, lastIndex);
                if (zip.contains("-")) {
                    String zipcode = zip.substring(0, zip.indexOf('-'));
                    url.replace(newIndex, lastIndex, zipcode);
                }
            }

            // Device coordinates are added only when GPSManager has a current location.
            Location loc = GPSManager.getCurrentLocation();
            if (loc != null) {
                url.append("&deviceLat=").append(loc.getLatitude());
                url.append("&deviceLon=").append(loc.getLongitude());
            }

            // The URL is encoded before it is parsed, and a MalformedURLException from the next
            // lines is caught at the end of the method.
            String encodedUrl = ProjectUtil.encode(url.toString());
            Log.i("URL", encodedUrl);
            CrashReporter.logCrashLyticsLog("Network Activity");
            CrashReporter.logCrashLyticsLog(encodedUrl);
            URL requestUrl = new URL(encodedUrl);
            long startTime = System.currentTimeMillis();

            // Up to three attempts. An IOException records the network-failure message and moves
            // on. A non-successful reply sets no error and also triggers another attempt, and
            // after the third attempt that last reply is still parsed below.
            for (int i = 0; i < 3; i++) {

                DataProvider.clearError();
                try {
                    Request.Builder okHttpRequest = new Request.Builder().url(requestUrl);

                    okHttpRequest.header("Cookie", (cookie != null ? cookie : ""));

                    // Tokens are re-read from preferences on every attempt and sent only when
                    // stored.
                    String tgt = ProjectUtil.readPrefStringParam(appContext, "tgt");
                    String st = ProjectUtil.readPrefStringParam(appContext, "st");


                    if (tgt != null) {
                        okHttpRequest.header("X-LORRANIX-TGT", tgt);
                    }
                    if (st != null) {
                        okHttpRequest.header("X-LORRANIX-ST", st);
                    }
                    okHttpRequest.addHeader("Accept-Language", ProjectUtil.getAppLocale());

                    Request request = okHttpRequest.build();

                    Log.d(TAG, "getServerResponseNew: Sending okhttp request!");
                    // The previous attempt's reply is closed before it is replaced so that its
                    // connection is released.
                    if (response != null)
                        response.close();
                    response = ProjectUtil.getOkHttpInstance().newCall(request).execute();

                    if (response.isSuccessful()) {
                        // The stored cookie is replaced by this response's Set-Cookie value, and
                        // kept when the response sends none.
                        if (response.header("Set-Cookie") != null)
                            cookie = response.header("Set-Cookie");
                        // Logs only whether a cookie is held, never its value.
                        Log.i("URL Cookie", (cookie != null ? "received" : " "));
                        long endTime = System.currentTimeMillis();
                        CrashReporter.logCrashLyticsLog("Connection Time:"+(endTime - startTime)+" milli seconds");
                        break;
                    }
                } catch (IOException e) {
                    //Mostly this server connection error
                    Log.e(TAG, e.toString());
                    CrashReporter.logCrashLyticsLog("Server Connection failed: "+CrashReporter.getStackTrace(e));
                    _lastErrorMsg = appContext.getString(R.string.network_fail);
                }

            }
            // The session id is captured only when none is held yet, whereas reExecute replaces an
            // id that changed.
            if(_jsessionid == null|| _jsessionid.length()==0)
            {
                if(response != null && response.header("jsessionid") != null) {
                    _jsessionid = response.header("jsessionid");
                    DataProvider.clientVariables.put("{jsessionid}", "jsessionid=" + DataProvider._jsessionid);
                }
            }

            Log.d(TAG, "getServerResponseNew: getting okhttp response!");
            if (response != null) {
                Log.d(TAG, "getServerResponseNew: okhttp received and it was not null!");
                // Simple XML deserializes the body stream straight into a Response. Any read
                // failure lands in the catch below with the trouble_server_response message.
                Serializer ser = new Persister();
                try {
                    Response readResponse = ser.read(Response.class, response.body().byteStream());
                    readResponse.setDataType(_applicationCode != null && _applicationCode.trim().length() > 0
                            ? _applicationCode : "");
                    // Copies an embedded server error into the last-error fields, but the Response
                    // is still returned. Callers must check getLastError to tell the two outcomes
                    // apart.
                    checkServerError(readResponse);
                    long endTime = System.currentTimeMillis();
                    CrashReporter.logCrashLyticsLog("Activity Time:"+(endTime - startTime)+" milli seconds");
                    return readResponse;
                } catch (Exception e) {
                    Log.e("DataProvider", e.getMessage(), e);
                    _lastErrorMsg = appContext.getString(R.string.trouble_server_response);
                    CrashReporter.logCrashLyticsLog("Data read failed: "+CrashReporter.getStackTrace(e));
                } finally {
                    // Closes the reply after both a successful parse and a failed one.
                    response.close();
                }
            }

        } catch (MalformedURLException e) {
            Log.e("DataProvider", e.getMessage(), e);
            _lastErrorMsg = appContext.getString(R.string.url_error);
        }
        return null;
    }

    /**
     * Replays a complete URL, since no base URL is prepended here, and returns true only when the
     * reply's jsessionid header differs from the held id. The body is parsed only to learn whether
     * the session is authenticated.
     */
    public boolean reExecute(String url)
	{
		String server_url;
		InputStream content=null;
		URLConnection connection=null;
		boolean sessionIDUpdated = false; 
		String newSessionID = "";
			if(SERVER_PARAMS != null && SERVER_PARAMS.trim().length()>0) {
				url+="&"+SERVER_PARAMS;
			}
			
			Location loc = GPSManager.getCurrentLocation();
			if (loc != null) {
				url+="&deviceLat="+loc.getLatitude();
				url+="&deviceLon="+loc.getLongitude();
			}
			
			server_url = ProjectUtil.encode(url);
			CrashReporter.Log("Re Executing URL:"+server_url);
			
			CrashReporter.logCrashLyticsLog("Faking session");
			CrashReporter.logCrashLyticsLog("Network Activity");
			CrashReporter.logCrashLyticsLog(server_url);
			Log.i(TAG, "Reexecuted Server action");
			Log.i("URL", "URL: "+server_url);			
			// Retries happen only on an IOException while connecting or opening the stream. Once a
			// stream is open, the loop ends after this pass, whatever the parse outcome.
			for(int i=0;i<3;i++)
			{
				long starttime = System.currentTimeMillis();
				try
				{
					DataProvider.clearError();
				    connection = new URL(server_url).openConnection();
					connection.setRequestProperty("Cookie", (cookie != null ?cookie:"") );
					String tgt = ProjectUtil.readPrefStringParam(appContext, "tgt");
					String st = ProjectUtil.readPrefStringParam(appContext, "st");
					if(tgt!=null){
						connection.setRequestProperty("X-LORRANIX-TGT",tgt);
					}
					if(st!=null){
						connection.setRequestProperty("X-LORRANIX-ST",st);
					}

					connection.addRequestProperty("Accept-Language", ProjectUtil.getAppLocale());
				    
				    connection.connect();
					content = connection.getInputStream();					
					// Read before the body is parsed, and null when the header is absent, which
					// leaves the held id unchanged below.
					newSessionID  = connection.getHeaderField("jsessionid");
                    if (connection.getHeaderField("Set-Cookie") != null)
                        cookie = connection.getHeaderField("Set-Cookie");
                    Log.i("URL Cookie", (cookie != null ? "received" :""));

            		// Compressed replies are unwrapped before the XML reader sees them.
            		if ("gzip".equals(connection.getContentEncoding())) {
            			content = new GZIPInputStream(content);
            		}

					long endtime = System.currentTimeMillis();
					CrashReporter.logCrashLyticsLog("Activity Time:"+(endtime - starttime)+" milli seconds");					
					DocumentBuilderFactory factory;
					try
					{
					    factory = DocumentBuilderFactory.newInstance();
						factory.newDocumentBuilder();
						// Only the Authenticate element of the parsed Response is used. Parse
						// failures set the communication-error message, but the session-id
						// comparison still runs afterwards.
						Serializer ser = new Persister();
				    	Response response = ser.read(Response.class, content);
				    	Authenticate authenticate = null;
				    	if(response!= null)
				    	{
				    		authenticate = response.getAuthenticate();
				    	}		    			    	
				    	// Counts as authenticated only when an Authenticate element is present and
				    	// reports true.
				    	if(authenticate!= null?authenticate.isAuthenticated():false)
				    	{
				    		SECURE_LOGIN_SESSION_ID = newSessionID;
				    	}
				    } 
				    catch (ParserConfigurationException pce) 
				    {
						_lastErrorMsg = appContext.getString(R.string.server_communication_error);
						Log.e(TAG,"Parsing Exception",pce);
				    }
				    catch (Exception e) 
				    {
						_lastErrorMsg = appContext.getString(R.string.server_communication_error);
						Log.e(TAG,"Exception",e);
				    }
				    finally
				    {
				    	if(content != null) {
							try
							{
								content.close();
							} 
							catch (IOException e) {
								Log.e(TAG,"Exception in closing server connection");
							}
				    	}
				    }				    
				    break;
				}
				catch(IOException ie)
				{
					_lastErrorMsg = appContext.getString(R.string.network_fail);
					Log.e(TAG, ie.getMessage(), ie);
					CrashReporter.logCrashLyticsLog("Server Connection failed: "+CrashReporter.getStackTrace(ie));
					if(content != null) {
						try
						{
							content.close();
						}
						catch (IOException e) {
							Log.e(TAG,"Exception in closing server connection");
						}
					}
				}	
			}		
			// The comparison ignores case, so a held "ABC" and a header "abc" count as unchanged.
			// If no attempt connected, newSessionID keeps its initial empty value, which counts as
			// a change unless the held id is also empty.
			if((newSessionID != null) && (!newSessionID.equalsIgnoreCase(_jsessionid)))
			{
				sessionIDUpdated = true;
			}
			if(sessionIDUpdated)
			{
				_jsessionid = newSessionID;
				DataProvider.clientVariables.put("{jsessionid}", "jsessionid="+DataProvider._jsessionid);
			}
			return sessionIDUpdated;
	}

	
	public static BrandingInformation getHomeBrand() {
		return _homeBrand;
	}

	/**
	 * The parameter shadows the static field, so the assignment has to name the class.
	 */
	public static void setHomeBrand(BrandingInformation _homeBrand) {
		DataProvider._homeBrand = _homeBrand;
	}
	
	/**
	 * Builds the full server URL from the given parameters and registers it
	 * with the ServerCache under the given tag.
	 * @param withTag The cache tag
	 * @param args Parameters appended to the base URL
	 * @return boolean The result of ServerCache.cacheServerURL
	 */
	protected boolean cacheServerURL(String withTag, Object...args) {
		StringBuilder sb = new StringBuilder(_baseUrl);
		for (Object object : args) {
			sb.append(object);
		}
		// Builds the same base-plus-arguments shape as getServerResponse(Object...), with
		// applicationType added only for a non-blank code and schemaVersion always last. Zip
		// trimming and SERVER_PARAMS are not applied here.
		if(_applicationCode != null && _applicationCode.trim().length()>0) {
			sb.append("&applicationType=");
			sb.append(_applicationCode);
		}
		sb.append("&schemaVersion=");
		sb.append(ProjectUtil.SCHEMA_VERSION);
		return ServerCache.cacheServerURL(withTag, sb.toString());
	}

	
	/**
	 * The DOM counterpart of getServerResponseNew(Object...). It adds applicationType before
	 * schemaVersion, then hands the builder to the overload below.
	 */
	public Document getServerResponse(Object...args) {
		StringBuilder sb = new StringBuilder(_baseUrl);
		for (Object object : args) {
			sb.append(object);
		}
		if(_applicationCode != null && _applicationCode.trim().length()>0) {
			sb.append("&applicationType=");
			sb.append(_applicationCode);
		}
		sb.append("&schemaVersion=");
		sb.append(ProjectUtil.SCHEMA_VERSION);
		return getServerResponse(sb);
	}
	
	/**
	 * Clears the error fields, trims a ZIP+4 value, adds SERVER_PARAMS, encodes the URL and asks
	 * ServerCache for a parsed Document. Every exception is caught and turned into a null result
	 * with the communication-error message.
	 */
	protected  Document getServerResponse(StringBuilder url)
	{
		try {
			Document doc = null;
			String server_url = "";
			DataProvider.clearError();
			int index = url.indexOf("zip=");
			if (index > 0) {
				int newIndex = index + "zip=".length();
				int lastIndex = url.indexOf("&", newIndex);
				String zip = url.substring(newIndex, lastIndex);
				if (zip.contains("-")) {
					String zipcode = zip.substring(0,
							zip.indexOf('-'));
					url.replace(newIndex, lastIndex, zipcode);
				}
			}
			
			if (SERVER_PARAMS != null && SERVER_PARAMS.trim().length() > 0) {
				url.append("&");
				url.append(SERVER_PARAMS);
			}
			server_url = url.toString();
			server_url = ProjectUtil.encode(server_url);
			
			URL actual_uri = new URL(server_url);
			
			doc =  ServerCache.getServerResponse(actual_uri);
			// The document is returned only if it has no errorMessage element and both error
			// fields are still empty after the fetch. Any other case falls through to null with
			// the error fields describing the failure.
			if(checkServerResponse(doc) && 
					(_lastErrorMsg == null || _lastErrorMsg.length()<1) &&
					(_lastStatusCode == null || _lastStatusCode.length() <1)){
				_serverParser.parseBrandingInfo(doc);			 
				return doc;
			}

		} catch (Exception e) {
			CrashReporter.Log("exception in getServerResponse: "+CrashReporter.getStackTrace(e));
			Log.e("DataProvider",e.getMessage(), e);			
			String msg = appContext.getString(R.string.server_communication_error);
			if (msg != null && msg.length() > 0) {
				_lastErrorMsg = msg;
			}
		}
		return null;
	}
	/**
	 * Same URL preparation as the DOM path, but fetches the reply as text and deserializes it into
	 * a Response. A null text from ServerCache returns null without setting any message here.
	 */
	protected  Response getServerResponseFromCache(StringBuilder url)
	{
		URL actual_uri;
		Response response = null;
		StringBuilder content = null;
		try {
			String server_url = "";
			DataProvider.clearError();
			int index = url.indexOf("zip=");
			if (index > 0) {
				int newIndex = index + "zip=".length();
				int lastIndex = url.indexOf("&", newIndex);
				String zip = url.substring(newIndex, lastIndex);
				if (zip.contains("-")) {
					String zipcode = zip.substring(0,
							zip.indexOf('-'));
					url.replace(newIndex, lastIndex, zipcode);
				}
			}
			
			if (SERVER_PARAMS != null && SERVER_PARAMS.trim().length() > 0) {
				url.append("&");
				url.append(SERVER_PARAMS);
			}
			server_url = url.toString();
			server_url = ProjectUtil.encode(server_url);
			
		     actual_uri = new URL(server_url);
			
			 content =  ServerCache.getServerResponseAsString(actual_uri);
			if(content != null) 
			{				
				Serializer ser = new Persister();
				try {
					// A parse failure returns null at once with the communication-error message.
					// The outer catch only sees failures from URL preparation and fetching.
					response = ser.read(Response.class, content.toString());
					response.setDataType(_applicationCode != null && _applicationCode.trim().length() > 0
							? _applicationCode : "");
				} catch (Exception e) {
					Log.e("DataProvider",e.getMessage(), e);
					_lastErrorMsg = appContext.getString(R.string.server_communication_error);
					return null;
				}
	
				// The return value is ignored. An embedded error shows up only through the
				// last-error fields, while the Response itself is still returned.
				checkServerError(response);
			}
			
			return response;

		} catch (Exception e) {
			CrashReporter.Log("exception in getServerResponse: "+CrashReporter.getStackTrace(e));
			Log.e("DataProvider",e.getMessage(), e);			
			_lastErrorMsg = appContext.getString(R.string.server_communication_error);
		}		
		return null;
	}
	/** 
	 * Copies the data from the input stream to the output stream.
	 *
	 * @param in The input stream from where to obtain the data.
	 * @param out The output stream where the data is copied to.
	 *
	 * @throws IOException If an I/O error has occurred.
	 */
	private static void copy(InputStream in, OutputStream out)
	                  throws IOException {
		
	        // Reads in 4096-byte chunks until the stream reports -1. Neither stream is flushed or
	        // closed here, which is left to the caller.
	        byte[] b = new byte[DEFAULT_BUFFER_SIZE];
	        int read;
	        while ((read = in.read(b)) != -1) {
	            out.write(b, 0, read);
	        }		        
	    }
	/**
	 * Closes a <code>Closeable</code> unconditionally.
	 * @param closeables The objects to close, may be null or already closed.
	 */
	private static void closeQuietly(Closeable... closeables) 
	{
		// Null entries are skipped. An IOException from one close is logged and the loop
		// continues, so later streams are still closed.
		if(closeables != null) {
	        for (Closeable closeable : closeables) {
	        	if(closeable != null) {
		            try {
		                closeable.close();
		            } catch (IOException e) {
		            	CrashReporter.Log("Could not close stream");
		            }
	        	}   
	        }
		}
    }
	/**
	 * Static, so it reads the tokens through ProjectUtil.appContext instead of the instance
	 * context. Returns null for a null or empty URL, for any exception, or when memory runs out
	 * during the copy.
	 */
	public static byte[] downloadBitmapBytes(String urlString) {
		long starttime = System.currentTimeMillis();
		Log.i("Image Download", "URL: "+urlString);		
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		byte[] bytes = null;
		if(urlString != null && urlString.length() > 0)
		{ 
			try
			{
		    	URLConnection conn = new URL(urlString).openConnection();
		    	conn.setConnectTimeout(SERVER_TIME_OUT);
		    	conn.setReadTimeout(SERVER_TIME_OUT);
		    	String tgt = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt");
				String st =  ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "st");
				if(tgt!=null){
					conn.setRequestProperty("X-LORRANIX-TGT",tgt);
				}
				if(st!=null){
					conn.setRequestProperty("X-LORRANIX-ST",st);
				}
				conn.addRequestProperty("Accept-Language", ProjectUtil.getAppLocale());
				in = new BufferedInputStream(conn.getInputStream(), DEFAULT_BUFFER_SIZE);
		        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		        out = new BufferedOutputStream(dataStream, DEFAULT_BUFFER_SIZE);
		        copy(in, out);
		        // Without this flush the BufferedOutputStream could still hold up to 4096 bytes
		        // that toByteArray would not see.
		        out.flush();
		        bytes = dataStream.toByteArray();
			}
			catch (Exception e) {
				CrashReporter.Log("downloading bitmap in common "+CrashReporter.getStackTrace(e));
			}
			catch(OutOfMemoryError ooe) {
			 	CrashReporter.Log("out of memory downloading bitmap in common");			 	
			}
			finally 
			{
				closeQuietly(in, out);
			}
		}		    	
		long endtime = System.currentTimeMillis();
		Log.i("Image Download", "Download time: "+(endtime-starttime)+" milliseconds");
		Log.i("Image Download", "Download size: "+(bytes != null?bytes.length:0)+" bytes");
		return bytes;
	}
    
    /**
     * Up to three downloads, accepting the first result longer than ten bytes. An 8-byte reply
     * counts as a failure and is retried. BitmapFactory can still return null if the accepted
     * bytes do not decode as an image.
     */
    public static Bitmap downloadBitmap(String urlString) {
    	byte[] bytes = null;
    	for(int i = 0; i < 3; i++)
    	{
    		bytes = downloadBitmapBytes(urlString);
    		if(bytes != null && bytes.length > 10)
    		{
    			break;
    		}
    	}
		return ((bytes != null && bytes.length > 10)? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null);
    }
 	
 	/**
 	 * A null document yields no error nodes and returns true. Only the first errorMessage is read,
 	 * and statusCode is read only when an errorMessage exists, so an earlier status code is
 	 * otherwise left untouched.
 	 */
 	public static boolean checkServerResponse(final Document doc)
 	{
 		NodeList errorNodes = null; 
		
		if(doc != null)
			errorNodes = doc.getElementsByTagName("errorMessage");
		
		if(errorNodes!=null && errorNodes.getLength() > 0)
		{
			_lastErrorMsg = getNodeValue(errorNodes.item(0));
			
			errorNodes = doc.getElementsByTagName("statusCode");
			if(errorNodes.getLength() > 0)
			{
				_lastStatusCode = getNodeValue(errorNodes.item(0));
				Log.i("URL", "StatusCode:"+_lastStatusCode);
			}				
			return false;
		}
		else
			return true;
 	}
 	/**
 	 * String-scanning variant of the same check. The tag must start after position 0, and only the
 	 * first occurrence is read, so "<r><errorMessage>Bad</errorMessage>" sets "Bad" and returns
 	 * false.
 	 */
 	public static boolean checkServerResponse(final StringBuilder contents)
 	{
 		boolean status = true;
 		String errorTag = "<errorMessage>";
 		String errorEndTag = "</errorMessage>";
 		
 		int index = contents.indexOf(errorTag);
 		if(index > 0)
 		{
 			int endIndex = index+errorTag.length();
 			int lastIndex = contents.indexOf(errorEndTag);
 			_lastErrorMsg = contents.substring(endIndex, lastIndex);
 			
 			String statusTag = "<statusCode>";
 			String statusEndTag = "</statusCode>";
 			index = contents.indexOf(statusTag);
 			if(index > 0) {
 				endIndex = index + statusTag.length();
 				lastIndex = contents.indexOf(statusEndTag);
 				_lastStatusCode = contents.substring(endIndex, lastIndex);	
 			}
 			status = false;
 		}
 		
 		return status;
 	}
 	/**
 	 * Copies the message and status code of an embedded Error into the static fields. Callers rely
 	 * on those fields rather than on the returned flag.
 	 */
 	private boolean checkServerError(final Response response)
 	{
 		boolean status = true;

		com.lorranix.android.xml.Error err = response.getError();
 		if(err != null)
 		{
			_lastErrorMsg = err.getErrorMessage();
			_lastStatusCode = err.getStatusCode();
 			status = false;
 		}
 		
 		return status;
 	}
	
	/**
	 * Form-encodes as UTF-8, so "a b&c" becomes "a+b%26c". Any exception, such as the one
	 * URLEncoder throws for a null value, is logged and returns null.
	 */
	protected String encodeString(String value){
		String encodedValue = null;
		try {
			encodedValue = URLEncoder.encode(value,"UTF-8");
		}catch (Exception ex) {
			CrashReporter.Log("exception in DataProvider.encodeString: "+value+" : "+CrashReporter.getStackTrace(ex));			
		}
		return encodedValue;	
	}
	
	/**
	 * Returns the static code, which is shared by every instance.
	 */
	public String getApplication() {
		return _applicationCode;
	}
}
