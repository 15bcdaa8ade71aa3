/*
 * Tests the equalizer dialog and the effect service under Robolectric, with a simulated Equalizer
 * that reports five bands, a -1500..1500 mB range and two presets. The setup method starts the
 * main screen with a headset and opens the dialog. Each test then clicks or key-presses its
 * controls and rereads the saved settings through MySettings. runService starts the service from
 * the screen's next started intent and reads its private effects by reflection. The sliders'
 * background work waits on a paused executor, so it runs only inside runService, after which the
 * main looper is drained.
 */
package hf.proworks.soundboosterpro;

import static hf.proworks.soundboosterpro.MainActivityTest.click;
import static hf.proworks.soundboosterpro.MainActivityTest.notifications;
import static hf.proworks.soundboosterpro.MainActivityTest.start;
import static hf.proworks.soundboosterpro.MainActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest
{
	/** Answers like a device: 5 bands, -1500..1500 mB, two presets whose band levels differ. */
	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends ShadowEqualizer
	{
		/**
		 * Preset names for the name query; their count, two, answers the preset-count query.
		 */
		static final String[] PRESETS = {"Normal", "Rock"};
		/**
		 * Band centres in milliHertz, the unit Equalizer reports: 60000 shows as "60 Hz" and
		 * 3600000 as "3 KHz" in the dialog.
		 */
		static final int[] CENTRES = {60000, 230000, 910000, 3600000, 14000000};
		/**
		 * Read to scale the band levels by whichever preset the effect currently reports.
		 */
		@RealObject Equalizer real;

		/**
		 * Answers the Equalizer parameter queries. The key's first int is the parameter code, and
		 * an 8-byte key adds a band or preset index as its second int.
		 */
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key)
		{
			// Equalizer packs keys and values in native byte order, so both buffers must use it
			// too.
			key.order(ByteOrder.nativeOrder());
			// A 4-byte key carries no index, so arg falls back to 0.
			int arg = 8 == key.limit() ? key.getInt(4) : 0;
			ByteBuffer value = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
			switch (key.getInt(0))
			{
				// Five bands, matching the five CENTRES entries and the five sliders.
				case 0: value.putShort((short) 5); break;
				// Lowest then highest level in millibels; the span of 3000 becomes each slider's
				// maximum.
				case 1: value.putShort((short) -1500).putShort((short) 1500); break;
				// Level = (preset + 1) * 100 * (band - 2). Preset 0 gives -200, -100, 0, 100, 200
				// for bands 0..4, and preset 1 gives -400..400.
				case 2: value.putShort((short) ((real.getCurrentPreset() + 1) * 100 * (arg - 2))); break;
				case 3: value.putInt(CENTRES[arg]); break;
				case 6: value.putShort((short) 0); break;
				case 7: value.putShort((short) PRESETS.length); break;
				// Preset name as bytes, zero-padded to the full 32-byte buffer.
				case 8: value.put(Arrays.copyOf(PRESETS[arg].getBytes(), 32)); break;
				// Any other parameter code gets no answer.
				default: return Optional.empty();
			}
			// Sets the limit to the bytes written and the position to 0, so the caller reads
			// exactly the value.
			value.flip();
			return Optional.of(value);
		}
	}

	/** A device without an equalizer: creating one fails as the platform does for an unsupported type. */
	@Implements(Equalizer.class)
	public static class NoEqualizer extends ShadowEqualizer
	{
		/**
		 * Every attempt to create an Equalizer throws, so the screen finds no equalizer to open.
		 */
		@Implementation
		protected void __constructor__(int priority, int audioSession)
		{
			throw new IllegalArgumentException("Effect type not supported");
		}
	}

	/**
	 * AsyncTask work queues here and runs only when runAll is called, so each test controls when
	 * the sliders' task happens.
	 */
	private final PausedExecutorService sliderTasks = new PausedExecutorService();
	private MainActivity main;
	/**
	 * The dialog opened in setup; null when no dialog was shown.
	 */
	private Dialog eq;

	@Before
	public void openTheEqualizer()
	{
		// Installed before the screen starts, so every AsyncTask the screen creates lands in the
		// paused queue.
		ShadowPausedAsyncTask.overrideExecutor(sliderTasks);
		main = start(true);
		click(main.getWindow().getDecorView(), "Equalizer");
		eq = ShadowDialog.getLatestDialog();
	}

	/** Runs the service from the intent the screen started, then the sliders' task. */
	private ServiceController<BassBoosterEqService> runService()
	{
		// Flags 0 and start id 1; a later startCommand on the same controller passes a new id.
		ServiceController<BassBoosterEqService> service = Robolectric.buildService(BassBoosterEqService.class,
				shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		sliderTasks.runAll();
		// Runs work posted back to the main thread by the task just released.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** The service's own effect, "equalizer" or "bassBooster". */
	private static <T> T effect(ServiceController<BassBoosterEqService> service, String name)
	{
		return ReflectionHelpers.getField(service.get(), name);
	}

	private SeekBar slider(int id)
	{
		return (SeekBar) eq.findViewById(id);
	}

	private void press(int sliderId, int keyCode)
	{
		// A key press moves a SeekBar by its key increment. With max 3000 that defaults to 150
		// (max / 20).
		slider(sliderId).onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void dialogOpensFullScreenWithTheDeviceBandsAndCloses()
	{
		assertTrue(eq.isShowing());
		assertEquals(LayoutParams.MATCH_PARENT, eq.getWindow().getAttributes().width);
		assertEquals(LayoutParams.MATCH_PARENT, eq.getWindow().getAttributes().height);
		assertEquals("60 Hz", text(eq, R.id.eq1TextView));
		assertEquals("3 KHz", text(eq, R.id.eq4TextView));
		assertEquals("14 KHz", text(eq, R.id.eq5TextView));
		// 3000 = 1500 - (-1500), the full reported level range.
		assertEquals(3000, slider(R.id.eq1SeekBar).getMax());
		assertEquals(3000, slider(R.id.eq5SeekBar).getMax());
		eq.findViewById(R.id.closeImageView).performClick();
		assertFalse(eq.isShowing());
	}

	@Test
	@Config(shadows = NoEqualizer.class)
	public void withoutDeviceSupportTheButtonOpensNoDialog()
	{
		// Null because the setup click on "Equalizer" showed no dialog.
		assertNull(eq);
		click(main.getWindow().getDecorView(), "Bass");
		// Bass keeps working without an equalizer.
		assertEquals("100%", text(main, R.id.bassLevelTextView));
	}

	@Test
	public void onOffSwitchTogglesTheEqualizerItsControlsAndTheNotification()
	{
		ImageView onOff = (ImageView) eq.findViewById(R.id.eqOnOffImageView);
		// Cleared so the service check below sees only a start caused by the switch.
		shadowOf(main).clearStartedServices();
		onOff.performClick();
		assertTrue(new MySettings(main).eqEnabled);
		assertEquals(R.drawable.on, shadowOf(onOff.getDrawable()).getCreatedFromResId());
		// Switching on first shows "Custom", before any preset is picked.
		assertEquals("Custom", text(eq, R.id.presetTextView));
		assertTrue(eq.findViewById(R.id.dropImageView).isEnabled());
		assertTrue(slider(R.id.eq3SeekBar).isEnabled());
		assertEquals(1, notifications(main).size());
		assertNotNull(shadowOf(main).getNextStartedService());

		onOff.performClick();
		assertFalse(new MySettings(main).eqEnabled);
		assertEquals(R.drawable.off, shadowOf(onOff.getDrawable()).getCreatedFromResId());
		assertEquals("Off", text(eq, R.id.presetTextView));
		assertFalse(eq.findViewById(R.id.dropImageView).isEnabled());
		assertFalse(slider(R.id.eq3SeekBar).isEnabled());
		assertTrue(notifications(main).isEmpty());
	}

	@Test
	public void presetButtonStepsThroughTheDevicePresetsAndTheServiceAppliesThem()
	{
		eq.findViewById(R.id.eqOnOffImageView).performClick();
		String[] labels = {"Normal", "Rock", "Custom"};
		// Progress = level + 1500. Normal reports preset 0, so band 0 is -200 and the slider reads
		// 1300. Rock reports preset 1, so band 0 is -400 and the slider reads 1100. Custom reads
		// 1500.
		int[] firstBand = {1300, 1100, 1500};
		for (int step = 0; step < labels.length; step++)
		{
			eq.findViewById(R.id.dropImageView).performClick();
			assertEquals(labels[step], text(eq, R.id.presetTextView));
			// The stored preset cycles 1, 2, 0, with Custom kept as 0.
			assertEquals((step + 1) % 3, new MySettings(main).eqPreset);
			Equalizer device = effect(runService(), "equalizer");
			assertTrue(device.getEnabled());
			assertEquals(firstBand[step], slider(R.id.eq1SeekBar).getProgress());
			// Custom has no device preset to compare.
			if (step < 2)
				assertEquals(step, device.getCurrentPreset());
		}
	}

	@Test
	public void movingABandSavesCustomLevelsThatTheServiceSets()
	{
		eq.findViewById(R.id.eqOnOffImageView).performClick();
		// One click picks Normal; after runService the sliders read 1300, 1400, 1500, 1600, 1700.
		eq.findViewById(R.id.dropImageView).performClick();
		runService();
		// Band 4 moves from 1600 to 1750, one 150 step, which turns the preset into Custom.
		press(R.id.eq4SeekBar, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("Custom", text(eq, R.id.presetTextView));
		MySettings saved = new MySettings(main);
		assertEquals(0, saved.eqPreset);
		assertArrayEquals(new int[] {1300, 1400, 1500, 1750, 1700}, saved.eqLevels);

		press(R.id.eq2SeekBar, KeyEvent.KEYCODE_DPAD_LEFT);
		// 1400 - 150.
		assertEquals(1250, new MySettings(main).eqLevels[1]);
		Equalizer device = effect(runService(), "equalizer");
		// Progress 1250 - 1500 = -250 mB; band 3 gives 1750 - 1500 = 250.
		assertEquals(-250, device.getBandLevel((short) 1));
		assertEquals(250, device.getBandLevel((short) 3));
	}

	@Test
	public void serviceAppliesTheBassDisablesWhatIsOffAndReArmsWhileOn()
	{
		// The Bass button sets full bass, level 1000.
		click(main.getWindow().getDecorView(), "Bass");
		// Taken before the service runs, so an alarm about 10 s later falls within the 1 s
		// tolerance.
		long now = System.currentTimeMillis();
		ServiceController<BassBoosterEqService> service = runService();
		BassBoost bass = effect(service, "bassBooster");
		assertEquals(1000, bass.getRoundedStrength());
		assertTrue(bass.getEnabled());
		// The equalizer was never switched on, so the service leaves it disabled.
		assertFalse(((Equalizer) effect(service, "equalizer")).getEnabled());
		AlarmManager alarms = (AlarmManager) service.get().getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 10000) < 1000);
		assertEquals(BassBoosterEqService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Cancelled so the next peek shows only what the second start schedules.
		alarms.cancel(alarm.operation);
		click(main.getWindow().getDecorView(), "Bass");
		// Start id 2, now with bass off.
		service.startCommand(0, 2);
		assertFalse(bass.getEnabled());
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}
}
