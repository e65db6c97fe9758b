/*
 * Holds static helpers for the social-sharing code: a key=value message parser, a yes/true flag
 * reader, and lenient JSONObject/JSONArray getters that fall back to a lowercased key and then to
 * a default value. It also has DOM builders that add text, CDATA, number or attribute content to
 * an Element, a remote image size probe, and a writer to a fixed file path. The methods keep no
 * state and do not call each other, apart from the four-argument addXmlElement forwarding to the
 * CDATA-aware overload.
 */
package com.talvetra.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SocialUtil 
{
	/**
	 * Example: "a=1;b=2;c;x=1=2" gives {a=1, b=2}. Pairs that do not split into exactly two tokens
	 * are skipped, and a repeated key keeps its last value. StringTokenizer skips empty tokens, so
	 * "k==v" still maps k to v.
	 */
	public static Map<String, String> parseMessage(String message)
	{
		Map<String, String> params = new HashMap<String, String>();
		StringTokenizer st = new StringTokenizer(message, ";");
		while (st.hasMoreElements()) 
		{
			String str = (String)st.nextElement();
			StringTokenizer sts = new StringTokenizer(str, "=");
			if(sts.countTokens() == 2)
			{
				String key = (String)sts.nextElement();
				String value = (String)sts.nextElement();
				params.put(key, value);
			}
		}
		return params;
	}
	
	/**
	 * Case-insensitive; null and any other text give false.
	 */
	public static boolean booleanFromString(String value)
	{
		boolean ret = false;
		if(value != null && 
				(value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("YES")))
		{
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Each getter tries the exact key, then the lowercased key. If both fail it returns a default:
	 * "" here, -1 for int, null for objects and arrays, false for boolean. So a stored -1 or false
	 * looks the same as a missing key.
	 */
	public static String getJsonString(JSONObject object, String name)
	{
		String ret = "";
		try
		{
			ret = object.getString(name);
		}
		catch(Exception e)
		{
			try
			{
				ret = object.getString(name.toLowerCase());
			}
			catch(Exception e1)
			{
				
			}
		}
		return ret;
	}
	
	public static int getJsonInt(JSONObject object, String name)
	{
		int ret = -1;
		try
		{
			ret = object.getInt(name);
		}
		catch(Exception e)
		{
			try
			{
				ret = object.getInt(name.toLowerCase());
			}
			catch(Exception e1)
			{
				
			}
		}
		return ret;
	}
	
	public static JSONObject getJsonObject(JSONObject object, String name)
	{
		JSONObject ret = null;
		try
		{
			ret = object.getJSONObject(name);
		}
		catch(Exception e)
		{
			try
			{
				ret = object.getJSONObject(name.toLowerCase());
			}
			catch(Exception e1)
			{
				
			}
		}
		return ret;
	}
	
	public static JSONObject getJsonObject(JSONArray object, int index)
	{
		JSONObject ret = null;
		try
		{
			ret = object.getJSONObject(index);
		}
		catch(Exception e)
		{
		}
		return ret;
	}
	
	public static JSONArray getJsonArray(JSONObject object, String name)
	{
		JSONArray ret = null;
		try
		{
			ret = object.getJSONArray(name);
		}
		catch(Exception e)
		{
			try
			{
				ret = object.getJSONArray(name.toLowerCase());
			}
			catch(Exception e1)
			{
				
			}
		}
		return ret;
	}
	
	public static boolean getJsonBoolean(JSONObject object, String name)
	{
		boolean ret = false;
		try
		{
			ret = object.getBoolean(name);
		}
		catch(Exception e)
		{
			try
			{
				ret = object.getBoolean(name.toLowerCase());
			}
			catch(Exception e1)
			{
				
			}
		}
		return ret;
	}
	
	public static void addXmlElement(Document document, Element parent, String key, String value) {
		addXmlElement(document, parent, key, value, false);
	}

	/**
	 * Nothing is appended when the key is null or empty or the value is null; cdata picks a CDATA
	 * section over an escaped text node.
	 */
	public static void addXmlElement(Document document, Element parent, String key, String value, boolean cdata) {
		if(key != null && key.length() != 0 && value != null) {
			Element element = document.createElement(key);
			if(cdata) {
				element.appendChild(document.createCDATASection(value));
			} else {
				element.appendChild(document.createTextNode(value));
			}
			parent.appendChild(element);
		}
	}
	
	public static void addXmlElement(Document document, Element parent, String key, int value) {
		if(key != null && key.length() != 0) {
			Element msgIdElement = document.createElement(key);
			msgIdElement.appendChild(document.createTextNode(Integer.toString(value)));
			parent.appendChild(msgIdElement);
		}
	}
	
	public static void addXmlElement(Document document, Element parent, String key, long value) {
		if(key != null && key.length() != 0) {
			Element msgIdElement = document.createElement(key);
			msgIdElement.appendChild(document.createTextNode(Long.toString(value)));
			parent.appendChild(msgIdElement);
		}
	}
	
	/**
	 * Copies every key of the Bundle onto the element as an attribute, reading each value with
	 * getString.
	 */
	public static void addXmlAttribute(Document document, Element element, Bundle data) {
		Set<String> ks = data.keySet();
		Iterator<String> iterator = ks.iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			String value = data.getString(key);
			element.setAttribute(key, value);
		}
	}
	
	
	/**
	 * Downloads and decodes the whole image, then returns a rectangle from (0,0) to (width,height)
	 * when both sizes are non-zero. Any exception, including an image that cannot be decoded,
	 * gives null.
	 */
	public static Rect checkImage(String imageUrl) {
		Rect rect = null;
		try {
			URL url = new URL(imageUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
	
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			if(bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
				rect = new Rect();
				rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
			
		} catch (Exception e) {
			rect = null;
		}
		return rect;
	}
	
	/**
	 * Writes content to a fixed path, replacing any earlier content because FileOutputStream
	 * truncates. Returns true only if the write and both closes succeed.
	 */
	public static boolean saveToFile(String content) {
		boolean ret = false;
		try {
			File myFile = new File("/sdcard/mysdfile.xml");
			myFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(myFile);
			OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);
			myOutWriter.append(content);
			
			myOutWriter.close();
			
			fOut.close();
			ret = true;
		}  catch (Exception e) {  
		    e.printStackTrace();
		} 

		return ret;
	}
}
