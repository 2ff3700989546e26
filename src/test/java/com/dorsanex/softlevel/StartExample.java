/*
 * Starts LevelMain for one manual look rather than checking anything: it builds the device,
 * launches the app, sends a single tilt taken from system properties and reports what the screen
 * then shows. It runs as a JUnit test so that Robolectric can supply the Android runtime, and
 * native graphics mode makes drawing the window produce real pixels.
 */
package com.dorsanex.softlevel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app under Robolectric, which plays the launcher and the device: it gives the device an
 * orientation sensor, launches LevelMain (landscape), sends -Dpitch and -Droll as one orientation
 * event, lets the timers tick, prints the readouts and the ball's margins and writes
 * target/levelmain.png. Run: mvn -q test -Dtest=StartExample -Dpitch=10 -Droll=-3
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Without this sensor LevelMain would have nothing to listen to and the event below would
		// go nowhere.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LevelMain main = Robolectric.buildActivity(LevelMain.class, launch).setup().get();

		// A missing property reads as 0; text that is not a number throws NumberFormatException.
		float pitch = Float.parseFloat(System.getProperty("pitch", "0"));
		float roll = Float.parseFloat(System.getProperty("roll", "0"));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
				.setValues(new float[] { 0, pitch, roll }).setTimestamp(1).build());
		// The readouts are updated by LevelMain's timer threads in real time, so the test sleeps
		// before draining what they posted.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		RelativeLayout.LayoutParams ball = (RelativeLayout.LayoutParams) main.img_ball.getLayoutParams();
		System.out.println(main.displayX.getText());
		System.out.println(main.displayY.getText());
		System.out.println(" ball margins: left " + ball.leftMargin + ", top " + ball.topMargin);

		View screen = main.getWindow().getDecorView();
		// setup() has already laid out the window, so the decor view has a size; createBitmap
		// throws on zero width or height.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, so it needs an existing target folder
		// there, as Maven runs provide.
		try (FileOutputStream out = new FileOutputStream("target/levelmain.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(" screen: target/levelmain.png");
	}
}
