/*
 * Tests the main screen under Robolectric, and holds the static helpers that the equalizer tests
 * also import. Each test starts a fresh screen, acts on it through touches, clicks or direct
 * calls, and then checks the labels, the settings reread through MySettings, the posted
 * notifications and any started service, activity or dialog. The dial tests trace finger positions
 * through the dial's angle-to-progress formula.
 */
package hf.proworks.soundboosterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The headset state is set before setup, so the screen's creation already sees it.
	 */
	static MainActivity start(boolean headset)
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(headset);
		return controller.setup().get();
	}

	static String text(Object screen, int id)
	{
		// Works for both a Dialog and an Activity; any other object fails the cast.
		View v = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** Clicks the view showing this word, as a user would, so android:onClick joins it. */
	static void click(View root, String word)
	{
		ArrayList<View> found = new ArrayList<View>();
		// Matches any view whose text contains the word, ignoring case.
		root.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first match, and get(0) throws when nothing matches. performClick is true only
		// if a click listener ran, so a word on an unclickable view fails here.
		assertTrue(found.get(0).performClick());
	}

	static List<Notification> notifications(Context context)
	{
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static void touch(View v, float x, float y)
	{
		// A single move event at time 0 with no meta state; the dial turns any touch position
		// straight into progress.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
	}

	@Test
	public void volumeSliderSpansAndSetsTheMusicStream()
	{
		MainActivity main = start(true);
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SeekBar volume = (SeekBar) main.findViewById(R.id.volumeSeekBar);
		assertEquals(max, volume.getMax());
		// A progress set from code must still reach the music stream.
		volume.setProgress(max - 1);
		assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals((max - 1) + "/" + max, text(main, R.id.volumeLevelTextView));
	}

	@Test
	public void turningTheBassDialSetsSavesAndSnapsTheBass()
	{
		MainActivity main = start(true);
		View dial = main.findViewById(R.id.potentiometerView);
		// Sizes after setup has laid the screen out.
		float w = dial.getWidth(), h = dial.getHeight();
		shadowOf(main).clearStartedServices();

		// atan2(w/2 - 0, h/2 - h/2) = π/2, and 1000 * (π/2) / (2π) = 250, shown as 25%.
		touch(dial, 0, h / 2); // a quarter turn clockwise from straight down
		assertEquals("25%", text(main, R.id.bassLevelTextView));
		MySettings saved = new MySettings(main);
		assertTrue(saved.bbEnabled);
		assertEquals(250, saved.bbLevel);
		assertEquals(1, notifications(main).size());
		assertEquals(BassBoosterEqService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

		// One pixel right of bottom centre gives a small negative angle. Adding 2π leaves it just
		// under a full turn, which rounds to 1000 here.
		touch(dial, w / 2 + 1, h); // just short of the end
		assertEquals("100%", text(main, R.id.bassLevelTextView));
		assertEquals(1000, new MySettings(main).bbLevel);

		// Bottom centre gives angle 0, hence progress 0, which switches bass off and drops the
		// notification.
		touch(dial, w / 2, h);
		assertEquals("off", text(main, R.id.bassLevelTextView));
		assertFalse(new MySettings(main).bbEnabled);
		assertTrue(notifications(main).isEmpty());
	}

	@Test
	public void bassButtonTogglesFullBassAndOff()
	{
		MainActivity main = start(true);
		View root = main.getWindow().getDecorView();
		click(root, "Bass");
		assertEquals("100%", text(main, R.id.bassLevelTextView));
		MySettings saved = new MySettings(main);
		assertTrue(saved.bbEnabled);
		assertEquals(1000, saved.bbLevel);
		click(root, "Bass");
		assertEquals("off", text(main, R.id.bassLevelTextView));
		assertFalse(new MySettings(main).bbEnabled);
	}

	@Test
	public void notificationStaysWhileAnEffectIsOnAndOpensTheLauncher()
	{
		MainActivity main = start(true);
		View root = main.getWindow().getDecorView();
		click(root, "Bass");
		List<Notification> posted = notifications(main);
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Booster enabled", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification must be ongoing while an effect is on.
		assertTrue(0 != (n.flags & Notification.FLAG_ONGOING_EVENT));
		assertEquals(StartActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		click(root, "Bass");
		assertTrue(notifications(main).isEmpty());
	}

	@Test
	public void headphoneTipShowsWithoutAHeadsetUntilStopped()
	{
		start(true);
		// A headset is present, so no tip appears.
		assertNull(ShadowDialog.getLatestDialog());
		start(false);
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertTrue(text(tip, R.id.textView1).startsWith("For maximum results"));
		tip.findViewById(R.id.gotItButton).performClick();
		assertFalse(tip.isShowing());

		start(false);
		tip = ShadowDialog.getLatestDialog();
		// Choosing stop must keep the tip away on later starts.
		tip.findViewById(R.id.stopItButton).performClick();
		assertFalse(tip.isShowing());
		// Forgets the last dialog, so null below means the new start opened none.
		ShadowDialog.reset();
		start(false);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void firstBackAsksForARatingAndTheNextLeaves()
	{
		MainActivity main = start(true);
		main.onBackPressed();
		// The first back shows the rating prompt instead of closing.
		assertFalse(main.isFinishing());
		Dialog rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.maybe_later).performClick();
		assertFalse(rate.isShowing());
		main.onBackPressed();
		assertTrue(main.isFinishing());

		main = start(true);
		main.onBackPressed();
		// Choosing to rate opens the store page for this package.
		ShadowDialog.getLatestDialog().findViewById(R.id.i_love_it).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=hf.proworks.soundboosterpro", store.getDataString());
		main = start(true);
		main.onBackPressed();
		// Once rated, the first back closes the screen with no prompt.
		assertTrue(main.isFinishing());
	}

	@Test
	public void bassLevelSurvivesARestartOfTheScreen()
	{
		MainActivity main = start(true);
		// The same left-middle touch as the dial test, giving 250.
		touch(main.findViewById(R.id.potentiometerView), 0, main.findViewById(R.id.potentiometerView).getHeight() / 2f);
		assertEquals("25%", text(start(true), R.id.bassLevelTextView));
	}
}
