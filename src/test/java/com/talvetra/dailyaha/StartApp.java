/*
 * Runner keeps exactly one of the two test methods, chosen by whether Robolectric's native runtime
 * library for this operating system and processor is on the classpath. Both call run, whose flag
 * only decides whether screens are drawn. run starts StubServer, launches the package's launch
 * intent through AppRun, and waits for the first-use pager or for the start-up activity to finish.
 * It records each page, taps next, starts the activity the start-up asked for as MainActivity and
 * waits for its list. The server is stopped in finally, so a failed wait still releases it.
 */
package com.talvetra.dailyaha;


import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.talvetra.dailyaha.views.MyScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start command (README, "Start"): the host's part only. It starts the stand-in server, runs the
 * launcher activity the manifest names, pages through the first-use pages and taps "Get started"
 * as a user would, waits for the home page to fill, and writes a PNG of each screen it reaches
 * into target/screens/. Where Robolectric's native graphics do not exist for this machine, it says
 * so and runs the same screens without pictures.
 */
@RunWith(StartApp.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	/**
	 * Relative, so it lands under the working directory of the test run.
	 */
	private static final File SCREENS = new File("target/screens");

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception
	{
		// the native runtime finds the java.nio buffer classes at its first such call; from one of
		// the app's background threads it cannot, and the process aborts
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		run(true);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void startWithoutPictures() throws Exception
	{
		System.out.println("StartApp: Robolectric's native graphics do not exist for " + System.getProperty("os.name") + " "
				+ System.getProperty("os.arch") + "; the screens are run without pictures.");
		run(false);
	}

	private void run(boolean draw) throws Exception
	{
		StubServer server = StubServer.start();
		try {
			SCREENS.mkdirs();
			Application app = RuntimeEnvironment.getApplication();
			StartupActivity startup = AppRun.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			ViewPager pager = (ViewPager) startup.findViewById(R.id.oobe_pager);
			// The start-up activity can finish without filling the pager; then the page loop and
			// the next button are skipped.
			AppRun.settle(() -> pager.getAdapter() != null || startup.isFinishing(), 60000);
			if (pager.getAdapter() != null) {
				for (int page = 0; page < pager.getAdapter().getCount(); page++) {
					pager.setCurrentItem(page);
					// A condition that never holds simply lets 500 pass while the page settles.
					AppRun.settle(() -> false, 500);
					screen(draw, startup, "1-first-use-page-" + (page + 1));
				}
				// Searched after the loop, when the last page is current and therefore attached to
				// the pager.
				pager.findViewById(R.id.oobe_next_btn).performClick();
			}
			Intent[] next = new Intent[1];
			// The start-up's startActivity is only recorded, so run picks up that intent and
			// starts it itself.
			if (!AppRun.settle(() -> (next[0] = AppRun.nextStarted()) != null, 120000))
				throw new AssertionError("the start-up screen opened nothing");
			MainActivity main = AppRun.start(next[0]);
			ViewGroup list = ((MyScrollView) main.findViewById(R.id.myScrollView1)).getContentLayout();
			// Full means the content layout has children and the progress frame is gone.
			if (!AppRun.settle(() -> list.getChildCount() > 0 && main.findViewById(R.id.main_progress_frame).getVisibility() == View.GONE, 60000))
				throw new AssertionError("the home page did not fill");
			// A further 10000, so content that arrives late is in the picture.
			AppRun.settle(() -> false, 10000);
			screen(draw, main, "2-home");
		} finally {
			server.stop();
		}
	}

	private static void screen(boolean draw, Activity activity, String name) throws Exception
	{
		System.out.println("StartApp: " + name + " (" + activity.getClass().getSimpleName() + ")");
		// The name is printed in both modes; only the native mode writes a file.
		if (!draw) return;
		View decor = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view: w360dp-h640dp at xhdpi (2 pixels per dp) gives 720
		// by 1280.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Runs start() where Robolectric ships its native graphics for this machine, else startWithoutPictures(). */
	public static class Runner extends RobolectricTestRunner
	{
		public Runner(Class<?> testClass) throws InitializationError
		{
			super(testClass);
		}

		@Override
		protected List<FrameworkMethod> getChildren()
		{
			String os = System.getProperty("os.name").toLowerCase(), arch = System.getProperty("os.arch");
			// For example Linux on amd64 gives
			// native/linux/x86_64/librobolectric-nativeruntime.so, and macOS on arm64 gives
			// native/mac/aarch64/librobolectric-nativeruntime.dylib.
			String lib = "native/" + (os.startsWith("mac") ? "mac" : os.startsWith("windows") ? "windows" : os) + "/"
					+ (arch.equals("amd64") ? "x86_64" : arch.equals("arm64") ? "aarch64" : arch) + "/"
					+ System.mapLibraryName("robolectric-nativeruntime");
			String method = getClass().getClassLoader().getResource(lib) != null ? "start" : "startWithoutPictures";
			// The other method is left out of the run altogether rather than reported as skipped.
			return super.getChildren().stream().filter(m -> m.getName().equals(method)).collect(Collectors.toList());
		}
	}
}
