/*
 * Shows a bubble level that moves a ball across a round base and along two side bars from tilt
 * readings, with an ad banner, a calibration offset and optional beeps near level. Sensor
 * callbacks store pitch and rolling in fields, and three Timers read those fields and post their
 * UI work to a Handler: one ball-position tick, one two-second tick for the double-back window and
 * a counter, and one 200 ms sound tick. Init must run before the timers start, because the ticks
 * use the views and sizes it sets up. Settings are read from SharedPreferences in onCreate and
 * again in onResume.
 */
package com.dorsanex.softlevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives tilt through BaseEngine.Orientation.updateOrientation; the timer tasks below only read
 * the values stored there.
 */
public class LevelMain extends BaseEngine implements BaseEngine.Orientation {

	// Sensor 		callback
	public double pitch;
	/**
	 * pitch and rolling are the latest readings with the Rx and Ry offsets already added, so every
	 * display, sound and ball step sees the calibrated value.
	 */
	public double rolling;
	/**
	 * Calibration offsets that are added to each raw reading; they are saved as floats under O_RX
	 * and O_RY.
	 */
	public double Rx = 0;	// reset X
	public double Ry = 0;	//reset Y
	public int tmp = 0;
	/**
	 * Counts two-second ticks while switch_startimer is set; onActivityResult reads it.
	 */
	public int cnt_star;
	
	//Ads
	public static String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"; 
	
	// Resources
	public TextView txt_version;
	public RelativeLayout ly_base;		//base main
	public RelativeLayout ly_left;	
	public RelativeLayout ly_bottom;
	public RelativeLayout ly_submenu;
	public RelativeLayout ly_center;
	public ImageView img_ball;
	public ImageView img_base;
	public ImageView img_top;
	public ImageView img_leftball; 
	public ImageView img_bottomball; 
	public ImageView img_leftrange; 
	public ImageView img_bottomrange; 
	public ImageView img_leftbase; 
	public ImageView img_bottombase; 
	public ImageView img_leftbase_back; 
	public ImageView img_bottombase_back; 
	public TextView displayX;
    public TextView displayY;
  
    public Button btn_menu; 
    public Button btn_hold; 
    public Button btn_setting;
    public Button btn_getpro; 
    public Button btn_resetup;
    public boolean switch_start; //if click start
    public Context context;
    
    //Layout Params
	RelativeLayout.LayoutParams MrlParams;		//좌표 격자
	/**
	 * These three params objects are built once in onCreate, and the ball tick reuses them with
	 * new margins on every run.
	 */
	RelativeLayout.LayoutParams MrlParamsL;
	RelativeLayout.LayoutParams MrlParamsB;
	
	//ext Resources
	int Pleft;			//공 좌표 left, top
	/**
	 * Pixel margins of the ball, recomputed from pitch and rolling on every tick.
	 */
	int Ptop;
  
	//Resolution
    public int mx100;
    /**
     * Square layout sizes as fractions of mx100; the my values are computed alongside but the
     * layout below uses only the mx ones.
     */
    public int my100;
    public int mx90;
    public int my90;
    public int mx80;
    public int my80;
    public int mx70;
    public int my70;
    public int mx10;
    public int my10;
  
    public int dp1;

    //SoundSetting
    MediaPlayer mpx;
    /**
     * Beep players for the X and Y axes, created in Init and recreated by the sound tick if they
     * are null.
     */
    MediaPlayer mpy;
    
    //Ads
    public AdView adView;
    LinearLayout Adlayout;
    
    //max tilt angle
    public int aMAX = 45;
    /**
     * Squared distance of the tilt from centre, with aMAX as 1; a value of 1 or more means the
     * ball would leave the circle.
     */
    double achk;
    
    /**
     * Static, so these can be changed from outside an instance; the ticks and onResume read them.
     */
    public static boolean switch_sound = false;
    public static boolean switch_resetXY = false; 	//reset x,y
    public static int now_skin = 0;							//get skin info
    
