/*
 * Drives the app under Robolectric for the tests. waitFor and settle poll a condition while the
 * main looper runs, nextStarted and start follow and build the activities the app starts, and
 * launchToMain chains them from StartupActivity to MainActivity. launchToMain first resets the
 * TileManager and ButtonLock singletons so that every launch begins alike.
 */
package com.talvetra.dailyaha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.utils.ButtonLock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: runs the app as its launcher starts it, with the background threads and the main
 * looper both moving, and follows the activities it opens.
 */
public final class AppRun
{
	private AppRun() {}

	/** Idles the main looper until the condition holds (true) or the time runs out (false). */
	public static boolean waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Plain idle runs only the tasks already due and leaves the looper's clock where it
			// is. The condition is checked after each idle, so it is checked at least once even
			// with a time of zero.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(50);
		}
	}

	/** Runs the main looper's clock along with the background threads until the condition holds. */
	public static boolean settle(java.util.function.BooleanSupplier done, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			// idleFor moves the looper's clock 50 ms and runs whatever comes due, so delayed posts
			// fire here, unlike in waitFor. The condition is checked before any idling, so a
			// condition already true returns at once.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(20);
		}
		return true;
	}

	/** The next activity the app started, or null. */
	public static Intent nextStarted()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity an intent names (explicit, or resolved through the manifest). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception
	{
		// An explicit component gives the class name directly; otherwise the manifest is asked
		// which activity handles the intent.
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		// setup runs the activity through create, start and resume, with the intent as the one it
		// was started with.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
	}

	/**
	 * Launches StartupActivity, waits for the start-up message, pages through the first-use
	 * pages to "Get started" when they show, and returns the MainActivity it opens.
	 */
	public static MainActivity launchToMain() throws Exception
	{
		// As in a new process: start-up not done, no tile of an earlier run listening, buttons free.
		TileManager.getInstance().setStartup(false);
		TileManager.getInstance().deleteObservers();
		ButtonLock.getInstance().releaseBtnClicked(true);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// waitFor, not settle, so the looper's clock does not move while the start-up message is
		// awaited.
		if (!waitFor(() -> TileManager.getInstance().isStartup(), 60000))
			throw new AssertionError("start-up message never came");
		ViewPager pager = (ViewPager) startup.findViewById(R.id.oobe_pager);
		// No adapter means no first-use pages are shown, and the start-up message has already
		// started MainActivity by itself.
		if (pager.getAdapter() != null) {
			// This jumps straight to the last page, where the Get started button is.
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
			View started = pager.findViewById(R.id.oobe_next_btn);
			started.performClick();
		}
		Intent main = nextStarted();
		if (main == null) throw new AssertionError("MainActivity was not started");
		MainActivity activity = start(main);
		// Half a second of idling lets the first work that MainActivity posts run before the
		// caller looks at it.
		waitFor(() -> false, 500);
		return activity;
	}
}
