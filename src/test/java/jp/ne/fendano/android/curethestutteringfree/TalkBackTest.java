/*
 * Drives microphone-to-earpiece talk-back end to end through the real activity and service. A fake
 * microphone source fills every read with a fixed ramp of samples and records which thread reads;
 * every byte the audio track writes is collected, so tests can check that playback repeats what
 * was recorded. Taps on the mic image start and stop recording, and the test thread polls or joins
 * the background audio thread. The voice-call volume starts at 2 before each test and must be 2
 * again after every stop, while during playback it follows the two slider preferences.
 */
package jp.ne.fendano.android.curethestutteringfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Talk-back through the real activity and the real bound service (see README). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWritingAudioTrack.class)
public class TalkBackTest {
	/**
	 * The voice-call stream whose volume talk-back changes and must restore.
	 */
	private static final int CALL = AudioManager.STREAM_VOICE_CALL;

	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * Filled on the audio thread and read on the test thread; ByteArrayOutputStream synchronizes
	 * its write, size and toByteArray.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/** The service's audio thread, seen when it reads the microphone. */
	private volatile Thread audioThread;
	/**
	 * Size of the latest microphone read in samples; stays 0 until the first read, which
	 * awaitPlayback relies on.
	 */
	private volatile int samplesPerRead;
	/**
	 * Once set, each later read returns ERROR_INVALID_OPERATION, used to end the audio thread and
	 * to test the error path.
	 */
	private volatile boolean micFails;