    //set up
    boolean switch_startup = true;
    /**
     * switch_startup lets the rating prompt appear only on the first ad-removal tap in this
     * activity instance.
     */
    public boolean switch_submenu = false;
    /**
     * While switch_hold is set, updateOrientation ignores new readings, so the display stays
     * frozen on the last values.
     */
    boolean switch_hold = false;
    /**
     * Set by the first back press and cleared by the two-second tick, so the second press has to
     * come before that tick.
     */
    boolean switch_quit = false;	//double key
	// Animation
    Animation an_fadein;
	Animation an_fadeout;
	   
	/**
	 * dateSetted holds the O_SEVEN value from restoreSetting, and dateNow is compared against it
	 * in onCreate.
	 */
	Long dateNow;
	Long dateSetted;
	    
	  

	//timer
	private Timer mainTimer, secondTimer, soundTimer;
	/**
	 * Created on the UI thread; Timer tasks run on their own threads, so each one posts its view
	 * work through this handler.
	 */
	private Handler Timer_handler = new Handler();
	private SensorEventListener orientationListener;
	public boolean switch_noad = false;
	/**
	 * True only between the rating dialog's confirm and the result of the store activity.
	 */
	public boolean switch_startimer = false;
	  
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.levelmain);
        
        // EngineInit runs before Init, then the sensor is attached; the sensor can only change
        // pitch and rolling, which are ignored until the timers start.
        EngineInit();
		Init();
		orientationListener = useOrientationSensor(this, this);
		// 광고 설정 
		adView = new AdView(this);
		adView.setAdUnitId(MY_AD_UNIT_ID);
		adView.setAdSize(AdSize.BANNER);
		Adlayout = (LinearLayout) findViewById(R.id.ly_googlead); 
		Adlayout.addView(adView);
		
		// Create an ad request. 
		AdRequest adRequest = new AdRequest.Builder().build();  
		// Load the adView.
		adView.loadAd(adRequest); 
		
		// If rating was saved and getYYMMDD() now differs from the saved value by less than 5, the
		// banner is hidden and the button switches to its ad-delete label.
		if (switch_start)
		{
			dateNow = getYYMMDD();
			if (dateNow - dateSetted < 5) 
			{
				btn_getpro.setText(getString(R.string.btn_addelete));
				Adlayout.setVisibility(View.GONE);
				switch_noad = true;
			}
		}
		
		  //format
		MrlParams= new RelativeLayout.LayoutParams(mx10, mx10);
		// Created before the timers are scheduled, because the ball tick calls setMargins on them
		// from its first run.
		MrlParamsL= new RelativeLayout.LayoutParams(mx10, (int)(mx10*0.4));
		MrlParamsB= new RelativeLayout.LayoutParams(mx10, mx10);
		
		//TIMER START
		mainTimer = new Timer();
		// The ball tick runs every 1 ms and posts one update per run to the handler.
		mainTimer.schedule(TimerMainT, 1,1);	//화면 좌표 갱신속도
			
		secondTimer = new Timer();
		// Every 2 s: closes the double-back window and advances cnt_star.
		secondTimer.schedule(TimerMainS, 2*1000, 2*1000);	
		
		soundTimer = new Timer();
		// Sound check every 200 ms, starting 1.5 s after launch.
		soundTimer.schedule(TimerMainM, 1500,200);	
    
    }

    
    	//timer tasks
	private TimerTask TimerMainM = new TimerTask() {
        @Override
        public void run() 
        {
        	Timer_handler.post(new Runnable() {
				public void run() {
               	 	if (switch_sound)
               	 	{
               	 		try
               	 		{
               	 			// MediaPlayer.create returns null on failure, so the players are
               	 			// rebuilt here, and any exception while playing is caught and printed.
               	 			if (mpx == null)
               	 			{
               	 				mpx = MediaPlayer.create(LevelMain.this, R.raw.soundx);
               	 	        	mpy = MediaPlayer.create(LevelMain.this, R.raw.soundy);
               	 			}
               	 			
	               	 		// Each axis beeps on its own when it is within ±1.5 of zero, so a
	               	 		// fully level device plays both sounds every 200 ms.
	               	 		if (pitch > -1.5 && pitch < 1.5)
	               	 		{
	               	 			mpx.seekTo(0);
	               	 			mpx.start();
	               	 		}
	               	 		if (rolling > -1.5 && rolling < 1.5)
	               	 		{
	               	 			mpy.seekTo(0);
	               	 			mpy.start();
	               	 		}
               	 		}
               	 		catch(Exception e)
               	 		{
               	 			System.out.println("devstudio - sound error level !!");
               	 		}
               	 	}
        		}
        	});
        }
    };
    
    private TimerTask TimerMainS = new TimerTask() {
        @Override
        public void run() 
        {
        	Timer_handler.post(new Runnable() {
				public void run() {
					// Clearing the flag here limits the double-back window to whatever is left of
					// the current two-second period, anywhere from 0 to 2 s.
					if (switch_quit)
		   		   	{
			   		   	switch_quit = false;
		   		   	}
					
					if (switch_startimer)
					{
						cnt_star++;
					}
        		}
        	});
        }
    };
	private TimerTask TimerMainT = new TimerTask() {
        @Override
        public void run() 
        {
        	Timer_handler.post(new Runnable() {
				public void run() {
					// The static flag is consumed on the next tick, and the offsets go back to
					// zero in memory only.
					if (switch_resetXY)
			        {
				        switch_resetXY = false;
				        ResetXYsetting();
			        }
					
					displayX.setText(" X : " + String.format("%.1f", pitch));
					displayY.setText(" Y : " + String.format("%.1f", rolling));
			    
					//값에 따른 공 좌표 변환
					Pleft = mx80/2-mx10/2 + mx10/2;
					// Both margins start at the centre, mx80/2 - mx10/2 + mx10/2. With mx100 = 500
					// (mx80 = 400, mx10 = 50) that is 200 - 25 + 25 = 200.
					Ptop = mx80/2-mx10/2 + mx10/2;
		              
					// Linear map where ±aMAX reaches ±mx70/2. Pitch 22.5 gives 0.5 × 175 = 87 and
					// Pleft = 287. Ptop subtracts so that a positive rolling moves the ball up.
					Pleft += (int)((pitch/aMAX) * mx70/2.0);			//직선범위 
					Ptop -= (int)((rolling/aMAX) * mx70/2.0);		
						
					//값에 따른 공 좌표 변환, 원 범위 체크
					achk= Math.pow((pitch/aMAX), 2.0)+Math.pow((rolling/aMAX), 2.0);
		              
					// Outside the unit circle the ball is placed on the rim, radius mx80/2 -
					// mx10/2, along the tilt direction. With pitch 45 and rolling 0: 200 + 45 ×
					// 175/45 = 375. The magnitude is nonzero here, so the division is safe.
					if (achk >= 1.0)
					{
						Pleft = mx80/2-mx10/2 + mx10/2;
						Ptop = mx80/2-mx10/2 + mx10/2;
						Pleft += (int)(pitch*((mx80/2-mx10/2)/Math.sqrt(Math.pow(pitch, 2.0)+Math.pow(rolling, 2.0))));
						Ptop -= (int)(rolling*((mx80/2-mx10/2)/Math.sqrt(Math.pow(pitch, 2.0)+Math.pow(rolling, 2.0))));
					}
					// The side balls follow only one axis each: the left bar uses Ptop shifted by
					// 0.7 × mx10, and the bottom bar uses Pleft shifted by mx10.
					MrlParams.setMargins(Pleft, Ptop, 0, 0);
					MrlParamsL.setMargins(0, Ptop - (int)(mx10*0.7), 0, 0);
					MrlParamsB.setMargins(Pleft - mx10, 0, 0, 0);
		            
					img_ball.setLayoutParams(MrlParams);	
					img_leftball.setLayoutParams(MrlParamsL);
					img_bottomball.setLayoutParams(MrlParamsB);
					img_leftball.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
        	});
        }
    };
    
	/**
	 * Binds the views and players, reads settings, derives every size from the screen and wires
	 * the buttons; onCreate calls it once before the timers start.
	 */
	public void Init()
	{
		 	  
	  	//group
	  	txt_version = (TextView) findViewById(R.id.txt_version); 
	  
		//base
		ly_base = (RelativeLayout) findViewById(R.id.ly_base);
		ly_left = (RelativeLayout) findViewById(R.id.ly_left);
		ly_bottom = (RelativeLayout) findViewById(R.id.ly_bottom);
		ly_center = (RelativeLayout) findViewById(R.id.ly_center);

		img_base = (ImageView) findViewById(R.id.img_bottom);
		img_top = (ImageView) findViewById(R.id.img_top);
		img_ball = (ImageView) findViewById(R.id.img_ball);
	  
		displayX = (TextView) findViewById(R.id.txt_display1);
		displayY = (TextView) findViewById(R.id.txt_display2);
	  
		//side base
		img_leftball = (ImageView)findViewById(R.id.img_left_ball);
		img_bottomball = (ImageView)findViewById(R.id.img_bottom_ball);

		img_leftrange = (ImageView)findViewById(R.id.img_left_base_range);
		img_bottomrange = (ImageView)findViewById(R.id.img_bottom_base_range);
		
		ly_submenu = (RelativeLayout) findViewById(R.id.ly_submenu);
		btn_menu = (Button) findViewById(R.id.btn_menu);
		btn_hold = (Button) findViewById(R.id.btn_hold);
		btn_setting = (Button) findViewById(R.id.btn_setting);
		btn_resetup = (Button) findViewById(R.id.btn_setup);
	  
		an_fadein = AnimationUtils.loadAnimation(this, R.anim.alpha);
		an_fadeout = AnimationUtils.loadAnimation(this, R.anim.alpha_fadeout);
	  
	    btn_getpro = (Button) findViewById(R.id.btn_pro);	
		
	    // Created up front so the sound tick normally finds them ready.
	    mpx = MediaPlayer.create(LevelMain.this, R.raw.soundx);
        mpy = MediaPlayer.create(LevelMain.this, R.raw.soundy);
	     
        img_bottombase = (ImageView)findViewById(R.id.img_bottom_ball_base);
        img_leftbase_back = (ImageView)findViewById(R.id.img_left_ball_base_back);
        img_bottombase_back = (ImageView)findViewById(R.id.img_bottom_ball_base_back);
        img_leftbase = (ImageView)findViewById(R.id.img_left_ball_base);
  
		// Shows the package version name with a Lite suffix; if the package lookup fails, the text
		// is left empty.
		try 
		{
	    	PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	txt_version.setText("Ver. " + info.versionName + " Lite");
	    } catch (PackageManager.NameNotFoundException e) 
	    {
	    	e.printStackTrace();
	    	txt_version.setText("");
	    }
	    
		// Loads offsets, start flag, date, skin and sound before any view uses them.
		restoreSetting();
	  
		//dp도  px에 따른 해상도 계산
		mx100 = Interface_.device_y;
		// mx100 takes Interface_.device_y and my100 takes device_x.
		my100 = Interface_.device_x;
		//width border
		mx100 = (int)(mx100*0.8);
		// Keeps 80% of each dimension as the usable square, leaving a border.
		my100 = (int)(my100*0.8);
	  
		//layer setting
		mx90 = (int)(mx100*0.9);
	    // Example with mx100 = 500: mx90 = 450, mx80 = 400, mx70 = 350, mx10 = 50. The moving
	    // range (mx70/2 = 175) matches the rim radius (200 - 25 = 175), so the ball does not jump
	    // when it reaches the edge.
	    my90 = (int)(my100*0.9);
		mx80 = (int)(mx100*0.8);
		my80 = (int)(my100*0.8);
		mx70 = (int)(mx100*0.7);
		my70 = (int)(my100*0.7);
		mx10 = (int)(mx100*0.1);
		my10 = (int)(my100*0.1);
	  
	  
		dp1 = getPixelToDp(this, 1);
	  
	  	//resolution
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
	    mx100, mx100);
		rlParams.setMargins(0, 0, 0, 0);
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// A square of mx100 on both sides, centred, holds every other piece.
		ly_base.setLayoutParams(rlParams);
	  
		RelativeLayout.LayoutParams rlParams1 = new RelativeLayout.LayoutParams(mx90, mx90);
		rlParams1.setMargins(0,0,0,0);
		rlParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ly_center.setLayoutParams(rlParams1);
	  
		RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(mx80, mx80);
		rlParams2.setMargins(0,0,0,0);
		rlParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
		img_base.setLayoutParams(rlParams2);
	  
		RelativeLayout.LayoutParams rlParams3 = new RelativeLayout.LayoutParams(mx80, mx80);
		rlParams3.setMargins(0,0,0,0);
		rlParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
		img_top.setLayoutParams(rlParams3);
	  
		RelativeLayout.LayoutParams rlParams4 = new RelativeLayout.LayoutParams(mx10, mx70);
		rlParams4.setMargins(0,mx10,0,0);
		rlParams4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The left bar is mx10 wide and mx70 tall, pushed down by mx10.
		ly_left.setLayoutParams(rlParams4);
	  
		RelativeLayout.LayoutParams rlParams5 = new RelativeLayout.LayoutParams(mx70, mx10);
		rlParams5.setMargins(0,0,mx10,0);
		rlParams5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlParams5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The bottom bar is mx70 wide and mx10 tall, kept mx10 away from the right edge.
		ly_bottom.setLayoutParams(rlParams5);
	  
	  
		//ball
		RelativeLayout.LayoutParams rlParams6 = new RelativeLayout.LayoutParams(mx10, mx10);
		rlParams6.setMargins(0,0,0,0);
		rlParams6.addRule(RelativeLayout.CENTER_IN_PARENT);
		img_ball.setLayoutParams(rlParams6);
	  
		//ball base
		RelativeLayout.LayoutParams rlParams7 = new RelativeLayout.LayoutParams(mx10, (int)(mx10*0.4));
		rlParams7.setMargins(0,0,0,0);
		rlParams7.addRule(RelativeLayout.CENTER_IN_PARENT);
		img_leftball.setLayoutParams(rlParams7);
	  
		RelativeLayout.LayoutParams rlParams8 = new RelativeLayout.LayoutParams((int)(mx10*0.4), mx10);
		rlParams8.setMargins(0,0,0,0);
		rlParams8.addRule(RelativeLayout.CENTER_IN_PARENT);
		img_bottomball.setLayoutParams(rlParams8);
	  
		//ball range base
		RelativeLayout.LayoutParams rlParams9 = new RelativeLayout.LayoutParams(mx10, mx10*3);
		rlParams9.setMargins(0,0,0,0);
		rlParams9.addRule(RelativeLayout.CENTER_IN_PARENT);
		img_leftrange.setLayoutParams(rlParams9);
	  
		RelativeLayout.LayoutParams rlParams10 = new RelativeLayout.LayoutParams(mx10*3, mx10);
		rlParams10.setMargins(0,0,0,0);
		rlParams10.addRule(RelativeLayout.CENTER_IN_PARENT);
		img_bottomrange.setLayoutParams(rlParams10);
	  
		// The flag flips at once, while the submenu's visibility only changes when the animation
		// listeners run.
		btn_menu.setOnClickListener(new View.OnClickListener() {

		 	@Override
			public void onClick(View v)
		 	{
		 		if (switch_submenu)
		 		{
		 			switch_submenu = false;
		 			ly_submenu.startAnimation(an_fadeout); 
		 		}
		 		else
		 		{
		 			switch_submenu = true;
					ly_submenu.startAnimation(an_fadein);
		 		}
		 	}
		});
	  
		btn_hold.setOnClickListener(new View.OnClickListener() {

		 	@Override
			public void onClick(View v)
		 	{
		 		if (switch_submenu)
		 		{
		 			switch_submenu = false;
		 			ly_submenu.startAnimation(an_fadeout);
		 		}

		 		// Toggles freezing of readings and swaps the button's background to show the
		 		// state.
		 		if (switch_hold)
		 		{
		 			switch_hold = false;
		 			btn_hold.setBackgroundResource(R.drawable.btn32px1);
		 		}
		 		else
		 		{
		 			switch_hold = true;
		 			btn_hold.setBackgroundResource(R.drawable.btn32px1_light);
		 		}
		 	}
		});
	  
		// With ads already hidden, tapping opens the store page after a toast, and only when
		// Interface_.Switch_Google is set. Otherwise it hides the banner straight away; on the
		// first tap it also opens the rating prompt.
		btn_getpro.setOnClickListener(new View.OnClickListener() {

			@Override
		 	public void onClick(View v)
		 	{
		 		if (switch_noad)
		 		{
		 		 		/* Google play */
		 			if (Interface_.Switch_Google)
		 			{
		 				Toast.makeText(LevelMain.this, getString(R.string.msg_noad), Toast.LENGTH_LONG).show();
		 				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
		 						.parse("market://details?id=com.dorsanex.softlevelpro"));
		 				startActivity(intent);

		 			}
		 		}
		 		else
		 		{
		 			if (switch_startup)
		 			{
		 				switch_startup = false;
		 				startMsg();
		 			}
		 			Adlayout.setVisibility(View.GONE);
		 			btn_getpro.setText(getString(R.string.btn_addelete));
		 			switch_noad = true;
		 		}

		 	}
		});
	  
		// Closes the submenu and asks for confirmation; calibration happens only on the positive
		// button.
		btn_resetup.setOnClickListener(new View.OnClickListener() {

			@Override
		 	public void onClick(View v)
		 	{
				switch_submenu = false;
	 			ly_submenu.startAnimation(an_fadeout); 
		 		AlertDialog.Builder aDialog = new AlertDialog.Builder(LevelMain.this);

	 				aDialog.setTitle(getString(R.string.msg_set_title))
	 						.setMessage(getString(R.string.msg_set))
	 						.setPositiveButton(getString(R.string.btn_set),
	 								new DialogInterface.OnClickListener() {
		 								@Override
						 				public void onClick(DialogInterface dialog,
								 				int which) 
		 								{
	 										// The new offsets are saved right away, so
	 										// restoreSetting in onResume reloads the same values.
	 										ResetXY();
	 										Toast.makeText(LevelMain.this, getString(R.string.msg_set_ok), Toast.LENGTH_LONG).show();
	 										SharedPreferences prefs = getSharedPreferences(Interface_.PREF_NAME, Context.MODE_PRIVATE);
	 										SharedPreferences.Editor editor = prefs.edit();
	 										editor.putFloat("O_RX", (float)Rx);
	 										editor.putFloat("O_RY", (float)Ry);
	 										editor.commit();
	 								} 
	 						}).setNegativeButton(getString(R.string.btn_cancel),
	 								new DialogInterface.OnClickListener() {
	 									@Override
	 									public void onClick(DialogInterface dialog,
	 											int which) {
	 								}
	 					}).show();
		 		}
		});
		
		// Opens the Setting screen; onResume re-reads preferences when the user returns.
		btn_setting.setOnClickListener(new View.OnClickListener() {

			@Override
		 	public void onClick(View v)
		 	{
				switch_submenu = false;
	 			ly_submenu.startAnimation(an_fadeout);
		 		startActivity(new Intent(LevelMain.this, Setting.class));
		 	}
		});
		
		// When fade-in ends the submenu is visible, and when fade-out ends it is invisible;
		// onKeyDown checks that real visibility.
		an_fadein.setAnimationListener(new Animation.AnimationListener() 
	    {
	    	public void onAnimationEnd(Animation animation) 
	    	{
	    		ly_submenu.setVisibility(View.VISIBLE);
	    	}

	    	public void onAnimationRepeat(Animation animation) { }

	    	public void onAnimationStart(Animation animation) 
	    	{
	    		ly_submenu.setVisibility(View.INVISIBLE);
	    	}
	    });
	    
	    an_fadeout.setAnimationListener(new Animation.AnimationListener() 
	    {
	    	public void onAnimationEnd(Animation animation) 
	    	{
	    		ly_submenu.setVisibility(View.INVISIBLE);
	    	}

	    	public void onAnimationRepeat(Animation animation) { }

	    	public void onAnimationStart(Animation animation) 
	    	{
	    		ly_submenu.setVisibility(View.VISIBLE);
	    	}
	    });
	  
	}
  
  		@Override
  	    public boolean onKeyDown(int keyCode, KeyEvent event) 
  	    {
  	        // Back closes the submenu if it is open, otherwise it needs two presses within the
  	        // tick window to quit.
  	        switch(keyCode) 
  	        {
	  	        case KeyEvent.KEYCODE_BACK:
	  	        	{
  	        			if (switch_submenu)
  	        			{
  	        				// The fade-out plays only if the submenu is actually showing.
  	        				if (ly_submenu.getVisibility() == View.VISIBLE)
  	        				{
  	        					ly_submenu.startAnimation(an_fadeout);
  	        				}
  	        				switch_submenu = false;
  	        			}
  	        			else
  	        			{
  	        				// The second press stops all three timers before the process is ended.
  	        				if (switch_quit)
      	        			{
      	        				mainTimer.cancel();
      	        				secondTimer.cancel();
      	        				soundTimer.cancel();
      	        				moveTaskToBack(true);
      	        				finish();
      	        				System.exit(0);
      	        			}
      	        			else
      	        			{
      	        				Toast.makeText(this, getString(R.string.msg_quit), Toast.LENGTH_SHORT).show();
      	        				switch_quit = true;
      	        			}
  	        			}
	        		}

	        	break;
  	        }
  	        // Every key is reported as handled, including keys other than Back.
  	        return true;
  	    }
  	
		/**
		 * Shown only while no rating has been recorded (switch_start false).
		 */
		private void startMsg() {
			if (!switch_start)
			{
				AlertDialog.Builder aDialog = new AlertDialog.Builder(LevelMain.this);

				aDialog.setTitle(getString(R.string.btn_star))
						.setMessage(getString(R.string.msg_star))
						.setPositiveButton(getString(R.string.btn_star),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) 
									{	
										// Starts counting two-second ticks, then opens the store
										// with request code 1001 so the return can be detected.
										switch_startimer = true;
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorsanex.softlevel"));
										startActivityForResult(intent, 1001);
								} 
						}).setNegativeButton(getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
								}
				}).show();
			}
	
		}

	  
	    /**
	     * Keeps nothing while hold is on; otherwise it stores the reading plus the offset for the
	     * timers to read.
	     */
	    @Override
	    public void updateOrientation(int heading, double pitch, double rolling) 
	    {
	    	if (!switch_hold)		//exclusive
	    	{
		    	this.pitch = Rx + pitch;
	    		this.rolling = Ry + rolling;
	    	}
	    }
  
	    /**
	     * Called from Init and again from onResume, so a change made on the settings screen takes
	     * effect when the user comes back.
	     */
	    private void restoreSetting()
	    {
	    	SharedPreferences prefs;
			prefs = getSharedPreferences(Interface_.PREF_NAME, Context.MODE_PRIVATE);
			
			// SharedPreferences.getFloat throws ClassCastException when the stored value is not a
			// float, so the catch reads the offsets as ints instead.
			try
			{
		    	this.Rx = prefs.getFloat("O_RX",0);   
		    	this.Ry = prefs.getFloat("O_RY",0);
			}
			catch(Exception e)
			{
		    	this.Rx = prefs.getInt("O_RX",0);   
		    	this.Ry = prefs.getInt("O_RY",0);
			}
	    	
	    	// O_START and O_SEVEN are written by StarProcess and decide whether the banner stays
	    	// hidden.
	    	this.switch_start = prefs.getBoolean("O_START",false); 	// 시작 여부
	    	this.dateSetted = prefs.getLong("O_SEVEN",0); // 시작 날자
	    	now_skin = prefs.getInt("O_SKIN",0); //skin
	    	switch_sound = prefs.getBoolean("O_SOUND",false); 
	    }
	    
	    
	    /**
	     * Sets the offset so the current reading becomes zero. Old Rx 2 and raw 3 give pitch 5;
	     * the new Rx is -5 + 2 = -3, and the next reading is 3 - 3 = 0.
	     */
	    public void ResetXY()
	    {
	    	double oldrx = this.Rx, oldry = this.Ry;
	    	
	    	Rx = 0.0;
	    	Ry = 0.0;
	    	
	    	Rx = -this.pitch + oldrx;
	    	Ry = -this.rolling + oldry;
	    }
	    
	    /**
	     * Clears only the in-memory offsets; the saved values stay as they were.
	     */
	    public void ResetXYsetting()
	    {
	    	Rx = 0.0;
	    	Ry = 0.0;
	    }
	    
	    /**
	     * Records the rating flag and the current getYYMMDD() value, then hides the banner at
	     * once.
	     */
	    public void StarProcess()
	    {
	    	SharedPreferences prefs = getSharedPreferences(Interface_.PREF_NAME, Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("O_START", true);
			editor.putLong("O_SEVEN", getYYMMDD());
			editor.commit();

			Toast.makeText(this, getString(R.string.msg_star_ok), Toast.LENGTH_SHORT).show();

			btn_getpro.setText(getString(R.string.btn_addelete));
			Adlayout.setVisibility(View.GONE);
			switch_noad = true;
	    }
	    
	    
	    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
	    	super.onActivityResult(requestCode, resultCode, data);
	        
	        // Returning from the store stops the counter; more than 4 ticks, at least about 10 s
	        // away, counts as rated.
	        if (requestCode == 1001)
	        {
	        	switch_startimer = false;
	        	if (cnt_star > 4)
	        	{
	        		StarProcess();
	        	}
	        }
	    }
	    @Override
	    protected void onDestroy()
	    {
	    	// Releases what onCreate started when the screen goes without the double-back exit.
	    	((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(orientationListener);
	    	mainTimer.cancel();
	    	secondTimer.cancel();
	    	soundTimer.cancel();
	    	// Drops runnables the timers have already queued, so none of them run after the
	    	// players are released below.
	    	Timer_handler.removeCallbacksAndMessages(null);
	    	if (mpx != null)
	    	{
	    		mpx.release();
	    	}
	    	if (mpy != null)
	    	{
	    		mpy.release();
	    	}
	    	super.onDestroy();
	    }
	    /**
	     * Reloads preferences and applies the chosen skin; a skin value other than 0 or 1 leaves
	     * the current images unchanged.
	     */
	    @Override
	    protected void onResume()
	    {
	    	super.onResume();
	    	
	    	restoreSetting();		//settings may have changed
	    	// Skin 0 uses the range images on the back base layers and hides the front range
	    	// images; skin 1 does the reverse.
	    	switch(now_skin)
	    	{
	    		case 0:{
	    					img_ball.setImageResource(R.drawable.skinburble_center_ball);
	    					img_base.setImageResource(R.drawable.skinburble_level_base);
	    					img_bottomball.setImageResource(R.drawable.bottom_ball);
	    					img_bottomrange.setImageResource(R.drawable.alpha0);
	    					img_leftball.setImageResource(R.drawable.left_ball);
	    					img_leftrange.setImageResource(R.drawable.alpha0);
	    					img_top.setImageResource(R.drawable.skinburble_level_top);
	    					//front
	    					img_leftbase.setBackgroundResource(R.drawable.skinburble_level_left_base);
	    					img_bottombase.setBackgroundResource(R.drawable.skinburble_level_bottom_base);
	    					//back
	    					img_leftbase_back.setBackgroundResource(R.drawable.skinburble_level_left_base_range);
	    					img_bottombase_back.setBackgroundResource(R.drawable.skinburble_level_bottom_base_range);
	    						
	    					//color
	    					btn_hold.setTextColor(Color.rgb(238, 238, 238));
	    					btn_menu.setTextColor(Color.rgb(238, 238, 238));
	    					displayX.setTextColor(Color.rgb(238, 238, 238));
	    					displayY.setTextColor(Color.rgb(238, 238, 238));
	    					txt_version.setTextColor(Color.rgb(238, 238, 238));
  				
	    				}
	    				break;
	    		case 1:{
		    				img_ball.setImageResource(R.drawable.center_ball);
	    					img_base.setImageResource(R.drawable.level_base);
	    					img_bottomball.setImageResource(R.drawable.bottom_ball);
	    					img_bottomrange.setImageResource(R.drawable.level_bottom_base_range);
	    					img_leftball.setImageResource(R.drawable.left_ball);
	    					img_leftrange.setImageResource(R.drawable.level_left_base_range);
	    					img_top.setImageResource(R.drawable.level_top);
	    					//front
	    					img_leftbase.setBackgroundResource(R.drawable.level_left_base);
	    					img_bottombase.setBackgroundResource(R.drawable.level_bottom_base);
	    					//back
	    					img_leftbase_back.setBackgroundResource(R.drawable.alpha0);
	    					img_bottombase_back.setBackgroundResource(R.drawable.alpha0);
	    						
	    					//color
	    					btn_hold.setTextColor(Color.rgb(238, 238, 238));
	    					btn_menu.setTextColor(Color.rgb(238, 238, 238));
	    					displayX.setTextColor(Color.rgb(238, 238, 238));
	    					displayY.setTextColor(Color.rgb(238, 238, 238));
	    					txt_version.setTextColor(Color.rgb(238, 238, 238));
	    						
	    				}
	    				break;
	    	}
	    }
}
