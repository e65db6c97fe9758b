/*
 * Static helpers that save byte arrays to files, read files back as UTF-8 text, copy files,
 * prepare the image folder, add up directory sizes and turn byte counts into readable size
 * strings. The Context overloads put their path under the app's private files directory and then
 * do the same work as the plain-path versions. Failures are printed and reported by a false or
 * null return, or, for copyFile and createImgFolder, only printed.
 */
package com.talvetra.utils;

import android.content.Context;

import com.talvetra.dailyaha.tile.news.manager.FeedManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.NumberFormat;

public class FileUtils
{
	/**
	 * These select the unit for sizeFormat; AUTO picks KB, MB or GB from the size itself.
	 */
	public final static int ID_FILESIZE_TYPE_AUTO	 = 3101;
	public final static int ID_FILESIZE_TYPE_KB      = 3102;
	public final static int ID_FILESIZE_TYPE_MB      = 3103;
	public final static int ID_FILESIZE_TYPE_GB      = 3104;

	//save data to file
	public static boolean saveFile(Context context, String strPath, String strFileName, byte[] byteData)
	{
		// This stays false unless every step up to closing the file finishes without an
		// IOException. An existing file is truncated and overwritten.
		boolean ret = false;

		try {
			File dir = new File(context.getFilesDir() + File.separator + strPath + File.separator);
			if(!dir.exists()) {
				dir.mkdirs();
			}

			File file = new File(dir.getPath(), strFileName);

			// 파일로 출력하기
			FileOutputStream fos = new FileOutputStream(file);
			FileChannel fileChannel = fos.getChannel();

			ByteBuffer byteBuff = ByteBuffer.wrap(byteData);

			// A channel write may take only part of the buffer, so writing repeats until nothing
			// remains.
			while(byteBuff.hasRemaining()) {
				fileChannel.write(byteBuff);
			}

			fileChannel.close();
			fos.close();

			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Same as the Context overload, but strPath is used as given instead of under the app files
	 * directory.
	 */
	public static boolean saveFile(String strPath, String strFileName, byte[] byteData)
	{
		boolean ret = false;

		try {
			File dir = new File(strPath + File.separator);
			if(!dir.exists()) {
				dir.mkdirs();
			}

			File file = new File(dir.getPath(), strFileName);

			// 파일로 출력하기
			FileOutputStream fos = new FileOutputStream(file);
			FileChannel fileChannel = fos.getChannel();

			ByteBuffer byteBuff = ByteBuffer.wrap(byteData);

			while(byteBuff.hasRemaining()) {
				fileChannel.write(byteBuff);
			}

			fileChannel.close();
			fos.close();

			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns null when the file is missing or a read fails, and an empty string for an empty
	 * file.
	 */
	public static String loadFile(String strFullFileName)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			File file = new File(strFullFileName);

			FileInputStream fis = new FileInputStream(file);
			FileChannel fileChannel = fis.getChannel();

			Charset charset = Charset.forName("UTF-8");
			CharsetDecoder decoder = charset.newDecoder();

			ByteBuffer buff = ByteBuffer.allocateDirect(1024);
			CharBuffer charBuff = CharBuffer.allocate(1024);

			while(fileChannel.read(buff) != -1)
			{
				buff.flip();
				decoder.decode(buff, charBuff, false);
				charBuff.flip();

				sb.append(charBuff.toString());

				// compact keeps bytes the decoder could not use yet, such as a multi-byte
				// character cut at the 1024-byte boundary, so they are decoded with the next read.
				buff.compact();
				charBuff.clear();
			}

			if(fis != null)
				fis.close();

			fileChannel.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return sb.toString();
	}

	public static String loadFile(Context context, String strPath, String strFileName)
	{
		// The directory is created if it is missing, so on a first call the read that follows
		// returns null.
		File dir = new File(context.getFilesDir() + File.separator + strPath + File.separator);

		if(!dir.exists()) {
			dir.mkdirs();
		}

		return loadFile(dir + File.separator + strFileName);
	}

	public static void copyFile(File sourceFile, String destinationFilepath)
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel sourceFileChannel = null;
		FileChannel destinationFileChannel = null;
		long size = 0 ;

		try {
			fis = new FileInputStream(sourceFile);
			fos = new FileOutputStream(destinationFilepath);
			sourceFileChannel = fis.getChannel();
			destinationFileChannel = fos.getChannel();
			size = sourceFileChannel.size() ;
			// The whole source goes over in one transferTo call. The destination is created or
			// truncated first, and errors are only printed.
			sourceFileChannel.transferTo(0, size, destinationFileChannel);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				if(fis != null) fis.close();
				if(fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void createImgFolder(Context context)
	{
		File dir = new File(FeedManager.getSavedImgPath(context));
		if(!dir.exists()) {
			dir.mkdirs();
		}

		// An empty .nomedia file tells the Android media scanner to skip this folder, so saved
		// images stay out of the gallery.
		File file = new File(FeedManager.getSavedImgPath(context) + File.separator + ".nomedia");
		if(!file.exists())
		{
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String sizeFormat(long Bvalue)
	{
		return sizeFormat(Bvalue, ID_FILESIZE_TYPE_AUTO);
	}

	public static String sizeFormat(long Bvalue, int Type)
	{
		if (Type == ID_FILESIZE_TYPE_AUTO)
		{
			// The largest unit with at least one whole unit wins; anything under 1 MB, even under
			// 1 KB, is shown in KB, so 512 bytes becomes 0.500.
			if (Bvalue / (1024 * 1024 * 1024) > 0)
				Type = ID_FILESIZE_TYPE_GB;
			else if (Bvalue / (1024 * 1024) > 0)
				Type = ID_FILESIZE_TYPE_MB;
			else
				Type = ID_FILESIZE_TYPE_KB;
		}

		// Type에 따라서 크기값 만들기
		long lSize1 = 0;
		long lSize2 = 0;
		if (Type == ID_FILESIZE_TYPE_KB)
		{
			lSize1 = Bvalue / 1024;
			lSize2 = Bvalue % 1024;
			// The remainder is scaled to thousandths; for 1536 bytes this gives 1 and 512, and 512
			// becomes 500.
			lSize2 = 1000 * lSize2 / 1024;
		}
		else if (Type == ID_FILESIZE_TYPE_MB)
		{
			lSize1 = Bvalue / (1024 * 1024);
			lSize2 = Bvalue % (1024 * 1024);
			lSize2 = 1000000 * lSize2 / (1024 * 1024);
		}
		else if (Type == ID_FILESIZE_TYPE_GB)
		{
			lSize1 = Bvalue / (1024 * 1024 * 1024);
			lSize2 = Bvalue % (1024 * 1024 * 1024);
			lSize2 = 1000000000 * lSize2 / (1024 * 1024 * 1024);
		}

		// Padding to the full width of the scale keeps leading zeros before the cut to three
		// digits. For example, an MB remainder of 50000 becomes "050000", then "050", so the
		// result is 1.050.
		String sSize = String.format(Type == ID_FILESIZE_TYPE_GB ? "%09d" : (Type == ID_FILESIZE_TYPE_MB ? "%06d" : "%03d"), lSize2);
		sSize = sSize.substring(0, sSize.length() > 3 ? 3 : sSize.length());
		sSize = String.format("0000%s", sSize);
		sSize = sSize.substring(sSize.length() - 3, sSize.length());
		String ret = String.format("%d.%s", lSize1, sSize.substring(0, 3));

		// The default-locale NumberFormat adds grouping and shows up to three fraction digits
		// without trailing zeros, so "1.500" becomes 1.5 in an English locale.
		ret=NumberFormat.getInstance().format(new BigDecimal(ret));

		// 표시
		if (Type == ID_FILESIZE_TYPE_KB)
			ret = ret + " KB";
		else if (Type == ID_FILESIZE_TYPE_MB)
			ret = ret + " MB";
		else if (Type == ID_FILESIZE_TYPE_GB)
			ret = ret + " GB";

		return ret;
	}

	/**
	 * Adds file lengths recursively through subdirectories; a path that does not exist gives 0.
	 */
	public static long dirSize(File aDirectory)
	{
		long l = 0;

		if(aDirectory.exists())
		{
			File[] fileList = aDirectory.listFiles();
			for(int i = 0; i < fileList.length; i++)
			{
				if(fileList[i].isDirectory())
				{
					l += dirSize(fileList[i]);
				}
				else
				{
					l += fileList[i].length();
				}
			}
		}

		return l;
	}
}
