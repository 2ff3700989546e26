package com.dorsanex.softlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.Timer;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** Each job of the app, run as a user runs it: LevelMain from the launcher, then taps, keys and tilts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LevelMainTest {

	private Context app;
	private SensorManager sensors;
	private ActivityController<LevelMain> controller;
	private LevelMain main;

	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		for (int sound : new int[] { R.raw.soundx, R.raw.soundy }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		}
	}

	/** The timers of a finished test would go on posting into the next one. */
	@After
	public void stopTimers() throws Exception {
		if (main == null)
			return;
		for (String name : new String[] { "mainTimer", "secondTimer", "soundTimer" }) {
			Field timer = LevelMain.class.getDeclaredField(name);
			timer.setAccessible(true);
			((Timer) timer.get(main)).cancel();
		}
	}

	private LevelMain start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(LevelMain.class, launch).setup();
		return main = controller.get();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(Interface_.PREF_NAME, Context.MODE_PRIVATE);
	}

	private void tilt(float pitch, float roll) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
				.setValues(new float[] { 0, pitch, roll }).setTimestamp(1).build());
	}

	/** Lets the timers run for ms of real time, then runs what they posted. */
	private void tick(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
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
		tick(50);

		assertEquals("Ver. 1.0 Lite", main.txt_version.getText().toString());
		assertEquals((int) (Interface_.device_y * 0.8), main.mx100);
		assertTrue(Interface_.device_x > Interface_.device_y);
		assertEquals(main.mx100, params(main.ly_base).width);
		assertEquals(RelativeLayout.TRUE, params(main.ly_base).getRules()[RelativeLayout.CENTER_IN_PARENT]);
		assertEquals(R.drawable.skinburble_center_ball, resId(main.img_ball));
		assertEquals(View.VISIBLE, main.Adlayout.getVisibility());
		assertEquals(main.adView, main.Adlayout.getChildAt(0));
		assertEquals(" X : 0.0", main.displayX.getText().toString());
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
		assertEquals(109 - 17, params(main.img_leftball).topMargin);
		assertEquals(126 - 25, params(main.img_bottomball).leftMargin);
	}
}
