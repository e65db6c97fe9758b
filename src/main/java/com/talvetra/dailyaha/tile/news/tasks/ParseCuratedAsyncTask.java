/*
 * Loads the curated resource-center XML for the current locale id and parses it into a TagNode
 * tree on a background thread. doInBackground prefers the copy in the app's files directory, falls
 * back to the bundled asset (saved locally with an 00000000 date suffix), and finally to a
 * download whose address comes from getResInfo. The local file name carries its date after the
 * last dot, and getFileName, getFileDate, checkCurrentDate and loadFromNetwork all rely on that.
 * Unless the text was just downloaded, a separate thread fetches the online copy after parsing and
 * overwrites the local file for later runs. onPostExecute hands the result either to the Handler
 * or to the tile manager.
 */
package com.talvetra.dailyaha.tile.news.tasks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.LangHelper;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.ParseUtils;
import com.talvetra.utils.parser.ParseHandler;
import com.talvetra.utils.parser.ParseHandlerFactory;
import com.talvetra.utils.parser.model.TagNode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParseCuratedAsyncTask extends AsyncTask<Void, TagNode, TagNode>
{
	/**
	 * All three timeouts are in milliseconds and are applied only to the HTTP client built in
	 * getResInfo.
	 */
	private static final int CONN_TIMEOUT	=	30000;		/** timeout value of socket connection */
	private static final int SO_TIMEOUT		=	30000;		/** timeout value of socket read */
	private static final long CONN_MGR_TIMEOUT		=	10000;	/** timeout value of connection manager */
	
	private Context mContext = null;
	private Handler mHandler = null;
	/**
	 * When true, onPostExecute replies through mHandler; otherwise it sends the tile manager a
	 * region-changed message.
	 */
	private boolean mRefresh = false;
	
	public ParseCuratedAsyncTask(Context context, Handler handler, boolean refresh)
	{
		mContext = context;
		mHandler = handler;
		mRefresh = refresh;
	}
	
	/**
	 * Matches files by prefix ResourceCenter_<region>.xml, so a dated name such as
	 * ResourceCenter_<region>.xml.<yyyyMMdd> is matched whatever its suffix.
	 */
	private class MyFileFilter implements FileFilter
	{
		private int mLcid = 0;
		
		public MyFileFilter(int lcid)
		{
			mLcid = lcid;
		}
		
		@Override
		public boolean accept(File pathname)
		{
			String fileName = String.format("ResourceCenter_%s.xml", LangHelper.getRegionMapping(mContext, mLcid));
			return pathname.getName().startsWith(fileName);
		}
	}
	
	/**
	 * Filled by getResInfo from the url and fileUpdated elements; a field stays null when its
	 * element is absent.
	 */
	private class RefInfo
	{
		public String sUrl;				// URL of the reference file
		public String sFileUpdated;		// The update date of the reference file, format: YYYY-MM-DD
	}
	
	/**
	 * Get the reference information from the remote service provider
	 */
	private RefInfo getResInfo(int lcid)
	{
		// Returns a RefInfo with null fields when the status is not 200 or the elements are
		// missing, and returns null itself when any exception occurs.
		RefInfo resInfo = new RefInfo();
		HttpPost httpRequest = new HttpPost("http://cloud.vendor.example/remoting/findResCenterChannel.cmd");
		List<NameValuePair> params = new ArrayList <NameValuePair>();
        params.add(new BasicNameValuePair("internalCode", "INTERNAL_CODE_PLACEHOLDER"));
        // The locale id is sent as a decimal string in the form-encoded body.
        params.add(new BasicNameValuePair("localeId", Integer.toString(lcid)));
      
        try
		{
			HttpParams httpParameters = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParameters, CONN_MGR_TIMEOUT); 
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT); 
			HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT); 
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			httpRequest.setEntity(httpEntity); 
	        HttpClient httpClient = new DefaultHttpClient(httpParameters);
	        HttpResponse httpResponse = httpClient.execute(httpRequest);
     
	        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
	        {
	            String result = EntityUtils.toString(httpResponse.getEntity());
	            
				InputStream is = new ByteArrayInputStream(result.getBytes("UTF-8"));
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(is, "UTF-8");
				StringBuilder sb = null;
				
				// Each START_TAG starts a fresh buffer, and each END_TAG named url or fileUpdated
				// copies whatever text was gathered since the last start tag.
				for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT;) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						sb = new StringBuilder();
						String tag = xpp.getName();
						break;
					case XmlPullParser.END_TAG:
						tag = xpp.getName();
						if( tag != null)
						{
							if( tag.equals("url") )
							{
								resInfo.sUrl = sb.toString();
							}
							else if( tag.equals("fileUpdated") )
							{
								resInfo.sFileUpdated = sb.toString();
			                }
						}
						break;
					case XmlPullParser.TEXT:
						sb.append(xpp.getText());
						break;
					default:
						break;
					}
					eventType = xpp.next();
				}
	        }
		} catch(Exception e)
		{
			resInfo = null;
		}
        return resInfo;
	}
	
	@Override
	protected void onPreExecute()
	{
	}
	
	/**
	 * Load file from assets
	 */
	private StringBuilder loadFromAssets(int lcid)
	{
		// Reads the whole asset RC/ResourceCenter_<region>.xml into memory as UTF-8; a missing
		// asset or a read error yields null rather than an empty builder.
		AssetManager assetManager = mContext.getAssets(); 
		StringBuilder content = new StringBuilder();
		String region = LangHelper.getRegionMapping(mContext, lcid);
		
		String fileName = String.format("RC/ResourceCenter_%s.xml", region);

		try
		{
			InputStream inputStream = assetManager.open(fileName);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len = 0;
			// read returns -1 at end of stream, and the > 0 test also stops the loop on a
			// zero-length read.
			while( (len = inputStream.read(buffer)) > 0 )
			{
				byteArrayOutputStream.write(buffer, 0, len);
			}
			
			content.append(new String(byteArrayOutputStream.toByteArray(), "UTF8"));
		}
		catch (Exception e)
		{
			content = null;
		}
		return content;
	}
	
	/**
	 * Get the current file name of the specified lcid in the local
	 */
	private String getFileName(int lcid)
	{
		String fileName = null;
		// If several dated copies match, the first one in listFiles order is used, and
		// File.listFiles does not promise any order.
		File[] files = mContext.getFilesDir().listFiles(new MyFileFilter(lcid));
		if ( files.length != 0 )
		{
			fileName = files[0].getName();
		}
		return fileName;
	}
	
	/**
	 * Extract the file date from the input file name
	 */
	private String getFileDate(String fileName)
	{
		String fileDate = null;
		// For ResourceCenter_<region>.xml.<yyyyMMdd> this returns the eight digits; for a name
		// with no suffix it returns xml, which later fails to parse as a date.
		int spos = fileName.lastIndexOf('.');
		if( spos != -1 )
		{
			fileDate = fileName.substring(spos + 1);
		}
		return fileDate;
	}

	/**
	 * Load file from local
	 */
	private StringBuilder loadFromLocal(int lcid)
	{
    	// With no matching file this returns an empty builder, not null; only an exception gives
    	// null. readLine strips line breaks and the reader uses the platform default charset.
    	StringBuilder content = new StringBuilder();
    	
    	String fileName = getFileName(lcid);
    	try
    	{
    		if ( fileName != null )
    		{
	    		InputStream inputStream = mContext.openFileInput(fileName);
	    		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	    		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	    		String receiveString = "";
	    		while ( (receiveString = bufferedReader.readLine()) != null )
	    		{
	    			content.append(receiveString);
	    		}
	    		inputStream.close();
    		}
    	}
    	catch (Exception e)
    	{
    		content = null;
    	}
    	return content;
	}
	
	/**
	 * Save the downloaded file to the local
	 * Delete the old file first
	 * @param now whether to use the current date.
	 * 			true: use the current date as the file date
	 * 			false: use 00000000 as the date
	 * @return false, always
	 */
    private boolean saveToLocal(int lcid, StringBuilder content, boolean now)
    {
    	boolean ret = false;
    	
    	// Delete the old file
    	File[] files = mContext.getFilesDir().listFiles(new MyFileFilter(lcid));
    	// Every matching file is deleted before the content is checked, so a null or empty content
    	// leaves no local copy at all.
    	for ( File file : files )
    	{
    		file.delete();
    	}

    	// Persist the string to local file
    	if ( (content != null) && (content.length() != 0) )
    	{
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    		String dateStr;
    		if ( now )
		{
    			// Downloaded copies are stamped with today's date in yyyyMMdd form, and the asset
    			// copy gets 00000000 instead, so the suffix read back by getFileDate tells the two
    			// sources apart.
    			dateStr = sdf.format(Calendar.getInstance().getTime());
    		}
    		else
    		{
    			dateStr = "00000000";
    		}
    		// Builds ResourceCenter_<region>.xml.<date>, which MyFileFilter matches by prefix and
    		// getFileDate splits at the last dot.
    		String fileName = String.format("ResourceCenter_%s.xml.%s", LangHelper.getRegionMapping(mContext, lcid), dateStr);
    		try
    		{
	    		FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
	    		// Writes with the platform default charset, and any write failure is swallowed,
	    		// leaving no file after the earlier delete.
	    		OutputStreamWriter osw = new OutputStreamWriter(fos);
				osw.write(content.toString());
				osw.close();
    		} catch (Exception e)
    		{
    		}
    	}
    	return ret;
    }
    
	/**
	 * check the local file exist
	 */
    private boolean checkLocalFileExists(int lcid)
    {
    	// Existence is confirmed by opening the file; any failure to open counts as absent.
    	boolean ret = false;
    	
    	String fileName = getFileName(lcid);
    	if ( fileName != null )
    	{
    		try
    		{
        		FileInputStream reader = mContext.openFileInput(fileName);
        		reader.close();
            	ret = true;
    		}
    		catch (Exception e)
    		{
    		}
    	}
    	return ret;
    }
    
    /**
     * check whether the time of the local file is expire
     * Solution:
     * 1. Get the file date from the file name
     * 2. Get the current date
     * 3. Compare the two dates
     * @return true, expired, false otherwise.
     */
    private boolean checkCurrentDate(int lcid)
    {
    	// Returns true when the date in the file name lies more than seven days before now; with
    	// no file, no suffix or an unparsable suffix it returns false.
    	boolean ret = false;
    	
    	String fileName = getFileName(lcid);
    	if ( fileName != null )
    	{
    		String fileDate = getFileDate(fileName);
    		if ( fileDate != null )
    		{
    			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    			try
    			{
	    			Calendar fdate = Calendar.getInstance();
	    			fdate.setTime(sdf.parse(fileDate));
	    			
	    			Calendar now =  Calendar.getInstance();
	    			// The parsed file date is at midnight, so a file stamped day D counts as
	    			// expired from just after midnight on day D+7; at 10:00 on D+7, now minus
	    			// seven days is D 10:00, which is after D 00:00.
	    			now.add(Calendar.DAY_OF_YEAR, -7);
	    			if ( now.after(fdate) )
	    			{
	    				ret = true;
	    			}
    			}
    			catch (Exception e)
    			{
    			}
    		}
    	}
    	return ret;
    }
    
	/**
	 * Load file from network
	 */
	private StringBuilder loadFromNetwork(int lcid, boolean compare)
	{
		// Returns null when the reference lookup fails or, in compare mode, when either date is
		// missing or the local copy is not older; otherwise it returns the downloaded text.
		StringBuilder content = null;
		RefInfo resInfo = getResInfo(lcid);
		if ( resInfo != null )
		{
			Calendar networkFileDate = null;
			Calendar localFileDate = null;
			if ( compare == true )
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				try
				{
					// Turns YYYY-MM-DD into YYYYMMDD by joining characters 0-4, 5-7 and 8-10; a
					// null or shorter value throws, the exception is swallowed, and
					// networkFileDate stays null.
					String nFileDateStr = resInfo.sFileUpdated.substring(0, 4) + resInfo.sFileUpdated.substring(5, 7) + resInfo.sFileUpdated.substring(8, 10);
					networkFileDate = Calendar.getInstance();
					networkFileDate.setTime(sdf.parse(nFileDateStr));
				}
				catch (Exception e)
				{
				}

				String fileName = getFileName(lcid);
				if ( fileName != null )
				{
					String fileDate = getFileDate(fileName);
					if ( fileDate != null )
					{
						try
						{
			    			localFileDate = Calendar.getInstance();
			    			localFileDate.setTime(sdf.parse(fileDate));
						}
						catch (Exception e)
						{
						}
					}
				}
				
				// A download happens only when both dates parsed and the local date is strictly
				// earlier; equal dates skip it.
				if ( (networkFileDate != null) && (localFileDate != null)
						&& (localFileDate.before(networkFileDate)) )
				{
					content = new StringBuilder();
					content.append(NetHelper.downloadContent(resInfo.sUrl));
				}
			}
			else
			{
				content = new StringBuilder();
				content.append(NetHelper.downloadContent(resInfo.sUrl));
			}
		}
		return content;
	}
	
	/**
	 * Create a thread to download the file and persist it in local
	 */
	private void doLoadFromNetwork(int lcid, boolean compare)
	{
		// The runnable calls the enclosing task's methods on a plain thread that can outlive
		// doInBackground, and its result is never reported back to the caller.
		class LoadFromNetworkTask implements Runnable
		{
			private int mLcid = 0;
			private boolean mCompare = false;
			
			public LoadFromNetworkTask(int lcid, boolean compare)
			{
				mLcid = lcid;
				mCompare = compare;
			}
			
			@Override
			public void run()
			{
				StringBuilder content = loadFromNetwork(mLcid, mCompare);
				// A null or empty download leaves the existing local file alone, because
				// saveToLocal, which deletes first, is never reached.
				if ( (content != null) && (content.length() != 0) )
				{
			    	saveToLocal(mLcid, content, true);
				}
			}
		}
		
		Thread t = new Thread(new LoadFromNetworkTask(lcid, compare));
		t.start();
	}
	
	@Override
	protected TagNode doInBackground(Void... params) {
		// The locale id is read once, so every step below works on the same region even if the
		// current id changes meanwhile.
		int lcid = FeedManager.getInstance().getCurrentLcid();
		StringBuilder content = null;
		TagNode tagNode = null;
		boolean doCheckVersion = true;
		
		/*
		 * 1. parse the local file
		 * 2. if local file doesn't exist, loading from assets
		 * 3. if neither local file nor assets file exists, load from network
		 */
		if ( checkLocalFileExists(lcid) )
		{
			content = loadFromLocal(lcid);
		}
		else
		{
			content = loadFromAssets(lcid);
			
			if ( (content == null) || (content.length() == 0) )
			{
				// When the network is the only source, saveToLocal still runs even if the download
				// returned null, which removes matching files and writes nothing. Clearing
				// doCheckVersion keeps a second download from starting right away.
				content = loadFromNetwork(lcid, false);
				saveToLocal(lcid, content, true);
				doCheckVersion = false;
			}
			else
			{
				// The asset copy is stored with the 00000000 stamp so the next run finds a local
				// file.
				saveToLocal(lcid, content, false);
			}
		}
		
		if ( (content != null) && (content.length() != 0) )
		{
			InputSource is = new InputSource(new StringReader(content.toString()));
			ParseHandler handler = ParseHandlerFactory.getCatalogHandler();
	    	ParseUtils.parse(is, handler);
			tagNode = (TagNode) handler.getResult();
			tagNode.putExtra("url", "");

			/*
			 * Unless the content just came from the network, refresh the local file
			 * from online in the background.
			 */
			if ( doCheckVersion )
			{
				// compare is false on both paths, so the background download always runs and
				// replaces the local file whether or not the copy is past seven days.
				if ( checkCurrentDate(lcid) )
				{
					doLoadFromNetwork(lcid, false);
				}
				else
				{
					doLoadFromNetwork(lcid, false);
				}
			}
		}

		// Stays null when no source produced any text, and onPostExecute passes that null on.
		return tagNode;
	}
	
	/**
	 * 更新数据
	 * 	refresh=true 时通过 Handler 发送结果， refresh=false 时通知 tile
	 */
	@Override
	protected void onPostExecute(TagNode result)
	{
		if(mRefresh )
		{
			Message msg = mHandler.obtainMessage(FeedManager.ACTION_LOADING_DONE);
			msg.obj = result;
			// Always 1 here, since this branch runs only when mRefresh is true.
			msg.arg1 = (mRefresh)?1:0;
			mHandler.sendMessage(msg);
		}
		else
		{
			TileUpdateMessage msg = new TileUpdateMessage(TileUpdateMessage.ACION_REGION_CHANGED, result);
			TileManager.getInstance().notifyTile(msg);
			
		}
		// The progress indicator is hidden on both paths, even when result is null.
		TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_HIDE_PROGRESS);
	}
	
	@Override
	protected void onProgressUpdate(TagNode... values)
	{
	}
}
