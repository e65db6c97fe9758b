/*
 * Holds one permission-name constant for reading the news provider.
 */
package com.talvetra.dailyaha;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String READ = ".news.provider.NewsContentProvider.PERMISSION.READ";
	}
}
