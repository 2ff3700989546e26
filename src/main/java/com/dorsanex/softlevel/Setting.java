/*
 * Lets the user pick a round skin and toggle sound, then on OK stores both in the
 * Interface_.PREF_NAME preferences and mirrors the sound choice into LevelMain.switch_sound before
 * closing. The spinner listener keeps the chosen index in s_position, which OK writes as O_SKIN.
 * Cancel closes without writing anything. Reset zeroes the stored O_RX and O_RY values and sets
 * LevelMain.switch_resetXY, leaving the screen open. The info button opens a market page only when
 * Interface_.Switch_Google is set.
 */
package com.dorsanex.softlevel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

public class Setting extends Activity {

	Button btn_ok;
	Button btn_cancel;
	Button btn_info;	
	Button btn_reset;

	Spinner spn_skin;
	CheckBox chk_sound;
	/**
	 * Index of the skin chosen in the spinner; it stays 0 until onItemSelected reports a position,
	 * and it is what OK saves as O_SKIN.
	 */
	int s_position = 0;
	String[] SKINS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		
		// Order matters: spinner position 0 is the bubble skin and 1 the normal skin, and that
		// position is what gets stored as O_SKIN and restored from LevelMain.now_skin.
		SKINS = new String[] {
				getString(R.string.skin_bubble),
				getString(R.string.skin_normal) };
		
		Toast.makeText(this, this.getString(R.string.msg_noad) , Toast.LENGTH_SHORT).show();


		btn_info  = (Button) findViewById(R.id.btn_info);

		btn_reset = (Button) findViewById(R.id.btn_reset);
		btn_ok     = (Button) findViewById(R.id.btn_setok);
		btn_cancel = (Button) findViewById(R.id.btn_setcancel);
		chk_sound       = (CheckBox) findViewById(R.id.set_chk_sound);
		spn_skin    = (Spinner) findViewById(R.id.set_spn_roundskin);		

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, SKINS);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The box is only ticked here when sound is on; otherwise it keeps its layout state.
		if( LevelMain.switch_sound )
			chk_sound.setChecked(true);

		spn_skin.setAdapter(adapter);

		// Restore UI state from the current settings
		spn_skin.setSelection( LevelMain.now_skin );

		//-------------------------------------
		//  OK: save settings
		//-------------------------------------
		btn_ok.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Read user preferences
				SharedPreferences prefs = getSharedPreferences(
						Interface_.PREF_NAME, Context.MODE_PRIVATE
						);
				SharedPreferences.Editor editor = prefs.edit(); 		
				editor.putInt("O_SKIN", s_position);

				// Sound settings
				if ( chk_sound.isChecked() )
				{
					editor.putBoolean("O_SOUND", true);
					LevelMain.switch_sound = true;
				}
				else
				{
					editor.putBoolean("O_SOUND", false);
					LevelMain.switch_sound = false;
				}


				// commit writes synchronously, so the values are stored before finish closes the
				// screen.
				editor.commit(); //Save
				finish();
			}});

		//--------------------------------
		//  Cancel the Settings window
		//--------------------------------
		btn_cancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Leaves preferences and LevelMain untouched, so checkbox and spinner changes are
				// dropped.
				finish();

			}});


		//--------------------------------
		//  Reset
		//--------------------------------
		btn_reset.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Read user preferences
				SharedPreferences prefs = getSharedPreferences(
						Interface_.PREF_NAME, Context.MODE_PRIVATE
						);
				SharedPreferences.Editor editor = prefs.edit(); 		

				// Reset to 0, the control offset
				editor.putFloat("O_RX", 0 );
				editor.putFloat("O_RY", 0 );


				editor.commit(); //Save
				// The flag is raised only after the zeroed offsets are committed; the screen stays
				// open and only a toast confirms.
				LevelMain.switch_resetXY = true;
				
				Toast.makeText(Setting.this, Setting.this.getString(R.string.msg_reset_ok) , Toast.LENGTH_SHORT).show();
			}});

		//--------------------------------
		// Spinner listener
		//--------------------------------
		spn_skin.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				s_position =position;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});



		btn_info.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {				
				//-------------------------
				//  Open the pro version in the market
				//-------------------------	
				if(Interface_.Switch_Google)
				{
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.dorsanex.softlevelpro")			
							);
					startActivity(intent);
				}
			}});


	}//end oncreate



}
