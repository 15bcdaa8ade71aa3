/*
 * Main screen with a music-volume slider, a bass dial and an equalizer dialog. Each control writes
 * its value into a MySettings instance, saves it to preferences and then starts
 * BassBoosterEqService. The service re-reads those preferences and applies them, so saving must
 * come before the service start. checkNotification() keeps an ongoing notification while either
 * effect is on. For preset changes, the activity clears MySettings.levelsReady before starting the
 * service. SlidersTask then waits for the service to set it again before copying the applied
 * levels into the sliders.
 */
package hf.proworks.soundboosterpro;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import hundred.five.tools.ads.HfAds;

public class MainActivity extends Activity {
	private Dialog eqDialog = null, popupDialog;
	private Vibrator vib = null;
	private MySettings mySettings = null;
	private SeekBar volume = null;
	private AudioManager audio = null;
	private PotentiometerView potentiometer = null;
	/**
	 * Top of the dial range: bbLevel runs 0..bassMax and is shown as bbLevel / 10 percent.
	 */
	private int bassMax = 1000;
    private TextView bassLevel = null, volumeLevel = null;
    private int[] eqSliders = {R.id.eq1SeekBar, R.id.eq2SeekBar, R.id.eq3SeekBar, R.id.eq4SeekBar, R.id.eq5SeekBar};
    private int[] eqLabels = {R.id.eq1TextView, R.id.eq2TextView, R.id.eq3TextView, R.id.eq4TextView, R.id.eq5TextView};
    private ImageView dropButton = null;
    private TextView presetLabel = null;
    private String[] presetList = null;
    private AppRater appRater = null;
    private HfAds hfAds = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		 // set fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        hfAds = new HfAds(this, new HfAds.OnSplashClose() {
        	@Override
        	public void onSplashClose() {
        	};
        });

		setContentView(R.layout.activity_main);

		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mySettings = new MySettings(this);
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);

		appRater = new AppRater(MainActivity.this);
		// Must run before any setDisplay() call, because that method writes into the two text
		// views found here.
		initDisplay();

		//  ***** volume *****
		volume = (SeekBar) findViewById(R.id.volumeSeekBar);
		// Slider positions map one to one onto the music stream's volume steps.
		volume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volume.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		volume.setOnSeekBarChangeListener(
				new OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int newLevel, boolean fromUser) 
					{
						audio.setStreamVolume(AudioManager.STREAM_MUSIC,
								newLevel, AudioManager.FLAG_SHOW_UI);
						setDisplay();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
						vib.vibrate(20);
					}
				});
		// *****************************************************


		// set potentiometer listener
		potentiometer = (PotentiometerView)findViewById(R.id.potentiometerView);
		potentiometer.setProgress(mySettings.bbLevel);
		potentiometer.setJag(0 < mySettings.bbLevel);
		potentiometer.setPotentiometerListener(
				new PotentiometerView.PotentiometerListener()
				{
					@Override
					public void onPotentiometerChanged(int progress) 
					{
						// snap to maximum near the end of the dial
						if ((bassMax - (bassMax / 200)) < progress)
							progress = bassMax;

						// With bassMax 1000 the snap threshold above is 995, so a reading of 996
						// becomes 1000. Only level 0 counts as off.
						mySettings.bbLevel = progress;
						mySettings.bbEnabled = 0 != mySettings.bbLevel;

						mySettings.saveBbSettings();

						// display level
						setDisplay();

						checkNotification();
						checkService();
					}
				});

		// Applies the stored bass state at launch: it sets the dial, starts the service and posts
		// or clears the notification.
		updateBass();
		
		//set up equalizer if supported
		try
		{
			// Equalizer creation throws where it isn't supported. Swallowing that keeps the rest
			// of the screen working, and dropping the part-built dialog leaves the button idle.
			initEqDialog();
		}
		catch(Exception e)
		{
			eqDialog = null;
		}
		
		//load ads here
		hfAds.onCreate();
		
		// Either shows the headset popup, whose dismissal loads ads, or loads the ads after one
		// second.
		checkExternealDevice();
		
	}

	private void setSliders()
	{
		(new SlidersTask()).execute();
	}

	/**
	 * Needs eqDialog, presetList and presetLabel to be set already, which is why initEqDialog()
	 * calls it only after building the preset list. While the equalizer is on, eqPreset must be a
	 * valid index into presetList.
	 */
	private void setEqInterface()
	{
		// set preset label
		presetLabel.setText((mySettings.eqEnabled)? presetList[mySettings.eqPreset] : "Off");

		dropButton.setEnabled(mySettings.eqEnabled);
		// set eq seek bars enable state
		for (int i=0; i<mySettings.EQ_BANDS; i++)
		{
			SeekBar sb = (SeekBar) eqDialog.findViewById(eqSliders[i]);
			sb.setEnabled(mySettings.eqEnabled);
		}

		checkNotification();
		checkService();
	}

	private void initEqDialog()
	{
		// get handle to the dialog
		eqDialog = new Dialog(this);

		// remove default title
		eqDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// set content view
		eqDialog.setContentView(R.layout.activity_equalizer);

		// set dialog size
		eqDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// get preset drop button
		dropButton = (ImageView) eqDialog.findViewById(R.id.dropImageView);

		// get preset label
		presetLabel = (TextView) eqDialog.findViewById(R.id.presetTextView);

		// *** on/off switch ***
		final ImageView eqOnOff = (ImageView) eqDialog.findViewById(R.id.eqOnOffImageView);
		eqOnOff.setImageResource((mySettings.eqEnabled)? R.drawable.on : R.drawable.off);
		eqOnOff.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Saved before setEqInterface() starts the service, because the service
						// reads the flag from preferences.
						mySettings.eqEnabled = !mySettings.eqEnabled;
						mySettings.saveEqSettings();
						eqOnOff.setImageResource((mySettings.eqEnabled)? R.drawable.on : R.drawable.off);
						vib.vibrate(30);
						setEqInterface();
					}
				});

		// *** drop button ***
		dropButton.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						vib.vibrate(20);
						//change preset                   
						mySettings.eqPreset++;
						// Cycles through Custom, then each device preset, then back to Custom:
						// with 3 device presets the list has 4 entries, so index 4 wraps to 0.
						if (presetList.length <= mySettings.eqPreset)
							mySettings.eqPreset = 0;
						mySettings.saveEqSettings();
						// Cleared before the service start, so SlidersTask waits until the service
						// has applied the new preset and refilled eqCurrentLevels.
						MySettings.levelsReady = false;
						checkService();
						setSliders();
						setEqInterface();
					}
				});

		//  ***** close button *****
		ImageView close = (ImageView) eqDialog.findViewById(R.id.closeImageView);
		close.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						vib.vibrate(30);
						// close dialog
						eqDialog.dismiss();
					}
				});

		// get equalizer min and max values and number of presets
		Equalizer eq = new Equalizer(111,0);
		short minEq = eq.getBandLevelRange()[0];
		short maxEq = eq.getBandLevelRange()[1];
		short numPresets = eq.getNumberOfPresets();
		// Slot 0 is Custom, so device preset k sits at index k+1; the service undoes this with
		// eqPreset - 1.
		presetList = new String[numPresets + 1];
		presetList[0] = "Custom";
		for (short i=0; i<numPresets; i++)
		{
			presetList[i + 1] = eq.getPresetName(i);
		}

		// *** Equalizer sliders ***
		setEqInterface();
		checkService();
		// Starts the service, then waits in the background for it to apply the levels before
		// filling the sliders.
		setSliders();
		
		if (!mySettings.eqEnabled)
			mySettings.eqPreset = 0;

		for(int i=0; i<mySettings.EQ_BANDS; i++)
		{
			// -1 marks a band that was never saved. 0 - minEq is the slider position of a flat 0
			// millibel band, e.g. 1500 for a range of -1500..1500.
			if (-1 == mySettings.eqLevels[i])
			{
				mySettings.eqLevels[i] = 0 - minEq;
				mySettings.saveEqSettings();
			}

			final SeekBar sb = (SeekBar) eqDialog.findViewById(eqSliders[i]);
			// Sliders run from 0 to maxEq - minEq, and the service adds minEq back to get the band
			// level.
			sb.setMax(maxEq - minEq);
			sb.setProgress(mySettings.eqLevels[i]);
			sb.setOnSeekBarChangeListener(
					new OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
						{
							// only react to changes made by the user
							if (fromUser)
							{
								// if new custom, save preset
								if (0 != mySettings.eqPreset)
								{
									// backup preset
									for (int i=0; i<mySettings.EQ_BANDS; i++)
									{
										// Moving a slider while a device preset is active keeps
										// every current slider position, including the one just
										// moved, as the new Custom levels. Slider updates from
										// SlidersTask arrive with fromUser false and skip this, so
										// applying a preset never turns it into Custom.
										SeekBar sb = (SeekBar) eqDialog.findViewById(eqSliders[i]);
										mySettings.eqLevels[i] = sb.getProgress();
									}

									// set custom
									mySettings.eqPreset = 0;
									presetLabel.setText(presetList[0]);
								}
								else
								{
									// In Custom mode only the moved band changes, and its index
									// comes from the tag set below.
									mySettings.eqLevels[(Integer)seekBar.getTag()] = progress;
								}
								mySettings.saveEqSettings();
								checkService();
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) 
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) 
						{
							vib.vibrate(20);
						}
					});
			// Read back in the listener as the band index.
			sb.setTag(i);
		}

		//  ***** get equalizer frequencies *****
		for (short i=0; i<mySettings.EQ_BANDS; i++)
		{
			TextView tv = (TextView)eqDialog.findViewById(eqLabels[i]);
			// getCenterFreq returns millihertz, so 60000 shows as 60 Hz. Integer division makes
			// 14000 Hz show as 14 KHz and 3600 Hz as 3 KHz.
			int freq = eq.getCenterFreq(i) / 1000;
			if (1000 > freq)
			{
				tv.setText(freq + " Hz");
			}
			else
			{
				tv.setText((freq / 1000) + " KHz");
			}
		}
		// The probe equalizer was needed only for the range, presets and frequencies; the service
		// creates its own instance.
		eq.release();
	}

	public void onEqButtonClick(View view)
	{
		vib.vibrate(30);
		// Null when equalizer setup threw in onCreate, so the button then does nothing but
		// vibrate.
		if (null != eqDialog)
			eqDialog.show();
	}

	private void initDisplay()
	{
		volumeLevel = (TextView)findViewById(R.id.volumeLevelTextView);
		bassLevel = (TextView)findViewById(R.id.bassLevelTextView);
	}

	private void setDisplay()
	{
		// set bass level
		if (0 == mySettings.bbLevel)
		{
			bassLevel.setText("off");
		}
		else
		{
			// Integer division, so 1000 shows as 100% and 995 as 99%.
			bassLevel.setText((mySettings.bbLevel / 10) + "%");
		}

		// set volume level
		volumeLevel.setText(audio.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}

	private void updateBass()
	{
		// set potentiometer reading
		potentiometer.setProgress(mySettings.bbLevel);

		// display level
		setDisplay();

		checkNotification();
		checkService();
	}

	public void onBassClicked(View view)
	{
		vib.vibrate(50);

		// toggle setting
		mySettings.bbEnabled = !mySettings.bbEnabled;

		// on at full, or off at 0, so the dial and display follow
		mySettings.bbLevel = (mySettings.bbEnabled)? bassMax : 0;

		// Saved before updateBass() starts the service, which reads the values from preferences.
		mySettings.saveBbSettings();

		// set potentiometer & display
		updateBass();
	}

	/**
	 * Spins off the UI thread until MySettings.levelsReady is true, then copies
	 * MySettings.eqCurrentLevels into the sliders on the UI thread.
	 */
	private class SlidersTask extends AsyncTask <Void, Integer, Integer>
	{
		SlidersTask()
		{

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) 
		{
			// wait until the service has applied the levels
			while (!MySettings.levelsReady)
			{

			}

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			for(int i=0; i<mySettings.EQ_BANDS; i++)
			{
				final SeekBar sb = (SeekBar) eqDialog.findViewById(eqSliders[i]);
				// Set with fromUser false, so the slider listener leaves eqPreset and the saved
				// levels untouched.
				sb.setProgress(MySettings.eqCurrentLevels[i]);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{

		}
	}

	private void checkNotification()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// cancelAll removes every notification this app has posted, not only the booster one.
		if (!mySettings.bbEnabled && !mySettings.eqEnabled)
			notificationManager.cancelAll();
		else
		{
			Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
			NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(MainActivity.this)
			.setSmallIcon(R.drawable.ic_launcher)
			.setLargeIcon(icon)
			.setAutoCancel(false)
			.setOngoing(true)
			.setContentTitle("Sound Booster Pro")
			.setContentText("Booster enabled")
			.setStyle(new NotificationCompat.BigTextStyle().bigText("Booster enabled"))
			.setDefaults(Notification.DEFAULT_LIGHTS);
			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(getBaseContext(), StartActivity.class);

			PendingIntent resultPendingIntent =PendingIntent.getActivity(this, 0, resultIntent, 0);
			mBuilder.setContentIntent(resultPendingIntent);

			// A fixed id, so each call replaces the same ongoing notification rather than adding
			// another.
			notificationManager.notify(710927,  mBuilder.build());
		}
	}

	private void checkService()
	{
		Intent i= new Intent(this, BassBoosterEqService.class);
		// Called after every saved change. Each call reaches the service's onStartCommand, which
		// reapplies everything from preferences.
		startService(i);
	}

	@Override
	public void onBackPressed()
	{
		// The system back action runs only when HfAds returns true.
		if(hfAds.onBackPressed(appRater))
			super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		hfAds.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		hfAds.onPause();
	}

	private void initPopupDialog() {
		popupDialog = new Dialog(this, R.style.CustomAlertDialog);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupDialog.setContentView(R.layout.popup_dialog);
		
		TextView message = (TextView) popupDialog.findViewById(R.id.textView1);
		message.setText(Html.fromHtml(getString(R.string.for_maximum_results_2_colors)));
		
		// Ads load when the popup closes through either button.
		popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				hfAds.loadAppNext();
			}
		});
		Button btnGotIt = (Button) popupDialog.findViewById(R.id.gotItButton);
		btnGotIt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupDialog.dismiss();
			}
		});
		
		Button btnStopIt = (Button) popupDialog.findViewById(R.id.stopItButton);
		btnStopIt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Persisted, so checkExternealDevice() skips the popup on later launches.
				mySettings.showPopupDialog = false;
				mySettings.savePopupDialogSettings();
				popupDialog.dismiss();
			}
		});
	}
	
	protected void checkExternealDevice() {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The popup appears only when no wired headset is detected and the user has not opted out.
		if (!am.isWiredHeadsetOn() && mySettings.showPopupDialog) {
			initPopupDialog();
			popupDialog.show();
		} else {
			new Handler().postDelayed(new Runnable() {           
		        @Override
		        public void run() {
		        	hfAds.loadAppNext();
		        }
		    }, 1000);
		}
	}

}
