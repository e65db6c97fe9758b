/*
 * Looks up the device's region from a web service on a background thread and reports a language id
 * and name to the caller's Handler. getRegionData starts the thread, which reads the JSON reply
 * and maps its lcid through LangHelper. It then posts one DETECTION_LANG_DOWN message whose obj
 * holds the id and the text.
 */
package com.talvetra.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class LangAutoDetectionListener {

	public static final int 	DETECTION_LANG_DOWN 	= 1003;
	
	private Context mContext;
	private Handler mHandler;
	
	public LangAutoDetectionListener(Context context, Handler handler)
	{
		mContext 	= context;
		mHandler 	= handler;
	}
	
	public void getRegionData()
	{
		new Thread(){
			public void run()
			{
				URL url = null;
				HttpURLConnection conn = null;
				int lcid = 0;
				String lang = "";
				String content = "";
				StringBuffer sb = new StringBuffer();
				String urlStr = String.format(Locale.US, "http://api.region-lookup.example/get_region");
				
				try {
					url = new URL(urlStr);
					conn = (HttpURLConnection)url.openConnection();
					conn.connect();
					InputStreamReader in = new InputStreamReader((InputStream) conn.getContent());
			        BufferedReader buff = new BufferedReader(in);
			        
			        do {
			            content = buff.readLine();
			            sb.append(content + "\n");
			        } while (content != null);
			        
			        final JSONObject jsonObj = new JSONObject(sb.toString());
			        // A missing lcid yields an empty string, so parseInt throws, and the catch
			        // leaves lcid 0 and lang empty in the reported result.
			        lcid = Integer.parseInt(jsonObj.optString("lcid"));
			        
			        LangHelper.RegionRec rec = LangHelper.getInstance(mContext).getItemById(lcid);
					// An id LangHelper does not recognize falls back to the record for 1033.
					if (rec == null)
					{
						rec = LangHelper.getInstance(mContext).getItemById(1033);
					}
					lcid 		= rec.getOsId();	
					lang 		= rec.getText();
			        
				}catch (Exception e) 
				{
					
				}
				
				// the result is reported even when the lookup failed
				if (mHandler != null)
				{
					// The list always holds two items in this order: the Integer id first, then
					// the language text.
					ArrayList<Object> result = new ArrayList<Object>();
					result.add(lcid);
					result.add(lang);
					Message msg = mHandler.obtainMessage(DETECTION_LANG_DOWN);
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	
}
