/*
 * Helpers that search a running app's view tree and move its time on. find is the depth-first
 * search the others build on. header and cellUnder locate a channel's block in the news tile by
 * the ChannelNode set as a header's tag. tapRow and rowOf find a visible ListView row by its text
 * through the list's adapter, and webViewOf matches an article page by the HTML its NpWebView was
 * given. pass moves only the main looper's clock, pause also sleeps the real thread so background
 * threads progress, and the waits poll through AppRun.waitFor with a limit of 20000.
 */
package com.talvetra.dailyaha;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.dailyaha.tile.NewsTile;
import com.talvetra.dailyaha.views.NpWebView;
import com.talvetra.utils.parser.model.ChannelNode;

import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.function.Predicate;

/** Test helper: finds what a user would tap or read on the app's screens. */
public final class Screens
{
	private Screens() {}

	/** The first view under root (depth first) that the condition accepts, or null. */
	public static View find(View root, Predicate<View> cond)
	{
		// Pre-order: a matching view group is returned before any of its children are tested.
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
	public static View header(MainActivity main, String channel) throws InterruptedException
	{
		Predicate<View> isHeader = v -> v.getTag() instanceof ChannelNode && ((ChannelNode) v.getTag()).getTitle().equals(channel);
		// Polls until the header exists, since the tile builds its blocks after loading.
		AppRun.waitFor(() -> find(main.findViewById(R.id.myScrollView1), isHeader) != null, 20000);
		pause(1000); // the user reads the page before tapping
		// Searched again because the lambda cannot hand back what it found, and the tree can
		// change during the pause.
		return find(main.findViewById(R.id.myScrollView1), isHeader);
	}

	/** The news cell at that index under the block header of that channel. */
	public static View cellUnder(MainActivity main, String channel, int index) throws InterruptedException
	{
		View header = header(main, channel);
		ViewGroup block = (ViewGroup) header.getParent();
		// Cells follow their header as siblings in the same parent: with the header at child 2,
		// index 0 gives child 3 and index 1 child 4.
		return block.getChildAt(block.indexOfChild(header) + 1 + index);
	}

	/**
	 * Taps the row of a list under root that shows this text; false when no list shows it (a list
	 * the app hides while it works counts as not showing).
	 */
	public static boolean tapRow(View root, String text)
	{
		// Only a visible list with a row showing this text qualifies; the first such list in
		// depth-first order wins.
		ListView list = (ListView) find(root, l -> l instanceof ListView && l.getVisibility() == View.VISIBLE && rowOf((ListView) l, text) >= 0);
		if (list == null) return false;
		int i = rowOf(list, text);
		// The row is freshly built by the adapter rather than taken from the screen.
		// performItemClick returns false when the list has no item click listener, which
		// previewFeed treats as not yet tapped.
		return list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	private static int rowOf(ListView list, String text)
	{
		// A list with no adapter has no rows and gives -1; contentEquals compares styled text by
		// its characters.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (find(list.getAdapter().getView(i, null, list), t -> t instanceof TextView && text.contentEquals(((TextView) t).getText())) != null)
				return i;
		return -1;
	}

	/** Types into the catalog's search box in the right drawer and presses search. */
	public static void catalogSearch(MainActivity main, String text)
	{
		pass(1000); // the click lock of an earlier tap runs out while the user types
		EditText box = (EditText) main.findViewById(R.id.editText1);
		box.setText(text);
		// Calls the box's editor action listener as the keyboard's search key would.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * Adds a feed by its URL as the user does (typed into the catalog's search box, then its row
	 * tapped), which opens its preview; returns the intent the app then starts, or null.
	 */
	public static Intent previewFeed(MainActivity main, String url, String title) throws InterruptedException
	{
		catalogSearch(main, url);
		View root = main.getWindow().getDecorView();
		// The tap is the poll's condition, so it is retried until the catalog's results show the
		// title.
		AppRun.waitFor(() -> tapRow(root, title), 20000);
		return started(20000);
	}

	/** The next activity the app starts within that time, with the app's clock running. */
	public static Intent started(long millis) throws InterruptedException
	{
		// The lambda stores the intent here; it stays null unless AppRun.nextStarted returns one
		// before the wait ends.
		Intent[] started = new Intent[1];
		AppRun.waitFor(() -> {
			// Each poll advances the looper 50 ms so the app's posted work, including a
			// startActivity, gets to run.
			pass(50);
			return (started[0] = AppRun.nextStarted()) != null;
		}, millis);
		return started[0];
	}

	/** Lets the app's clock run on (delayed tasks such as the click lock's release). */
	public static void pass(long millis)
	{
		// Runs every task that comes due during that span of the looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A user's pause: the app's clock and its background threads both run on for that time. */
	public static void pause(long millis) throws InterruptedException
	{
		// In 50 ms steps, so a value that is not a multiple of 50 rounds up: 120 gives three
		// steps, 150 ms in all.
		for (long t = 0; t < millis; t += 50) {
			pass(50);
			Thread.sleep(50);
		}
	}

	public static NewsTile newsTile(MainActivity main)
	{
		// Null entries the fragment list may hold fail the instanceof test; the result is null
		// when no NewsTile is attached.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof NewsTile) return (NewsTile) f;
		return null;
	}

	/** The article WebView that loaded the page with this title, once it has loaded. */
	public static NpWebView webViewOf(View pager, String title) throws InterruptedException
	{
		NpWebView[] web = new NpWebView[1];
		AppRun.waitFor(() -> (web[0] = (NpWebView) find(pager, v -> v instanceof NpWebView && html((NpWebView) v).contains(title))) != null, 20000);
		pause(1000); // the user reads it
		return web[0];
	}

	/** The HTML the article page with this title loaded. */
	public static String articleHtml(View pager, String title) throws InterruptedException
	{
		return html(webViewOf(pager, title));
	}

	private static String html(NpWebView web)
	{
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
		// Only loadDataWithBaseURL calls are recorded here, so a page loaded by URL, or none at
		// all, reads as empty.
		return data == null ? "" : data.data;
	}
}
