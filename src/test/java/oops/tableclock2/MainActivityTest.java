/*
 * Robolectric tests that run MainActivity through its lifecycle and check its window settings,
 * control visibility, button icons and the frames its drawing thread posts to the ScreenSurface
 * shadow. Tests fix the local time by swapping the JVM default time zone for one with a computed
 * offset, and close restores that zone and tears the activity down. A test must call start before
 * any helper, since the helpers read the activity and restart reuses the controller. Frames come
 * from ScreenSurface.nextFrame, which waits for a frame begun after the call, so a frame read
 * after a click or a time change already reflects it.
 */
package oops.tableclock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenSurface.class)
public class MainActivityTest {
	/**
	 * Views that a touch shows together and a timeout hides together; assertVisibility checks
	 * every one of them.
	 */
	private static final int[] CONTROLS = {R.id.rotate, R.id.twofour, R.id.sec, R.id.monthdate,
			R.id.datemonth, R.id.color, R.id.color2, R.id.beep, R.id.reverse, R.id.seekBar1,
			R.id.adView};
	/**
	 * Milliseconds in a day, 86,400,000, which still fits an int.
	 */
	private static final int DAY = 24 * 3600 * 1000;

	/**
	 * Captured per test instance before any setLocalTime call, so close can put back the zone the
	 * JVM started with.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Set by start and replaced by restart; stays null when a test never starts the activity.
	 */
	private ActivityController<MainActivity> app;

	@After
	public void close() {
		// Skips teardown when the activity is already destroyed, so a controller is never
		// destroyed twice.
		if (app != null && !app.get().isDestroyed()) {
			app.pause().stop().destroy();
		}
		// setLocalTime changes the JVM-wide default zone, so this restore keeps a shifted clock
		// from leaking into later tests.
		TimeZone.setDefault(zone);
	}

	private MainActivity start() {
		// Takes the activity all the way to visible so the surface exists and the drawing thread
		// runs before any frame is awaited.
		app = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		return app.get();
	}

	private MainActivity restart() {
		// The new activity shares no fields with the old one, so anything asserted afterwards must
		// have been saved and read back.
		app.pause().stop().destroy();
		return start();
	}

