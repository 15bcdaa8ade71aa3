/*
 * Checks the launch path: StartActivity must start MainActivity and finish, and a MainActivity
 * built from that same intent must open full screen. With fresh settings it must show the bass as
 * "off" and the music volume as current over maximum.
 */
package hf.proworks.soundboosterpro;

import static hf.proworks.soundboosterpro.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
	@Test
	public void launcherOpensTheMainScreenFullScreenWithItsLevels()
	{
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());

		// Built from the captured intent, so the screen is tested as the launcher opens it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The full-screen flag must be set on the window.
		assertTrue(0 != (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN));
		AudioManager audio = (AudioManager) main.getSystemService(MainActivity.AUDIO_SERVICE);
		// No bass has been saved yet, so the dial shows "off".
		assertEquals("off", text(main, R.id.bassLevelTextView));
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				text(main, R.id.volumeLevelTextView));
	}
}
