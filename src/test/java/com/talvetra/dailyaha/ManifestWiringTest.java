/*
 * Resolves the news provider's authority and the aha.article and aha.youtube view intents through
 * the package manager. It then compares the fully qualified class names the manifest joins to
 * them.
 */
package com.talvetra.dailyaha;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestWiringTest
{
	@Test
	public void manifestJoinsAuthorityAndSchemesToTheirClasses()
	{
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// A null from either resolve call fails with a NullPointerException instead of an
		// assertion message.
		assertEquals("com.talvetra.dailyaha.news.provider.NewsContentProvider",
				pm.resolveContentProvider("com.talvetra.dailyaha.news.provider", 0).name);
		assertEquals("com.talvetra.dailyaha.ArticleActivity", pm.resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("aha.article://3")), 0).activityInfo.name);
		assertEquals("com.talvetra.dailyaha.youtube.YoutubePlayActivity", pm.resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("aha.youtube://abc")), 0).activityInfo.name);
	}
}
