/*
 * Background service that applies the saved equalizer and bass boost to the global output mix.
 * Each start re-reads the preferences through MySettings and then turns each effect on with its
 * saved values or off. While an effect is on, it sets an alarm that starts the service again ten
 * seconds later, so the settings keep being reapplied. After each pass it sets
 * MySettings.levelsReady, which the activity's slider task waits for.
 */
package hf.proworks.soundboosterpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.IBinder;

import java.util.Calendar;

public class BassBoosterEqService extends Service
{
	private Equalizer equalizer = null;
	private BassBoost bassBooster = null;
	private Calendar calendar = null;
	private AlarmManager alarmManager = null;
	private MySettings mySettings = null;

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		equalizer = getEqualizer();
		mySettings = new MySettings(this);
		calendar = Calendar.getInstance();
	}

	@Override
	public void onDestroy() 
	{

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startid) 
	{
		checkBoost();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		checkBoost();
		// Sticky, so the system restarts the service after killing it and checkBoost() runs again;
		// the intent is not read.
		return START_STICKY;
	}    

	private void checkBoost()
	{
		mySettings.readSettings();

		try
		{
			// check equalizer
			if (mySettings.eqEnabled)
			{
				setEqualizer();
				setNextUpdate();
			}
			else
			{
				if (null == equalizer)
					equalizer = getEqualizer();

				if (null != equalizer)
					equalizer.setEnabled(false);
			}

			// check bass boost
			if (mySettings.bbEnabled)
			{
				boostBass();
				setNextUpdate();
			}
			else
			{
				if (null == bassBooster)
					bassBooster = getBassBooster();

				if (null != bassBooster)
					bassBooster.setEnabled(false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Set even when an effect call threw, so a waiting slider task is released either way;
		// eqCurrentLevels then holds whatever was written before the failure.
		MySettings.levelsReady = true;
	}

	private void setNextUpdate()
	{
		Intent serviceIntent = new Intent(getApplicationContext(), BassBoosterEqService.class);

		// Request code 0 with the same intent yields the same PendingIntent, so each call replaces
		// the pending alarm instead of adding another.
		PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, 0);

		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 10);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
	}


	/************************************************************************************************
	 * Equalizer
	 ***********************************************************************************************/
	public Equalizer getEqualizer()
	{
		Equalizer eq = null;
		try
		{
			// Priority 102 on audio session 0, which attaches the effect to the global output mix;
			// if this throws, null is returned and callers skip the effect.
			eq = new Equalizer(102, 0);
		}
		catch(Exception e)
		{
		}
		return eq;
	}

	public void setEqualizer()
	{
		if (null == equalizer)
			equalizer = getEqualizer();

		if (null != equalizer)
		{
			// set preset
			if (0 < mySettings.eqPreset)
			{
				// Preset 0 is the Custom entry of the activity's list, so eqPreset k selects
				// device preset k-1. The resulting band levels are stored offset by the range
				// minimum so they match slider positions: range -1500..1500 and level 300 give
				// 1800.
				equalizer.usePreset((short) (mySettings.eqPreset - 1));
				for (short i=0; i<mySettings.EQ_BANDS; i++)
				{
					MySettings.eqCurrentLevels[i] = equalizer.getBandLevel(i) - equalizer.getBandLevelRange()[0];
				}
			}
			else
			{
				// use saved levels
				for (short i=0; i<mySettings.EQ_BANDS; i++)
				{
					// Reverses that offset: a saved position of 1500 with minimum -1500 gives a
					// band level of 0 millibels.
					equalizer.setBandLevel(i, (short) (mySettings.eqLevels[i] + equalizer.getBandLevelRange()[0]));
					MySettings.eqCurrentLevels[i] = mySettings.eqLevels[i];
				}
			}
			equalizer.setEnabled(true);
		}
	}

	/************************************************************************************************
	 * Bass Boost
	 ***********************************************************************************************/
	public BassBoost getBassBooster()
	{
		BassBoost bb = null;
		try
		{
			bb = new BassBoost(5,0);
		}
		catch(Exception e)
		{
		}
		return bb;
	}

	public void boostBass()
	{
		if (null == bassBooster)
			bassBooster = getBassBooster();

		if (null != bassBooster)
		{
			bassBooster.setStrength((short) mySettings.bbLevel);
			bassBooster.setEnabled(true); 
		}
	}
}
