package com.dorsanex.softlevel;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseEngine extends Activity {

	public static int  dp1;
	SensorManager mSensorManager;


	interface Orientation {
		void updateOrientation(int azimuth, double pitch, double roll);
	}
	public void EngineInit()
	{
		/*
		 * Retrieve a display object to determine the width and height
		 */
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		/*
		 * Fill in the game interface object with device resolution width and height
		 */
		Interface_.device_x = display.getWidth();
		Interface_.device_y = display.getHeight();		
	}


	/**
	 *  Registers an orientation sensor listener that forwards azimuth, pitch and roll to obj,
	 *  and returns it so that it can be unregistered
	 */
	public static SensorEventListener useOrientationSensor(Context context, final Orientation obj)
	{
		SensorManager sensorM = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

		SensorEventListener listener = new SensorEventListener(){				 
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}
			public void onSensorChanged(SensorEvent event) {
				switch(event.sensor.getType()) {
				case Sensor.TYPE_ORIENTATION:
					// Azimuth is truncated to whole degrees, while pitch and roll keep their
					// fractions.
					int azimuth = (int)event.values[0];
					double pitch = event.values[1];
					double roll = event.values[2];					
					obj.updateOrientation(azimuth, pitch, roll);
					break;
				default:
					break;	
				}
			}
		};
		sensorM.registerListener(listener, sensorM.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);		
		return listener;
	}

	/**
	 *  DP converted pixels
	 */
	public static int getDpToPix(Context con, double dp)
	{
		// Adding 0.5 before the cast rounds to the nearest pixel for positive values; at density
		// 1.5, 3 dp gives 4.5 + 0.5 = 5 px.
		return (int) (con.getResources().getDisplayMetrics().density * dp + 0.5);
	}


	/**
	 *  Pixel converted DP
	 */
	public int getPixelToDp(Context con, int pix)
	{
		// The cast truncates with no rounding, so at density 1.5, 5 px gives 3.33 and returns 3
		// dp.
		return (int) (pix / con.getResources().getDisplayMetrics().density);
	}




	/**
	 * Returns today's date as a yyMMdd number
	 */
	public Long getYYMMDD()
	{ 
		SimpleDateFormat dayTime = new SimpleDateFormat("yyMMdd");
		String now_time = dayTime.format (new Date());	  
		// Parsing drops leading zeros, so a year below 10 gives a five-digit number; the date uses
		// the default time zone.
		return Long.parseLong(now_time);
	}
	
	

}
