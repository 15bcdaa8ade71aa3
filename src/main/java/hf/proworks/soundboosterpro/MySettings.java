/*
 * Holds the booster's settings as public fields backed by the "BassBoosterEQ" preferences. Each
 * group has its own save method; all of them share one editor and commit synchronously.
 * readSettings() reloads every field, using the current values as defaults, except band levels,
 * which default to -1 when never saved. The static levelsReady flag and eqCurrentLevels array are
 * shared within the process by the activity and the service.
 */
package hf.proworks.soundboosterpro;

import android.content.Context;
import android.content.SharedPreferences;

public class MySettings 
{
	private final String APP_NAME = "BassBoosterEQ";
	private SharedPreferences mySettings = null;
	private SharedPreferences.Editor editor;
	
	public boolean showPopupDialog = true; 
	public boolean bbEnabled = false;
	public int bbLevel = 0;
	
	public boolean eqEnabled = false;
	/**
	 * -1 before anything is saved, 0 for Custom, and k for device preset k-1.
	 */
	public int eqPreset = -1;
	public final int EQ_BANDS = 5;

	public static boolean levelsReady = false;
	public static int[] eqCurrentLevels = null;
	public int[] eqLevels = {};

	public MySettings(Context context)
	{
		mySettings = context.getSharedPreferences(APP_NAME, 0);
		editor = mySettings.edit();
		readSettings();
		// Each new instance refills eqCurrentLevels from the saved levels and marks them ready,
		// overwriting whatever the service or another instance left there.
		eqCurrentLevels = new int[EQ_BANDS];
		for (int i=0; i<EQ_BANDS; i++)
		{
			eqCurrentLevels[i] = eqLevels[i];
		}
		levelsReady = true;
	}

	public void readSettings()
	{
		showPopupDialog = mySettings.getBoolean("showPopupDialog", showPopupDialog);
		bbEnabled = mySettings.getBoolean("bbEnabled", bbEnabled);
		bbLevel = mySettings.getInt("bbLevel", bbLevel);
		
		eqEnabled = mySettings.getBoolean("eqEnabled", eqEnabled);
		eqPreset = mySettings.getInt("eqPreset", eqPreset);
		eqLevels = new int[EQ_BANDS];
		
		for (int i=0; i<EQ_BANDS; i++)
		{
			eqLevels[i] = mySettings.getInt("eqLevel" + i, -1);
		}
	}

	public void saveEqSettings()
	{
		editor.putBoolean("eqEnabled", eqEnabled);
		editor.putInt("eqPreset", eqPreset);
		for (int i=0; i<EQ_BANDS; i++)
		{
			editor.putInt("eqLevel" + i, eqLevels[i]);
		}
		editor.commit();
	}

	public void saveBbSettings()
	{
		editor.putBoolean("bbEnabled", bbEnabled);
		editor.putInt("bbLevel", bbLevel);
		editor.commit();		
	}
	
	public void savePopupDialogSettings() {
		editor.putBoolean("showPopupDialog", showPopupDialog);
		editor.commit();
	}
	
	public void saveSettings()
	{
		saveEqSettings();
        saveBbSettings();
        savePopupDialogSettings();
	}
}
