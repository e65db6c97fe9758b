package com.talvetra.dailyaha;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.talvetra.dailyaha.tile.NewsTile;
import com.talvetra.dailyaha.views.NpWebView;
import com.talvetra.utils.parser.model.ChannelNode;

import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Test helper: finds what a user would tap or read on the app's screens. */
final class Screens
{
	private Screens() {}

	/** The first view under root (depth first) that the condition accepts, or null. */
	static View find(View root, java.util.function.Predicate<View> cond)
	{
		if (cond.test(root)) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), cond);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The block header of the channel with this title in the news tile, once it is laid out. */
	static View header(MainActivity main, String channel) throws InterruptedException
	{
		View[] header = new View[1];
		AppRun.waitFor(() -> (header[0] = find(main.findViewById(R.id.myScrollView1),
				v -> v.getTag() instanceof ChannelNode && ((ChannelNode) v.getTag()).getTitle().equals(channel))) != null, 20000);
		return header[0];
	}

	/** The first news cell under the block header of that channel. */
	static View cellAfterHeader(MainActivity main, String channel) throws InterruptedException
	{
		View header = header(main, channel);
		ViewGroup block = (ViewGroup) header.getParent();
		return block.getChildAt(block.indexOfChild(header) + 1);
	}

	/** Lets the app's clock run on (delayed tasks such as the click lock's release). */
	static void pass(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static NewsTile newsTile(MainActivity main)
	{
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof NewsTile) return (NewsTile) f;
		return null;
	}

	/** The article WebView that loaded the page with this title, once it has loaded. */
	static NpWebView webViewOf(View pager, String title) throws InterruptedException
	{
		NpWebView[] web = new NpWebView[1];
		AppRun.waitFor(() -> (web[0] = (NpWebView) find(pager, v -> v instanceof NpWebView && html((NpWebView) v).contains(title))) != null, 20000);
		return web[0];
	}

	/** The HTML the article page with this title loaded. */
	static String articleHtml(View pager, String title) throws InterruptedException
	{
		return html(webViewOf(pager, title));
	}

	private static String html(NpWebView web)
	{
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
		return data == null ? "" : data.data;
	}
}