	@Before
	public void microphoneAndEarpiece() {
		// Each read writes the ramp from index 0, so every read holds the same samples; the 5 ms
		// sleep paces reads, and an interrupt ends the read with ERROR.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				audioThread = Thread.currentThread();
				samplesPerRead = size;
				for (int i = 0; i < size; i++) {
					data[offset + i] = sample(i);
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return AudioRecord.ERROR;
				}
				return micFails ? AudioRecord.ERROR_INVALID_OPERATION : size;
			}
		});
		// ShortWritingAudioTrack turns the service's short writes into bytes, so this receives
		// native-order 16-bit samples in play order.
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));
		// Known starting volume of 2, which awaitStop expects to be restored.
		audio.setStreamVolume(CALL, 2, 0);
	}

	@After
	public void endAudioThread() throws InterruptedException {
		micFails = true;
		if (audioThread != null) {
			audioThread.join(5000);
		}
	}

	/**
	 * Ramp of 257 per step from -3000, e.g. index 0 gives -3000 and 1 gives -2743; the short cast
	 * wraps large values, so 140 gives 32980 - 65536 = -32556.
	 */
	private static short sample(int i) {
		return (short) (i * 257 - 3000);
	}

	/**
	 * Sends a down and an up at (10,10), then idles so work posted by the touch runs.
	 */
	private static void tap(CurethestutteringActivity a) {
		ImageView mic = (ImageView) a.findViewById(R.id.micButton);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper();
	}

	private void awaitPlayback() throws InterruptedException {
		// Waits up to 500 x 10 ms = 5 s for 4 x samplesPerRead bytes, i.e. two full reads of
		// 2-byte samples.
		for (int i = 0; i < 500 && (samplesPerRead == 0 || played.size() < 4 * samplesPerRead); i++) {
			Thread.sleep(10);
		}
		assertTrue("nothing played", samplesPerRead > 0 && played.size() >= 4 * samplesPerRead);
	}

	private void awaitStop() throws InterruptedException {
		// The first idle runs the stop posted on the main looper; after the thread ends, a second
		// idle runs whatever it posted back, before the volume check.
		ShadowLooper.idleMainLooper();
		audioThread.join(5000);
		assertFalse("audio thread still runs", audioThread.isAlive());
		ShadowLooper.idleMainLooper();
		assertEquals(2, audio.getStreamVolume(CALL));
	}

	/**
	 * While recording the mic shows micbutton2 and the help button is disabled; when idle it is
	 * micbutton1 and enabled.
	 */
	private static void assertRecording(CurethestutteringActivity a, boolean recording) {
		ImageView mic = (ImageView) a.findViewById(R.id.micButton);
		assertEquals(recording ? R.drawable.micbutton2 : R.drawable.micbutton1, ScreensTest.imageOf(mic));
		assertEquals(!recording, a.findViewById(R.id.sendButton).isEnabled());
	}

	@Test
	public void tapTurnsTalkBackOnAndOff() throws Exception {
		// Stored before launch so the service reads 50 and 60 when it sets the volume.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("pref_recoarvol_key", 50).putInt("pref_playvol_key", 60).commit();
		CurethestutteringActivity a = ScreensTest.launch();
		tap(a);
		assertRecording(a, true);
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		assertEquals(app.getString(R.string.status_recoading), ((TextView) a.findViewById(R.id.statusText)).getText().toString());
		awaitPlayback();
		// Expected volume is 60 x 50 x max / 10000 with integer division; if the maximum were 7,
		// that gives 21000 / 10000 = 2.
		assertEquals(60 * 50 * audio.getStreamMaxVolume(CALL) / 10000, audio.getStreamVolume(CALL));
		ShortBuffer heard = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer();
		// Sample k must equal sample(k % samplesPerRead): playback repeats each read in order from
		// its first sample, with nothing dropped or reordered.
		for (int k = 0; k < heard.limit(); k++) {
			assertEquals(sample(k % samplesPerRead), heard.get(k));
		}

		tap(a);
		awaitStop();
		assertRecording(a, false);
	}

	@Test
	public void recordingStopsByItselfAfterSixtySeconds() throws Exception {
		CurethestutteringActivity a = ScreensTest.launch();
		tap(a);
		awaitPlayback();
		// With nothing stored, both sliders count as 80, so the volume is 6400 / 10000 of the
		// maximum, truncated.
		assertEquals(80 * 80 * audio.getStreamMaxVolume(CALL) / 10000, audio.getStreamVolume(CALL));
		// Still recording at 59999 ms of looper time and stopped one millisecond later, so the
		// limit is exactly 60000 ms.
		ShadowLooper.idleMainLooper(59999, TimeUnit.MILLISECONDS);
		assertRecording(a, true);
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertRecording(a, false);
		awaitStop();
	}

	@Test
	public void leavingTheScreenStopsRecordingBlinkingAndSensor() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before the activity starts so it can register for proximity while
		// resuming.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		ActivityController<CurethestutteringActivity> c = Robolectric.buildActivity(CurethestutteringActivity.class).setup();
		CurethestutteringActivity a = c.get();
		assertTrue(shadowOf(sensors).hasListener(a));
		tap(a);
		awaitPlayback();

		// Pausing must stop recording, unregister the sensor listener and freeze the status text,
		// which stays the same 750 ms later.
		c.pause();
		awaitStop();
		assertRecording(a, false);
		assertFalse(shadowOf(sensors).hasListener(a));
		TextView status = (TextView) a.findViewById(R.id.statusText);
		String shown = status.getText().toString();
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		assertEquals(shown, status.getText().toString());
	}

	@Test
	public void nearProximityBlocksTaps() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		CurethestutteringActivity a = ScreensTest.launch();

		// A reading of 0 blocks taps: no recording starts, no service is bound and the help button
		// starts nothing.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
		tap(a);
		assertRecording(a, false);
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		a.findViewById(R.id.sendButton).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());

		// A reading of 5 unblocks the screen, so help opens and a tap starts talk-back again.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
		a.findViewById(R.id.sendButton).performClick();
		assertEquals(CurethestutteringHelp.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		tap(a);
		assertRecording(a, true);
		awaitPlayback();
		tap(a);
		awaitStop();
	}

	@Test
	public void failedMicrophoneReadShowsErrorAndGoesIdle() throws Exception {
		CurethestutteringActivity a = ScreensTest.launch();
		tap(a);
		awaitPlayback();
		// The failing read ends the audio thread; the activity must then show the recording error
		// toast and go back to idle.
		micFails = true;
		awaitStop();
		assertEquals(app.getString(R.string.error_recoard), ShadowToast.getTextOfLatestToast());
		assertRecording(a, false);
	}
}
