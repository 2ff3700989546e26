/*
 * Drives LevelMain and Setting under Robolectric in landscape, on a device given an orientation
 * sensor and media info for two sounds before each test. Each test launches through the launcher
 * intent and then acts through helpers: tilt sends one orientation event, tick sleeps so
 * LevelMain's own timer threads can fire and then drains the main looper, and press and animate
 * drain the looper after dialog taps and fades. Preferences under Interface_.PREF_NAME carry state
 * between LevelMain, Setting and later starts, so tests seed or read them directly. Every started
 * LevelMain is remembered so its three timers can be cancelled afterwards.
 */
package com.dorsanex.softlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each job of the app, run as a user runs it: LevelMain from the launcher, then taps, keys and tilts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LevelMainTest {

	private Context app;
	private SensorManager sensors;
	private ActivityController<LevelMain> controller;
	private LevelMain main;
	/**
	 * Holds every activity started in the test, not just the last one, since some tests start
	 * LevelMain twice and each start owns its own timers.
	 */
	private final List<LevelMain> started = new ArrayList<>();

	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The shadow device has no orientation sensor until one is added, so without this
		// getDefaultSensor in tilt() would have nothing to send from.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		for (int sound : new int[] { R.raw.soundx, R.raw.soundy }) {
			// ShadowMediaPlayer only accepts data sources it has media info for; each sound gets
			// 100 ms of duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		}
	}

	/** The timers of a finished test would go on posting into the next one. */
	@After
	public void stopTimers() throws Exception {
		for (LevelMain each : started) {
			for (Timer timer : timers(each)) {
				timer.cancel();
			}
		}
	}

	/**
	 * Reads the private timer fields by reflection; a renamed field in LevelMain makes
	 * getDeclaredField throw NoSuchFieldException.
	 */
	private static List<Timer> timers(LevelMain main) throws Exception {
		List<Timer> timers = new ArrayList<>();
		for (String name : new String[] { "mainTimer", "secondTimer", "soundTimer" }) {
			Field timer = LevelMain.class.getDeclaredField(name);
			timer.setAccessible(true);
			timers.add((Timer) timer.get(main));
		}
		return timers;
	}

	private void start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() carries the activity through create, start, resume and visible, so the layout
		// and the sensor listener exist when it returns.
		controller = Robolectric.buildActivity(LevelMain.class, launch).setup();
		started.add(main = controller.get());
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(Interface_.PREF_NAME, Context.MODE_PRIVATE);
	}

	private void tilt(float pitch, float roll) {
		// Orientation values are ordered azimuth, pitch, roll; azimuth is always 0 here.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
				.setValues(new float[] { 0, pitch, roll }).setTimestamp(1).build());
	}

	/** Lets the timers run for ms of real time, then runs what they posted. */
	private void tick(long ms) throws InterruptedException {
		// The timers run on their own threads against real time, so only a real sleep lets them
		// fire; idle() then runs what they posted to the UI thread.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() {
		// Sends only the key-down event.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Taps a button of the dialog on screen; the dialog hands the tap on through the main looper. */
	private void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Without this idle the dialog's click would not yet have reached LevelMain when the test
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the submenu's fade run to its end. */
	private void animate() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps the submenu's Setting button and starts the screen it asked for. */
	private Setting openSetting() {
		main.btn_setting.performClick();
		// getNextStartedActivity removes the intent from the queue, so each call sees only the
		// starts since the last one.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Setting.class, intent).setup().get();
	}

	private static long today() {
		// Today as one number from the two-digit year, month and day digits, the form the tests
		// compare with what is stored under O_SEVEN.
		return Long.parseLong(new SimpleDateFormat("yyMMdd").format(new Date()));
	}

	private static int resId(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static RelativeLayout.LayoutParams params(View view) {
		return (RelativeLayout.LayoutParams) view.getLayoutParams();
	}

	@Test
	public void startShowsTheLevelLaidOutFromTheDisplayHeight() throws Exception {
		start();
		// No event has been sent yet, so the readouts checked below come from the first timer pass
		// after start.
		tick(50);

		assertEquals("Ver. 1.0 Lite", main.txt_version.getText().toString());
		// With the landscape display of 320 rows, 320 * 0.8 gives the 256 noted below.
		assertEquals((int) (Interface_.device_y * 0.8), main.mx100);
		assertEquals(main.mx100, params(main.ly_base).width);
		assertEquals(RelativeLayout.TRUE, params(main.ly_base).getRules()[RelativeLayout.CENTER_IN_PARENT]);
		assertEquals(R.drawable.skinburble_center_ball, resId(main.img_ball));
		assertEquals(View.VISIBLE, main.Adlayout.getVisibility());
		assertEquals(main.adView, main.Adlayout.getChildAt(0));
		assertEquals(" X : 0.0", main.displayX.getText().toString());
	}

	@Test
	public void destroyReleasesTheSensorAndTheTimers() throws Exception {
		start();
		// A cancelled Timer throws IllegalStateException on schedule, which is how the loop below
		// proves each timer was cancelled.
		controller.pause().stop().destroy();

		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		for (Timer timer : timers(main)) {
			assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 1));
		}
	}

	@Test
	public void tiltMovesTheReadoutsBallAndIndicators() throws Exception {
		start();
		tilt(12.3f, -4.0f);
		tick(50);

		assertEquals(" X : 12.3", main.displayX.getText().toString());
		assertEquals(" Y : -4.0", main.displayY.getText().toString());
		// land 470x320: mx100 256, mx80 204, mx70 179, mx10 25; centre 102
		assertEquals(102 + 24, params(main.img_ball).leftMargin);
		assertEquals(102 + 7, params(main.img_ball).topMargin);
		// The indicators follow the ball: the left one's top derives from the ball's top of 109,
		// the bottom one's left from the ball's left of 126 less mx10.
		assertEquals(109 - 17, params(main.img_leftball).topMargin);
		assertEquals(126 - 25, params(main.img_bottomball).leftMargin);
	}

	@Test
	public void holdFreezesTheReadingsAndLightsTheButton() throws Exception {
		start();
		tilt(5f, 5f);
		main.btn_menu.performClick();
		// Hold is pressed with the submenu open; the check below shows that pressing it also
		// closes the submenu.
		main.btn_hold.performClick();
		tilt(20f, 20f);
		tick(50);

		assertEquals(" X : 5.0", main.displayX.getText().toString());
		assertEquals(R.drawable.btn32px1_light, shadowOf(main.btn_hold.getBackground()).getCreatedFromResId());
		assertFalse(main.switch_submenu);

		main.btn_hold.performClick();
		tilt(20f, 20f);
		tick(50);
		assertEquals(" X : 20.0", main.displayX.getText().toString());
		assertEquals(R.drawable.btn32px1, shadowOf(main.btn_hold.getBackground()).getCreatedFromResId());
	}

	@Test
	public void menuFadesTheSubmenuInAndBackClosesIt() throws Exception {
		start();
		assertEquals(View.INVISIBLE, main.ly_submenu.getVisibility());

		main.btn_menu.performClick();
		animate();
		assertEquals(View.VISIBLE, main.ly_submenu.getVisibility());

		main.btn_menu.performClick();
		animate();
		assertEquals(View.INVISIBLE, main.ly_submenu.getVisibility());

		main.btn_menu.performClick();
		animate();
		back();
		animate();
		assertEquals(View.INVISIBLE, main.ly_submenu.getVisibility());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void calibrationZeroesTheCurrentPoseAndSavesIt() throws Exception {
		start();
		tilt(3f, -2f);
		main.btn_resetup.performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_set_title), shadowOf(ask).getTitle().toString());

		// Cancel leaves the offsets alone, so the raw 3.0 still shows and nothing is saved.
		press(AlertDialog.BUTTON_NEGATIVE);
		tick(50);
		assertEquals(" X : 3.0", main.displayX.getText().toString());
		assertFalse(prefs().contains("O_RX"));

		main.btn_resetup.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		// The zeroing shows only on a later reading; 3 and -2 are saved as offsets -3 and 2, and
		// reading plus offset gives 0.
		tilt(3f, -2f);
		tick(50);
		assertEquals(" X : 0.0", main.displayX.getText().toString());
		assertEquals(" Y : 0.0", main.displayY.getText().toString());
		assertEquals(app.getString(R.string.msg_set_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(-3f, prefs().getFloat("O_RX", 0), 0);
		assertEquals(2f, prefs().getFloat("O_RY", 0), 0);
	}

	@Test
	public void settingSavesOnOkDiscardsOnCancelAndLevelMainAppliesIt() throws Exception {
		start();
		Setting setting = openSetting();
		assertEquals(app.getString(R.string.msg_noad), ShadowToast.getTextOfLatestToast());
		assertEquals(0, setting.spn_skin.getSelectedItemPosition());
		assertFalse(setting.chk_sound.isChecked());

		setting.spn_skin.setSelection(1);
		setting.chk_sound.setChecked(true);
		// The spinner reports its new selection through the main looper, so it must run before OK
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		setting.btn_ok.performClick();
		assertTrue(setting.isFinishing());
		assertEquals(1, prefs().getInt("O_SKIN", 0));
		assertTrue(prefs().getBoolean("O_SOUND", false));

		// Pausing and resuming makes LevelMain read the saved skin and sound again; skin 1 swaps
		// in the center_ball and level_base drawables.
		controller.pause().resume();
		assertEquals(R.drawable.center_ball, resId(main.img_ball));
		assertEquals(R.drawable.level_base, resId(main.img_base));
		assertTrue(LevelMain.switch_sound);

		setting = openSetting();
		assertEquals(1, setting.spn_skin.getSelectedItemPosition());
		assertTrue(setting.chk_sound.isChecked());
		setting.spn_skin.setSelection(0);
		setting.chk_sound.setChecked(false);
		shadowOf(Looper.getMainLooper()).idle();
		setting.btn_cancel.performClick();
		assertTrue(setting.isFinishing());
		// Cancel kept the values saved by the first OK, not the ones just chosen.
		assertEquals(1, prefs().getInt("O_SKIN", 0));
		assertTrue(prefs().getBoolean("O_SOUND", false));
	}

	@Test
	public void settingResetZeroesTheOffsetsAndStaysOpen() throws Exception {
		prefs().edit().putFloat("O_RX", 5f).putFloat("O_RY", 5f).commit();
		start();
		tilt(1f, 1f);
		tick(50);
		// Saved offset 5 plus raw reading 1 gives 6.0.
		assertEquals(" X : 6.0", main.displayX.getText().toString());
		Setting setting = openSetting();

		setting.btn_reset.performClick();
		assertEquals(0f, prefs().getFloat("O_RX", 1), 0);
		assertEquals(0f, prefs().getFloat("O_RY", 1), 0);
		assertEquals(app.getString(R.string.msg_reset_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(setting.isFinishing());

		tilt(1f, 1f);
		tick(50);
		// The first reading after the reset clears switch_resetXY; the second shows the raw 1.0
		// with zero offset.
		assertFalse(LevelMain.switch_resetXY);
		tilt(1f, 1f);
		tick(50);
		assertEquals(" X : 1.0", main.displayX.getText().toString());
	}

	@Test
	public void settingInfoOpensTheProPageWhileGoogleIsOn() {
		start();
		Setting setting = openSetting();
		setting.btn_info.performClick();
		assertEquals(Uri.parse("market://details?id=com.dorsanex.softlevelpro"), shadowOf(setting).getNextStartedActivity().getData());

		// Switch_Google is static and outlives this test, so the finally restores it for the tests
		// that follow.
		Interface_.Switch_Google = false;
		try {
			setting.btn_info.performClick();
			assertNull(shadowOf(setting).getNextStartedActivity());
		} finally {
			Interface_.Switch_Google = true;
		}
	}

	@Test
	public void soundPlaysForTheAxisThatIsLevel() throws Exception {
		prefs().edit().putBoolean("O_SOUND", true).commit();
		start();
		tilt(1f, 5f);
		// The sound needs far longer than the 50 ms the readouts take: X at 1 counts as level and
		// starts mpx, while Y at 5 leaves mpy silent.
		tick(1800);

		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(main.mpx).getState());
		assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(main.mpy).getState());
	}

	@Test
	public void removeAdsOffersRatingOnceThenOpensTheProPage() {
		start();
		main.btn_getpro.performClick();
		AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_star), shadowOf(rate).getMessage().toString());
		// The first tap hides the ad and relabels the button at once, before the dialog is
		// answered.
		assertEquals(View.GONE, main.Adlayout.getVisibility());
		assertEquals(app.getString(R.string.btn_addelete), main.btn_getpro.getText().toString());
		press(AlertDialog.BUTTON_NEGATIVE);

		main.btn_getpro.performClick();
		// No new dialog is shown, since the rating is offered only once in a run; the tap goes to
		// the pro page with a toast instead.
		assertEquals(rate, ShadowAlertDialog.getLatestDialog());
		assertEquals(app.getString(R.string.msg_noad), ShadowToast.getTextOfLatestToast());
		assertEquals(Uri.parse("market://details?id=com.dorsanex.softlevelpro"), shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void ratingAndStayingAwayHidesAdsForAFewDays() throws Exception {
		start();
		main.btn_getpro.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Uri.parse("market://details?id=com.dorsanex.softlevel"), store.getData());

		// Staying 12.1 s in the store counts as a rating; the 2.1 s in
		// returningFromTheStoreTooSoonSavesNoRating does not.
		tick(12100);
		shadowOf(main).receiveResult(store, Activity.RESULT_OK, null);
		assertTrue(prefs().getBoolean("O_START", false));
		assertEquals(today(), prefs().getLong("O_SEVEN", 0));
		assertEquals(app.getString(R.string.msg_star_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backTwiceQuits() throws Exception {
		start();
		back();
		assertEquals(app.getString(R.string.msg_quit), ShadowToast.getTextOfLatestToast());

		// LevelMain calls System.exit, which would stop the test JVM; this manager turns the exit
		// into an exception, and its empty checkPermission lets every other check pass.
		SecurityManager none = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			back();
			fail("no exit");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(none);
		}
		// The activity was finished before exit was called.
		assertTrue(main.isFinishing());
	}


	// The rules the jobs rest on

	@Test
	public void ballIsProjectedOntoTheRimAtAndPastTheCircle() throws Exception {
		start();
		tilt(45f, 0f);
		tick(50);
		// Pitch 45 puts the ball exactly on the rim, 90 from centre.
		assertEquals(102 + 90, params(main.img_ball).leftMargin);
		assertEquals(102, params(main.img_ball).topMargin);

		tilt(60f, 80f);
		tick(50);
		// (60, 80) lies 100 from the origin, past the rim, so it is scaled by 90/100 to (54, 72);
		// positive roll moves the ball up.
		assertEquals(102 + 54, params(main.img_ball).leftMargin);
		assertEquals(102 - 72, params(main.img_ball).topMargin);
	}

	@Test
	public void offsetsSavedAsIntsComeBackOnTheNextStart() throws Exception {
		// Offsets saved as ints are read as well as floats, giving 0 + 4 and 0 - 2.
		prefs().edit().putInt("O_RX", 4).putInt("O_RY", -2).commit();
		start();
		tilt(0f, 0f);
		tick(50);
		assertEquals(" X : 4.0", main.displayX.getText().toString());
		assertEquals(" Y : -2.0", main.displayY.getText().toString());
	}

	@Test
	public void adsStayHiddenOnALaterStartWhileTodayIsLessThanFiveAboveTheRating() {
		// Four days after the rating, ads stay hidden; at five they come back.
		prefs().edit().putBoolean("O_START", true).putLong("O_SEVEN", today() - 4).commit();
		start();
		assertEquals(View.GONE, main.Adlayout.getVisibility());
		assertEquals(app.getString(R.string.btn_addelete), main.btn_getpro.getText().toString());

		prefs().edit().putLong("O_SEVEN", today() - 5).commit();
		start();
		assertEquals(View.VISIBLE, main.Adlayout.getVisibility());
		main.btn_getpro.performClick();
		// With O_START already set the rating is not offered again; the tap only hides the ad.
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertEquals(View.GONE, main.Adlayout.getVisibility());
	}

	@Test
	public void returningFromTheStoreTooSoonSavesNoRating() throws Exception {
		start();
		main.btn_getpro.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		tick(2100);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertFalse(prefs().contains("O_START"));
	}

	@Test
	public void secondBackAfterTheTickOnlyWarnsAgain() throws Exception {
		start();
		back();
		// After 2.1 s the first back no longer counts, so the second only warns again and the app
		// keeps running.
		tick(2100);
		back();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
	}
}
