/*
 * Fetches XML from the server over HTTP with retries, gzip, a shared cookie and session headers,
 * and keeps a database-backed response cache for two settings endpoints. getServerResponseAsString
 * is the entry point. For cachable URLs it serves a stored response of at least 100 characters;
 * otherwise it downloads the response and stores it with a one-day expiry on a background thread.
 * getServerResponse parses that text into a DOM Document. Session ids are stripped from URLs used
 * as cache keys, so stored responses are shared across sessions, and a separate in-memory map
 * holds server URLs with their session part replaced by a placeholder.
 */
package com.lorranix.android.util;

import android.location.Location;
import android.util.Log;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.db.DBhelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ServerCache {

	/**
	 * Static map shared by all callers and keyed by the caller's url; cacheServerURL fills it and
	 * clearURLsCache empties it.
	 */
	public static Map<String , String > urlCache= new HashMap<String,String>();
	
	/**
	 * Obtained at class load and fetched again lazily wherever it is still null.
	 */
	public static DBhelper db = DBhelper.getDefaultInstance();

	public static final String TAG = "ServerCache";
	
	
	public static final int RETRY_LIMIT = 3;
	/**
	 * Both are in milliseconds: ONE_DAY is 24 × 60 × 60 × 1000.
	 */
	public static final long THIRTY_DAYS = 2592000000l;
	public static final long ONE_DAY = 86400000l;

	String xmlResp;
	
	public static boolean cacheServerURL(String url, String xmlResp) {
		if (xmlResp!=null){
			int sessId = xmlResp.indexOf("jsessionid");
			// The text from jsessionid up to the next ? is replaced by a placeholder, so
			// a;jsessionid=XYZ?q=1 is stored as a;<SESSIONID>?q=1. A match at index 0 is left
			// unchanged.
			if (sessId>0){
				xmlResp = xmlResp.substring(0, sessId) +"<SESSIONID>" + xmlResp.substring(xmlResp.indexOf("?",sessId));
			}
			String rsp = urlCache.put(url, xmlResp);
			Log.i(TAG,"Cached URL:" + xmlResp);
			// put returns the earlier value for the same url, which is logged when one was
			// replaced.
			if (rsp!=null)
				Log.i(TAG,"OLD URL:" + rsp);
			return true;
		}
		return false;
	}

	public static void clearURLsCache() {
		if (urlCache!=null){
			urlCache.clear();
		}
	}

	public static String getCachedURL(String url) {
		return urlCache.get(url);
	}
	
	/**
	 * The database write runs on a new thread, and only when DataProvider reported no last error
	 * and no status code at the time of the call. expiry is an absolute epoch time in ms.
	 */
	public static void cacheServerInteraction(final URL url, final StringBuilder xmlResp,final long expiry) {
		final String error = DataProvider.getLastError();
		final String statusCode = DataProvider.getLastStatusCode();
		new Thread(new Runnable() {
			public void run() {
				if (error==null || error.length()<1)
					if (statusCode==null || statusCode.length()<1){
						if (db==null)db = DBhelper.getDefaultInstance();
						if (db!=null){
							try {
								// Keyed by the session-free URL so getCachedResponse finds it
								// under any session; write errors are only logged.
								String xmlReq = getNoSessionURL(url.toString());
								Log.i(TAG, "Caching:" + xmlReq + "expres in" + expiry);
								db.insertXMLResponse(xmlReq, xmlResp, expiry);
							} catch (Exception ex){
								Log.e("ServerCache", ex.getMessage(), ex);
							}
						}
					}
	}
		}).start();
	}

	protected static String getNoSessionURL(String url) {
		
		int sessId = url.indexOf("jsessionid");
		// Same cut as cacheServerURL but without a placeholder: a;jsessionid=XYZ?q=1 becomes
		// a;?q=1.
		if (sessId>0){
			url = url.substring(0, sessId) + url.substring(url.indexOf("?",sessId));
		}
		return url;
	}

	public static StringBuilder getCachedResponse(URL url) {
		if (db==null)db = DBhelper.getDefaultInstance();
		StringBuilder xmlResp = null;
		if (db!=null){
				try {
					String xmlReq = getNoSessionURL(url.toString());
					// A database error is logged and leaves null, which getServerResponseAsString
					// treats as a cache miss.
					xmlResp = db.getCacheXMLResponse(xmlReq);
				} catch (Exception ex){
					Log.e(TAG, ex.getMessage(), ex);
				}
		}
		return xmlResp;
	}

	/**
	 * Matches on substrings of the path; getCachePolicyFromURL checks the same two actions to give
	 * them an expiry.
	 */
	private static boolean isUrlCachable(URL url) {
		if (url!=null){
			if (url.getPath().contains("RefineSettings.action"))
				return true;
			else if (url.getPath().contains("OfficeAgentRefine.action"))
				return true;
		}
		return false;
	}
	
	public static Document getServerResponse(URL url) throws IOException, ParserConfigurationException, FactoryConfigurationError, SAXException {
		StringBuilder xmlResp = getServerResponseAsString(url);
		return convertToDocumentObj(xmlResp);
	}

	public static StringBuilder getServerResponseAsString(URL url) throws IOException, ParserConfigurationException, FactoryConfigurationError, SAXException {
		if (isUrlCachable(url)){
			StringBuilder xmlResp = getCachedResponse(url);
			// A stored response shorter than 100 characters counts as a miss; an 80-character
			// entry, for example, triggers a fresh download that is cached again.
			if (xmlResp != null && xmlResp.length()>=100){
				Log.i(TAG, "Got data from cache:" + url.toString());
				
				Log.i("URL", url.toString());
				return xmlResp;
			} else {
				xmlResp = getResponseFromServer(url);
				if ( xmlResp!=null ){
					// The expiry is absolute: the current time plus ONE_DAY for both cachable
					// paths.
					long duration = getCachePolicyFromURL(url) + System.currentTimeMillis();
					cacheServerInteraction(url, xmlResp,duration );
					return xmlResp;
				} else {
					return null;
				}
			}
		} else {
			return getResponseFromServer(url);
		}
	}

	private static long getCachePolicyFromURL(URL url) {
		if (url!=null && url.getPath().contains("RefineSettings.action")){
			Log.i(TAG, "Cache policy:" + ONE_DAY);
			return ONE_DAY;
		} else if (url!=null && url.getPath().contains("OfficeAgentRefine.action")){
			Log.i(TAG, "Cache policy:" + ONE_DAY);
			return ONE_DAY;
		}
		Log.i(TAG, "Cache policy:nil");
		// Other paths get no extra lifetime, so an expiry built from this would equal the current
		// time.
		return 0;
	}

	public static Document convertToDocumentObj(StringBuilder xmlResp)
			throws ParserConfigurationException, FactoryConfigurationError,
			SAXException, IOException {
		Document  obj=null;
		// Null input returns null without building a parser; otherwise the text is passed to the
		// parser as UTF-8 bytes.
		if (xmlResp!=null) {
		InputStream is =  new ByteArrayInputStream(xmlResp.toString().getBytes("UTF-8"));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ex) {
				// parser does not support these features and resolves no external entities
			}
			// Entity references are also kept unexpanded.
			factory.setExpandEntityReferences(false);
			DocumentBuilder docBuild = factory.newDocumentBuilder();
			obj =  docBuild.parse(is);
		}
		return  obj;
	}

	public static StringBuilder getResponseFromServer(URL url) throws IOException {
		InputStream in = null;
		StringBuilder xmlResp = new StringBuilder();
		StringBuilder urlStr = new StringBuilder(url .toString());
		// When a location is known, its coordinates are appended with a leading &, so the url must
		// already carry a query.
		Location location = GPSManager.getCurrentLocation();
		if(location!=null){
		 urlStr.append("&deviceLat=");
		 urlStr.append(location.getLatitude());
		 urlStr.append("&deviceLon=");
		 urlStr.append(location.getLongitude());
		}
		String encodedUrl = ProjectUtil.encode(urlStr.toString());
		CrashReporter.logCrashLyticsLog("Network Activity");
		CrashReporter.logCrashLyticsLog(encodedUrl);
		Log.i("URL", encodedUrl);
		long strTime = 0;
		// Up to RETRY_LIMIT (3) attempts: an IOException on the first two is retried silently, and
		// on the third it is logged and rethrown. strTime is reset per attempt, so the timings
		// cover only the last one.
		for (int retryCount=0;retryCount<RETRY_LIMIT;retryCount++){
			strTime = System.currentTimeMillis();
			try {
				
				URLConnection conn = new URL(encodedUrl).openConnection();
				conn.addRequestProperty("Accept-Encoding", "gzip");
				// Sends the cookie from the previous response. The cookie is replaced below by
				// this response's Set-Cookie, and kept when absent.
				conn.setRequestProperty("Cookie", DataProvider.cookie!=null ? DataProvider.cookie : "");
				// Stored tgt and st preference values are sent as headers only when present.
				String tgt = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt");
				String st = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "st");
				if(tgt!=null){
				conn.setRequestProperty("X-LORRANIX-TGT", tgt);
				Log.i("URL", "TGT header set");
				}
				if(st!=null){
					conn.setRequestProperty("X-LORRANIX-ST", st);
					Log.i("URL", "ST header set");
					}
				conn.setRequestProperty("Accept-Language", ProjectUtil.getAppLocale());
				conn.connect();
				in = conn.getInputStream();
				if (conn.getHeaderField("Set-Cookie") != null)
					DataProvider.cookie = conn.getHeaderField("Set-Cookie");
				Log.i("URL Cookie", DataProvider.cookie!=null ?  "cookie received" : "no cookie");
				Log.i("URL Headers", conn.getHeaderFields().toString());
				
				long endTime = System.currentTimeMillis();
				String encoding = conn.getContentEncoding();
				// The stream is wrapped only when the server answered with gzip encoding.
				if ("gzip".equals(encoding)) {
		    	     in = new GZIPInputStream(in);
		        } 
				CrashReporter.logCrashLyticsLog("Connection Time:"
					+ (endTime - strTime) + " milli seconds");
				// The first session id seen in a jsessionid header is kept and published as a
				// client variable; later ones are ignored while one is set.
				if ((DataProvider._jsessionid==null || DataProvider._jsessionid.length()==0)
						&& conn.getHeaderField("jsessionid") != null){
					DataProvider._jsessionid = conn.getHeaderField("jsessionid");
					DataProvider.clientVariables.put("{jsessionid}", "jsessionid="+DataProvider._jsessionid);
				}
				break;
			} catch (IOException ex) {
				if (retryCount<RETRY_LIMIT-1)
					continue;
				CrashReporter
				.logCrashLyticsLog("Server Connection failed: "
						+ CrashReporter.getStackTrace(ex));
				throw ex;
			} 
		}
		
		try {
			InputStreamReader reader = new InputStreamReader(in);
			int ch = 0;
			do {
				 // Reads one character at a time until -1, skipping characters with code 0; the
				 // reader uses the platform default charset.
				 ch = reader.read();
				
				if (ch > 0)
					xmlResp.append((char) ch);
			}while(ch >= 0);
			
			// The full text is passed to DataProvider.checkServerResponse before it is returned.
			DataProvider.checkServerResponse(xmlResp);
			long endTime = System.currentTimeMillis();
			CrashReporter.logCrashLyticsLog("Activity Time:"
					+ (endTime - strTime) + " milli seconds");

		} catch (IOException ex) {
			CrashReporter
			.logCrashLyticsLog("Data read failed: "
					+ CrashReporter.getStackTrace(ex));
			throw ex;
		} finally {
			// Closed in every case, including after a read failure.
			in.close();
		}
		return xmlResp;
	}
}