	/** Makes local time hour:minute:second now, through the default time zone's offset. */
	private static void setLocalTime(int hour, int minute, int second) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Milliseconds since UTC midnight right now.
		long now = utc.getTimeInMillis() % DAY;
		// For 9:05:10 this is ((9*60+5)*60+10)*1000 = 32,710,000.
		long wanted = ((hour * 60L + minute) * 60 + second) * 1000;
		// Wraps the difference into [-12h, +12h). With now at 23:00 UTC (82,800,000) and wanted
		// 01:00 (3,600,000): -79,200,000 + 43,200,000 = -36,000,000, floorMod gives 50,400,000,
		// and minus 43,200,000 leaves +7,200,000, two hours ahead.
		long offset = Math.floorMod(wanted - now + DAY / 2, (long) DAY) - DAY / 2;
		// A fixed offset with no daylight rule, so every later Calendar.getInstance sees the
		// wanted time. Real seconds keep passing after this call, which is why callers match the
		// seconds with a pattern.
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
	}

	private static void touch(MainActivity activity) {
		// A down event at (250, 100) with zero down time, event time and meta state.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 100, 0));
	}

	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static int icon(MainActivity activity, int id) {
		// The shadow records which resource the drawable was loaded from, so icons can be compared
		// against R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void assertVisibility(MainActivity activity, int visibility) {
		for (int id : CONTROLS) {
			assertEquals(visibility, activity.findViewById(id).getVisibility());
		}
	}

	private static ScreenSurface.Frame frame(MainActivity activity) throws InterruptedException {
		// The shadow bound to this activity's game view; nextFrame throws AssertionError if no new
		// frame arrives within five seconds.
		return ((ScreenSurface) Shadow.extract(activity.mGameView)).nextFrame();
	}

	private static List<String> texts(MainActivity activity) throws InterruptedException {
		List<String> texts = new ArrayList<String>();
		// Texts keep their draw order, and assertTime takes the first one as the time.
		for (ScreenSurface.Text text : frame(activity).texts) {
			texts.add(text.text);
		}
		return texts;
	}

	private static void assertTime(String pattern, MainActivity activity) throws InterruptedException {
		String time = texts(activity).get(0);
		// matches needs the whole string to fit, so "03:05" fails when seconds are still drawn;
		// the failure message is the text actually drawn.
		assertTrue(time, time.matches(pattern));
	}

	@Test
	public void startsFullScreenWithControlsHiddenAndDefaultSettings() {
		MainActivity activity = start();
		Window window = activity.getWindow();
		// Masking both flags and then comparing ignores any other window flags.
		int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(flags, window.getAttributes().flags & flags);
		assertVisibility(activity, View.INVISIBLE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// The default brightness, which goes with the slider's starting progress of 40 checked in
		// the brightness test.
		assertEquals(0.5f, window.getAttributes().screenBrightness, 0.001f);
		assertEquals(R.drawable.twofouroff, icon(activity, R.id.twofour));
		assertEquals(R.drawable.secon, icon(activity, R.id.sec));
		assertEquals(R.drawable.mondateoff, icon(activity, R.id.monthdate));
		assertEquals(R.drawable.datemonoff, icon(activity, R.id.datemonth));
		assertEquals(R.drawable.beepon, icon(activity, R.id.beep));
		assertEquals(R.drawable.reverse, icon(activity, R.id.reverse));
	}

	@Test
	public void clockFaceDrawsTimeOverBackgroundAndArt() throws Exception {
		setLocalTime(9, 5, 10);
		MainActivity activity = start();
		ScreenSurface.Frame frame = frame(activity);
		int width = frame.bitmap.getWidth();
		int height = frame.bitmap.getHeight();
		assertTrue(frame.texts.get(0).text.matches("09:05:\\d\\d"));
		assertEquals(0xFFFFFFFF, frame.texts.get(0).color);
		// The background colour, sampled near the top middle of the screen.
		assertEquals(0xFF202020, frame.bitmap.getPixel(width / 2, height / 8));
		// A pixel near the left edge at mid height, where the background colour does not show.
		assertEquals(0xFF3F51B5, frame.bitmap.getPixel(1, height / 2));
		int white = 0;
		// Counting white pixels across the middle row shows that glyphs were rendered into the
		// bitmap and not only recorded as texts.
		for (int x = 0; x < width; x++) {
			if (frame.bitmap.getPixel(x, height / 2) == 0xFFFFFFFF) {
				white++;
			}
		}
		assertTrue(white > 0);
	}

	@Test
	public void touchShowsControlsForSixSeconds() {
		MainActivity activity = start();
		touch(activity);
		assertVisibility(activity, View.VISIBLE);
		// The main looper's clock is fake: 5,900 ms keeps the controls up, and the extra 100 ms
		// reaches 6,000 ms and hides them.
		ShadowLooper.idleMainLooper(5900, TimeUnit.MILLISECONDS);
		assertVisibility(activity, View.VISIBLE);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertVisibility(activity, View.INVISIBLE);
		touch(activity);
		assertVisibility(activity, View.VISIBLE);
	}

	@Test
	public void rotateAlternatesOrientation() {
		MainActivity activity = start();
		click(activity, R.id.rotate);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		click(activity, R.id.rotate);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void hourModeAndSecondsFollowTheirButtons() throws Exception {
		setLocalTime(9, 5, 10);
		MainActivity activity = start();
		// In 12-hour mode the AM/PM marker is drawn as a separate text.
		assertTrue(texts(activity).contains("AM"));
		click(activity, R.id.twofour);
		assertEquals(R.drawable.twofouron, icon(activity, R.id.twofour));
		// In 24-hour mode, with no date shown, the time is the only text.
		assertEquals(1, texts(activity).size());
		assertTime("09:05:\\d\\d", activity);
		// Changing the zone mid-test is picked up by the next frame.
		setLocalTime(15, 5, 10);
		assertTime("15:05:\\d\\d", activity);
		click(activity, R.id.twofour);
		assertEquals(R.drawable.twofouroff, icon(activity, R.id.twofour));
		// Back in 12-hour mode, 15:05 is drawn as 03:05.
		assertTime("03:05:\\d\\d", activity);
		assertTrue(texts(activity).contains("PM"));
		click(activity, R.id.sec);
		assertEquals(R.drawable.secoff, icon(activity, R.id.sec));
		assertTime("03:05", activity);
		click(activity, R.id.sec);
		assertEquals(R.drawable.secon, icon(activity, R.id.sec));
		assertTime("03:05:\\d\\d", activity);
	}

	@Test
	public void dateButtonsCycleThreeStates() throws Exception {
		setLocalTime(10, 20, 30);
		MainActivity activity = start();
		Calendar now = Calendar.getInstance();
		String day = new SimpleDateFormat("EEE", Locale.ENGLISH).format(now.getTime());
		int month = now.get(Calendar.MONTH) + 1;
		int date = now.get(Calendar.DATE);
		// The date texts use no zero padding, a leading space and an English day name.
		// Calendar.getInstance uses the test zone, so the date matches the clock's local date.
		String monthDate = " " + month + "/" + date + " " + day;
		String dateMonth = " " + date + "/" + month + " " + day;
		// Each row holds the button clicked, the expected monthdate and datemonth icons, and the
		// date shown: 0 none, 1 month/date, 2 date/month. Clicking the active button turns the
		// date off, and clicking the other one switches formats. The rows depend on the state left
		// by the row before.
		int[][] steps = {
				{R.id.monthdate, R.drawable.mondateon, R.drawable.datemonoff, 1},
				{R.id.datemonth, R.drawable.mondateoff, R.drawable.datemonon, 2},
				{R.id.monthdate, R.drawable.mondateon, R.drawable.datemonoff, 1},
				{R.id.monthdate, R.drawable.mondateoff, R.drawable.datemonoff, 0},
				{R.id.datemonth, R.drawable.mondateoff, R.drawable.datemonon, 2},
				{R.id.datemonth, R.drawable.mondateoff, R.drawable.datemonoff, 0}};
		for (int[] step : steps) {
			click(activity, step[0]);
			assertEquals(step[1], icon(activity, R.id.monthdate));
			assertEquals(step[2], icon(activity, R.id.datemonth));
			List<String> texts = texts(activity);
			assertEquals(step[3] == 1, texts.contains(monthDate));
			assertEquals(step[3] == 2, texts.contains(dateMonth));
		}
		// After the loop no date shows, so this click turns month/date on again.
		click(activity, R.id.monthdate);
		List<ScreenSurface.Text> drawn = frame(activity).texts;
		ScreenSurface.Text shown = drawn.get(drawn.size() - 1);
		assertEquals(monthDate, shown.text);
		// centre is x plus half the measured width, so the date must sit within 1.5 px of the
		// screen's horizontal middle.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2f, shown.centre, 1.5f);
	}

	@Test
	public void colourDialogsSetTextAndBackground() throws Exception {
		MainActivity activity = start();
		touch(activity);
		click(activity, R.id.color);
		// Opening a colour dialog hides the controls that the earlier touch showed.
		assertVisibility(activity, View.INVISIBLE);
		pickColour("Text Color Picker", 54, 1, 0xFFAC2B16);
		assertEquals(0xFFAC2B16, frame(activity).texts.get(0).color);

		click(activity, R.id.color2);
		pickColour("Background Color Picker", 12, 0, 0xFF350000);
		ScreenSurface.Frame frame = frame(activity);
		assertEquals(0xFF350000, frame.bitmap.getPixel(frame.bitmap.getWidth() / 2, frame.bitmap.getHeight() / 8));
		assertEquals(0xFFAC2B16, frame.texts.get(0).color);
	}

	private static void pickColour(String title, int cells, int position, int colour) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		// The grid has no child views until the main looper runs its layout pass, and getChildAt
		// would return null before that.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = dialog.findViewById(R.id.gridViewColors);
		assertEquals(cells, grid.getAdapter().getCount());
		View cell = grid.getChildAt(position);
		assertEquals(colour, ((ColorDrawable) cell.getBackground()).getColor());
		// Picking a cell must also dismiss the dialog, which the next assertion checks.
		grid.performItemClick(cell, position, 0);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void beepPlaysOnceOnTheHourWhileOn() throws Exception {
		setLocalTime(10, 30, 0);
		MainActivity activity = start();
		// The private field is read by reflection; the SoundPool shadow records playbacks per
		// resource id.
		SoundPool pool = ReflectionHelpers.getField(activity, "pool");
		setLocalTime(10, 59, 59);
		// A real sleep, because the clock follows the system time: 2.5 s carries local time from
		// 10:59:59 past 11:00:00 while the drawing thread runs.
		Thread.sleep(2500);
		// Runs anything the drawing thread posted to the main thread before playbacks are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.beep).size());

		click(activity, R.id.beep);
		assertEquals(R.drawable.beepoff, icon(activity, R.id.beep));
		setLocalTime(11, 59, 59);
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		// Still one playback after passing 12:00 with the beep off.
		assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.beep).size());
	}

	@Test
	public void upsideDownTurnsAllClockText() throws Exception {
		MainActivity activity = start();
		// Turning on a date gives three texts, so every text can be checked for turning.
		click(activity, R.id.monthdate);
		for (ScreenSurface.Text text : frame(activity).texts) {
			assertFalse(text.turned);
		}
		click(activity, R.id.reverse);
		assertEquals(R.drawable.reverseon, icon(activity, R.id.reverse));
		List<ScreenSurface.Text> texts = frame(activity).texts;
		assertEquals(3, texts.size());
		for (ScreenSurface.Text text : texts) {
			// turned is true when the canvas matrix was not the identity at drawText.
			assertTrue(text.turned);
		}
		click(activity, R.id.reverse);
		assertEquals(R.drawable.reverse, icon(activity, R.id.reverse));
	}

	@Test
	public void brightnessSliderSetsWindowAndComesBackAfterRestart() {
		MainActivity activity = start();
		SeekBar slider = activity.findViewById(R.id.seekBar1);
		assertEquals(40, slider.getProgress());
		slider.setProgress(50);
		// setProgress does not call onStopTrackingTouch, so the test calls it directly, as a
		// finished drag would; progress 50 gives brightness 0.6.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		activity = restart();
		assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekBar1)).getProgress());
		assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void batteryPercentDrawnWhileControlsShowAndDateWhileHidden() throws Exception {
		MainActivity activity = start();
		click(activity, R.id.monthdate);
		// Level 45 of scale 50 is 90%. The second broadcast carries only a level, with no presence
		// or scale, and the drawn figure must still read 90%.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PRESENT, true)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50));
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 10));
		shadowOf(Looper.getMainLooper()).idle();
		touch(activity);
		List<String> texts = texts(activity);
		assertEquals("Battery 90%", texts.get(texts.size() - 1));
		assertEquals(3, texts.size());
		// After the six-second timeout the controls hide and the last text becomes the date,
		// keeping the count at three.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		texts = texts(activity);
		assertTrue(texts.get(texts.size() - 1).contains("/"));
		assertEquals(3, texts.size());
	}

	@Test
	public void backKeyFinishes() {
		MainActivity activity = start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseStopsAndResumeRestartsDrawingAndBattery() {
		MainActivity activity = start();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		assertTrue(activity.mGameView.mThread.isAlive());
		// The battery receiver is registered on the application, so the check goes through the
		// application's shadow.
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(battery));
		app.pause();
		assertFalse(activity.mGameView.mThread.isAlive());
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(battery));
		app.resume();
		assertTrue(activity.mGameView.mThread.isAlive());
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(battery));
	}

	@Test
	public void everySettingComesBackAfterRestart() throws Exception {
		setLocalTime(15, 5, 10);
		MainActivity activity = start();
		// Each toggle is clicked once: landscape, 24-hour on, seconds off, date/month on, beep off
		// and upside-down on.
		for (int id : new int[] {R.id.rotate, R.id.twofour, R.id.sec, R.id.datemonth, R.id.beep, R.id.reverse}) {
			click(activity, id);
		}
		click(activity, R.id.color);
		pickColour("Text Color Picker", 54, 1, 0xFFAC2B16);
		click(activity, R.id.color2);
		pickColour("Background Color Picker", 12, 0, 0xFF350000);

		activity = restart();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(R.drawable.twofouron, icon(activity, R.id.twofour));
		assertEquals(R.drawable.secoff, icon(activity, R.id.sec));
		assertEquals(R.drawable.mondateoff, icon(activity, R.id.monthdate));
		assertEquals(R.drawable.datemonon, icon(activity, R.id.datemonth));
		assertEquals(R.drawable.beepoff, icon(activity, R.id.beep));
		assertEquals(R.drawable.reverseon, icon(activity, R.id.reverse));
		ScreenSurface.Frame frame = frame(activity);
		ScreenSurface.Text time = frame.texts.get(0);
		// 24-hour mode without seconds, at the time set before start.
		assertEquals("15:05", time.text);
		assertEquals(0xFFAC2B16, time.color);
		assertTrue(time.turned);
		// Background colour, sampled at three quarters of the height on the restarted, upside-down
		// screen.
		assertEquals(0xFF350000, frame.bitmap.getPixel(frame.bitmap.getWidth() / 2, frame.bitmap.getHeight() * 3 / 4));
		assertEquals(0xFF00897B, frame.bitmap.getPixel(1, frame.bitmap.getHeight() / 2));
	}
}
