/*
 * Checks the main screen and the screens it opens under Robolectric, each test starting from a
 * fresh launch of the main activity. Clicks and menu items only record intents on the activity's
 * shadow, so tests read the next started intent and build the target activity from it when its
 * content matters. Time moves only when the test idles the main looper, which is how the status
 * text timing and dialog results are observed. The static launch and imageOf helpers are reused by
 * the other test classes here.
 */
package jp.ne.fendano.android.curethestutteringfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.concurrent.TimeUnit;

import jp.ne.fendano.android.curethestutteringfree.pref.CurethestutteringPreference;
import jp.ne.fendano.android.curethestutteringfree.pref.TimingSlidebarDialogPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Used to resolve expected string resources and to reach the default shared preferences the
	 * activities read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() drives create, start and resume, so the returned activity is on screen with its
	 * listeners registered.
	 */
	static CurethestutteringActivity launch() {
		return Robolectric.buildActivity(CurethestutteringActivity.class).setup().get();
	}

	/**
	 * Reads from the drawable's shadow the resource id it was created from, so tests compare
	 * against R.drawable constants instead of pixels.
	 */
	static int imageOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launchShowsIdleScreenAndBlinks() {
		CurethestutteringActivity a = launch();
		assertEquals(R.drawable.micbutton1, imageOf((ImageView) a.findViewById(R.id.micButton)));
		Button help = (Button) a.findViewById(R.id.sendButton);
		assertTrue(help.isEnabled());
		assertEquals(app.getString(R.string.help), help.getText().toString());
		assertTrue(a.findViewById(R.id.adViewMain) instanceof AdView);
		// Only the keep-screen-on bit is tested; other window flags may be set too.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		TextView status = (TextView) a.findViewById(R.id.statusText);
		// The status text is expected to show the started text after 750 ms and to be empty after
		// another 750 ms.
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		assertEquals(app.getString(R.string.status_started), status.getText().toString());
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		assertEquals("", status.getText().toString());
	}

	@Test
	public void helpButtonOpensHelpText() {
		CurethestutteringActivity a = launch();
		// The click only records the intent; the help activity is then built from that same intent
		// to check what it shows.
		a.findViewById(R.id.sendButton).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(CurethestutteringHelp.class.getName(), started.getComponent().getClassName());
		CurethestutteringHelp help = Robolectric.buildActivity(CurethestutteringHelp.class, started).setup().get();
		// Child 0 of the content frame is the inflated layout root, expected to be a ScrollView
		// whose first child is the help TextView.
		ScrollView content = (ScrollView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.help_text), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void settingsSlidersStoreOnOkOnly() {
		CurethestutteringActivity a = launch();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_preference));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(CurethestutteringPreference.class.getName(), started.getComponent().getClassName());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Written before the preference activity is built so the slider dialog opens with 50 as
		// its stored value.
		prefs.edit().putInt("pref_playvol_key", 50).commit();
		CurethestutteringPreference p = Robolectric.buildActivity(CurethestutteringPreference.class, started).setup().get();
		assertTrue(p.findPreference("pref_recoarvol_key") instanceof TimingSlidebarDialogPreference);
		assertTrue(p.findPreference("pref_playvol_key") instanceof TimingSlidebarDialogPreference);

		// List row 1 is the playback slider here; its label is expected to show the stored 50 as
		// 0.5 followed by the seconds unit.
		SeekBar seek = openSlider(p, 1);
		TextView label = (TextView) ((ViewGroup) seek.getParent()).getChildAt(0);
		assertEquals(0.5 + app.getString(R.string.timing_sec), label.getText().toString());
		assertEquals(100, seek.getMax());
		seek.setProgress(70);
		// button1 is the dialog's positive button; idling lets the close and the preference write
		// run before the stored value is read.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(70, prefs.getInt("pref_playvol_key", 0));

		// Reopening shows 70, proving the saved value feeds the next dialog; button2 is the
		// negative button, after which 70 must still be stored.
		seek = openSlider(p, 1);
		assertEquals(70, seek.getProgress());
		seek.setProgress(20);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(70, prefs.getInt("pref_playvol_key", 0));
	}

	/**
	 * Clicks the list row at the given position (also passed as its id), idles so the dialog
	 * appears, then returns the first SeekBar in the latest dialog, or null if it has none.
	 */
	private static SeekBar openSlider(CurethestutteringPreference p, int position) {
		ListView list = p.getListView();
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class);
	}

	/**
	 * Depth-first search that checks a view before its children and returns the first match, or
	 * null when no view in the tree matches.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		// The instanceof test in the loop condition makes leaf views end the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void privacyOpensBrowser() {
		CurethestutteringActivity a = launch();
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_privacy));
		Intent started = shadowOf(a).getNextStartedActivity();
		// The privacy menu item must fire a VIEW intent carrying the policy page address as its
		// data.
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://privacy.example/privacy/curethestutteringfree.html", started.getDataString());
	}

	/**
	 * Launches 100 times; a null latest dialog after a reset means that launch showed no prompt,
	 * and the 5 to 40 band tolerates how often it randomly appears.
	 */
	@Test
	public void ratingPromptOnAboutOneLaunchInFive() {
		AlertDialog prompt = null;
		CurethestutteringActivity shownOn = null;
		int shown = 0;
		for (int i = 0; i < 100; i++) {
			ShadowDialog.reset();
			ActivityController<CurethestutteringActivity> c = Robolectric.buildActivity(CurethestutteringActivity.class).setup();
			ShadowLooper.idleMainLooper();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			if (d != null) {
				shown++;
				prompt = d;
				// The last activity that showed a prompt is kept alive so its dialog stays showing
				// and its started intents can be read.
				shownOn = c.get();
			} else {
				// Activities without a prompt are taken through pause, stop and destroy so
				// launches do not pile up.
				c.pause().stop().destroy();
			}
		}
		assertTrue("shown on " + shown + " of 100 launches", shown >= 5 && shown <= 40);

		assertTrue(prompt.isShowing());
		assertEquals(app.getString(R.string.free_alert1), shadowOf(prompt).getTitle().toString());
		assertEquals(app.getString(R.string.free_alert2), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The positive button only dismisses the prompt and starts nothing.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(prompt.isShowing());
		assertNull(shadowOf(shownOn).getNextStartedActivity());

		// The same dialog is shown again to test the negative button, which must open a store
		// search VIEW intent by package name.
		prompt.show();
		assertEquals(app.getString(R.string.free_alert3), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent market = shadowOf(shownOn).getNextStartedActivity();
		assertNotNull(market);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pname:jp.ne.fendano.android.curethestuttering", market.getDataString());
	}
}
