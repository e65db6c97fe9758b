/*
 * Fetches web pages over HttpURLConnection and decodes them to strings, sends GET requests whose
 * parameters travel in one header, and checks connectivity. Both shorter downloadContent overloads
 * pass their arguments to the three-argument version, filling in false for the rest. That version
 * can refuse social hosts, picks a user agent and follows 301/302 redirects by hand. It then takes
 * the charset from the Content-Type header, or failing that from the start of the body, and
 * defaults to UTF-8. get() shares static state with setHeaderName and addParam: set the header
 * name and add params, then call get, which consumes them.
 */
package com.talvetra.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NetHelper {
	private static final String MOBILE_AGENT = "Mozilla/5.0 (iPhone; CPU iPhone OS 5_0 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9A334 Safari/7534.48.3";
	private static final String NORMAL_AGENT = "Mozilla/4.0";

	/**
	 * isSocialSiteUrl matches these as plain substrings, so a URL that merely contains one of
	 * these hosts anywhere, such as in its query string, counts as social.
	 */
	private static String[] socialSiteUrls = {"facebook.com", "twitter.com", "weibo.com", "youtube.com", "youtu.be"}; 
	/**
	 * Shared static state read by get(). Set it before calling get, because every param is written
	 * into a header with whatever name is current at that moment.
	 */
	private static String mHeaderName = ""; 
	private static List<NameValuePair> mParams = new ArrayList<NameValuePair>();
	
	public static String downloadContent(String url) {
		return downloadContent(url, false);
	}

	public static String downloadContent(String url, boolean isMobileAgent) {
		return downloadContent(url, isMobileAgent, false);
	}
	
	/**
	 * Returns the HTTP status, or -1 on any exception. All params go into the one header named by
	 * setHeaderName, joined as "a=1&b=2&". They are cleared once they are in the header.
	 */
	public static int get(String url) {
		int resCode = -1;
		try{
			// Only spaces are escaped here, so "a b" becomes "a%20b".
			URL aURL = new URL(url.replaceAll(" ", "%20"));
			HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setInstanceFollowRedirects(true); 
			conn.setRequestMethod("GET");
			
			if (mParams != null && mParams.size() > 0) {
				
				StringBuilder value = new StringBuilder();
				Iterator<NameValuePair> iter = mParams.iterator();
				while (iter.hasNext()) {
					NameValuePair pair = iter.next();
					value.append(pair.getName()).append("=").append(pair.getValue()).append("&");
				}
				conn.setRequestProperty(mHeaderName, value.toString());
				// The list is cleared before connect(), so the params are consumed even when the
				// request then fails and -1 is returned.
				mParams.clear();
			}
			conn.connect(); 
			resCode = conn.getResponseCode();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return resCode;
	}

	public static void setHeaderName(String name){
		
		if(!mHeaderName.equals(name)){
			mHeaderName = name;
		}
	}
	
	public static void addParam(String name, String value){
		if(mParams == null){
			mParams = new ArrayList<NameValuePair>();
		}
		 
		mParams.add(new BasicNameValuePair(name, value));
	}
	
	public static String downloadContent(String url, boolean isMobileAgent, boolean ignoreSocialSites) {

		if (ignoreSocialSites && isSocialSiteUrl(url))
			return null;

		StringBuilder htmlString = new StringBuilder();
		InputStream is = null;

		try {

			String userAgent = NORMAL_AGENT;
			if (isMobileAgent)
				userAgent = MOBILE_AGENT;

			if (isMobileAgent) {
				// With the mobile agent, URLs matching this host pattern get a page=0 parameter:
				// ".../story" becomes ".../story?page=0" and ".../story?id=5" becomes
				// ".../story?id=5&page=0".
				if (url.matches("https?://.*cnn.com.*")) {
					if (url.contains("?")) {
						url += "&page=0";
					} else {
						url += "?page=0";
					}
				}

			}

			URL aURL = new URL(url.replaceAll(" ", "%20"));
			HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setInstanceFollowRedirects(true); 
			conn.setRequestProperty("User-agent", userAgent);
			conn.connect(); 
			
			int responseCode = conn.getResponseCode();

		    // Redirects are followed by hand so every Location can be screened against the social
		    // list. The timeouts and user agent above apply only to the first request; connections
		    // opened in this loop keep the defaults.
		    while( responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP){
				
				String location = conn.getHeaderField( "Location" );
				if (ignoreSocialSites && isSocialSiteUrl(location)){
					conn.disconnect( );
					return null;
				}
				
				// new URL needs an absolute location; a relative one throws MalformedURLException,
				// which the outer catch turns into an empty result.
				URL newUrl = new URL( location );
				conn = (HttpURLConnection)newUrl.openConnection();
				conn.connect();
				responseCode = conn.getResponseCode();
		    }

			String contentType = conn.getHeaderField("content-type");
			String charest = null;
			String charSet = "charset="; 
			if (contentType != null) {
				// A header charset takes precedence over anything in the body: "text/html;
				// charset=ISO-8859-1; x=y" yields "ISO-8859-1". The search for "charset=" is
				// case-sensitive.
				int idx = contentType.indexOf(charSet);
				if (idx != -1) {
					String t = contentType.substring(idx + charSet.length());
					int colonIdx = t.indexOf(';');
					if (colonIdx != -1) {
						t = t.substring(0, colonIdx);
					}

					if (t != null && t.length() != 0) {
						charest = t;
					}
				}
			}
			
			is = conn.getInputStream();

			byte[] buf = readBytes(is);
			int maxBytes;
			if (buf.length < 4096)
				maxBytes = buf.length;
			else
				maxBytes = 4096;
			// Only the first 4096 bytes, decoded with the platform default charset, are scanned
			// for an in-document declaration.
			String tmpStr = new String(buf, 0, maxBytes);
			
			String encoding;
			if (charest == null) {
				Pattern pattern = Pattern
						.compile("((encoding)|(charset))=['\"]*");
				Matcher matcher = pattern.matcher(tmpStr);

				if (matcher.find()) {
					String key = matcher.group();
					int spos = tmpStr.indexOf(key);
					String tmpStr1 = tmpStr.substring(key.length() + spos);
					// Splits on single whitespace or quote characters. For charset="utf-8" /> the
					// text after the key is utf-8" />, giving ["utf-8", "", "/>"], so token[0] is
					// utf-8. With two tokens or fewer the declaration is ignored.
					String[] token = tmpStr1.split("[\\s'\"]{1}");
					if (token != null && token.length > 2) {
						encoding = token[0];
						charest = encoding;
					}
				} else {
					// If there is no encoding or charset declaration, a lang value of "ru" selects
					// windows-1251; any other lang leaves the charset to the UTF-8 default.
					pattern = Pattern.compile("(lang)=['\"]*");
					matcher = pattern.matcher(tmpStr);

					if (matcher.find()) {
						String key = matcher.group();
						int spos = tmpStr.indexOf(key);
						String tmpStr1 = tmpStr.substring(key.length() + spos);
						String[] token = tmpStr1.split("[\\s'\"]{1}");
						if (token != null && token.length > 2) {
							encoding = token[0];
							if (encoding.equals("ru"))
								charest = "windows-1251";
						}
					}
				}
			}

			if (charest == null)
				charest = "UTF-8";

			String content = null;
			try {
				// An unknown or malformed charset name throws here, and the body is decoded as
				// UTF-8 instead.
				content = new String(buf, charest);
			} catch (Exception e) {
				content = new String(buf, "UTF-8");
			}

			htmlString.append(content);

			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("talveTra", "Could not load Content from: " + url);
		} finally {
			closeStream(is);
		}
		return htmlString.toString();
	}
	
	/**
	 * Reads to end of stream in 1 KB chunks and keeps the whole body in memory. The stream is left
	 * open for the caller to close.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		while (true) {
			int len = inputStream.read(buffer);
			if (len == -1) {
				break;
			}
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}
	
	protected static void closeStream(InputStream s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Log.e("talveTra", e.getMessage());
			}
		}
	}
	
	/**
	 * A null context yields false instead of throwing.
	 */
	public static boolean hasNetworkConnection(Context context) {
		boolean bHasConnection = false;
		if (context != null) {
			ConnectivityManager conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				bHasConnection = true;
			}
		}
		return bHasConnection;
	}

	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the device has no active network.
		return conMan.getActiveNetworkInfo();
	}

	
	
	/**
	 * Percent-encodes as UTF-8 each character outside letters, digits, whitespace and _:/-.?&=%#,
	 * so existing %XX escapes survive: "café" becomes "caf%C3%A9". Each hit replaces every
	 * occurrence of that character in the result at once.
	 */
	public static String encodeUrl(String url) {
		
		String  ret = url;
		Pattern pattern = Pattern.compile("[^a-zA-Z0-9_:/\\-\\.\\?\\&\\=\\s%#]");
		Matcher matcher = pattern.matcher(url);
		while(matcher.find()){
			
			String txt = matcher.group();
			try {
				ret = ret.replace(txt, URLEncoder.encode(txt, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * A null or empty URL is never social.
	 */
	private static boolean isSocialSiteUrl(String url) {
		boolean result = false;
		if (TextUtils.isEmpty(url))
			return result;

		for (int i = 0; i < socialSiteUrls.length; i++) {
			String siteUrl = socialSiteUrls[i];
			if (url.contains(siteUrl))
				return true;
		}

		return result;
	}

}
