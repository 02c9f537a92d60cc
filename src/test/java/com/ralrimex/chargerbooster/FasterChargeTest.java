/*
 * Robolectric tests that drive FasterCharge the way a user would: launching it from the manifest's
 * launcher intent, sending battery broadcasts and tapping the start button. Each test then checks
 * the visible and shared results: the button's background drawable, the level and mode texts, the
 * static ClickValue flags, the ChargingService starts and stops, and notification 1. The helpers
 * idle the main looper after each action, so posted work has run before anything is asserted. A
 * battery broadcast must come before a tap whenever the test needs ClickValue.chargingStatus set.
 */
package com.ralrimex.chargerbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FasterChargeTest {

	/**
	 * JUnit makes a new instance for every test, so these fields are fresh each time, but they
	 * point at the single application that Robolectric builds for that test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * The ClickValue fields are static and would otherwise carry one test's boost or charging
	 * state into the next test.
	 */
	@Before
	public void resetFlags() {
		ClickValue.isClicked = false;
		ClickValue.chargingStatus = false;
	}

	/** Starts FasterCharge from the launcher intent that the manifest declares. */
	private FasterCharge launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails here, before any activity is built, if the manifest's launcher entry stops
		// pointing at FasterCharge.
		assertEquals(FasterCharge.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(FasterCharge.class, launcher).setup().get();
	}

	private void battery(FasterCharge activity, int plugged) {
		// The level is always 57, so the expected "57%" text is fixed, and plugged 0 stands for no
		// charger.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 57)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		// Runs the receiver and anything it posted, so the next assertions see the updated views
		// and flags.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(FasterCharge activity) {
		activity.findViewById(R.id.startCharging).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches while a boost that an earlier activity started is on, with its notification 1. */
	private FasterCharge launchDuringABoost() {
		ClickValue.isClicked = true;
		notifications.notify(1, new Notification.Builder(app).setSmallIcon(R.drawable.notification_icon).build());
		return launch();
	}

	private int face(FasterCharge activity) {
		// Identifies the button face by the drawable resource its background was created from,
		// rather than by comparing Drawable objects.
		return shadowOf(activity.findViewById(R.id.startCharging).getBackground()).getCreatedFromResId();
	}

	private String text(FasterCharge activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void assertBoostEnded(FasterCharge activity, int face) {
		// Takes the next recorded stop from the shadow's queue, so each test can check it once
		// after a single ending.
		assertEquals(ChargingService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(notifications).getNotification(1));
		assertEquals(face, face(activity));
		assertFalse(ClickValue.isClicked);
	}

	@Test
	public void launchShowsTheFaceOfTheBoostState() {
		assertEquals(R.drawable.start_button, face(launch()));
		// The second launch reads the flag fresh, so the same activity class shows the stop face
		// when a boost is already on.
		ClickValue.isClicked = true;
		assertEquals(R.drawable.stop_button, face(launch()));
	}

	@Test
	public void batteryBroadcastShowsLevelAndChargeMode() {
		FasterCharge activity = launch();
		battery(activity, BatteryManager.BATTERY_PLUGGED_USB);
		assertEquals("Battery Level :57%", text(activity, R.id.batteryLevel));
		assertEquals("Charge Mode: USB", text(activity, R.id.chargeMode));
		assertTrue(ClickValue.chargingStatus);
		battery(activity, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals("Charge Mode: AC", text(activity, R.id.chargeMode));
		assertTrue(ClickValue.chargingStatus);
		// Plugged 0 maps to the "Not Charging" text and clears chargingStatus, which later gates
		// whether a tap can start a boost.
		battery(activity, 0);
		assertEquals("Charge Mode:Not Charging", text(activity, R.id.chargeMode));
		assertFalse(ClickValue.chargingStatus);
	}

	@Test
	public void tapWhilePluggedStartsABoost() throws InterruptedException {
		FasterCharge activity = launch();
		battery(activity, BatteryManager.BATTERY_PLUGGED_USB);
		tap(activity);

		assertEquals(ChargingService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(R.drawable.stop_button, face(activity));
		assertTrue(ClickValue.isClicked);
		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals("Charger Booster", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Charging is being optimised",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(FasterCharge.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		AlertDialog done = dialogAfter(progress);
		assertEquals("Done", shadowOf(done).getMessage().toString());
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
	}

	/** Waits out the progress thread, which ticks once a second until it reaches 100. */
	private AlertDialog dialogAfter(ProgressDialog progress) throws InterruptedException {
		// The progress runs on a real thread, so the loop sleeps in real time and idles the looper
		// to run what that thread posted. After 75 rounds of 200 ms, about 15 seconds, it gives up
		// and returns null.
		for (int i = 0; i < 75; i++) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is an AlertDialog, so the latest alert stays the progress dialog
			// itself until a new dialog such as "Done" is shown.
			if (latest != progress) {
				return latest;
			}
		}
		return null;
	}

	@Test
	public void recreatingDuringABoostLeavesNoDialogOnTheOldActivity() throws InterruptedException {
		ActivityController<FasterCharge> controller = Robolectric.buildActivity(FasterCharge.class).setup();
		battery(controller.get(), BatteryManager.BATTERY_PLUGGED_USB);
		tap(controller.get());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Destroys the tapped activity and builds a new one while the progress thread is still
		// running.
		controller.recreate();

		assertFalse(progress.isShowing());
		assertNull(dialogAfter(progress));
		// The new activity shows the stop face because ClickValue.isClicked stayed true across the
		// recreate.
		assertEquals(R.drawable.stop_button, face(controller.get()));
	}

	@Test
	public void tapWhilePluggedStopsTheBoost() {
		FasterCharge activity = launchDuringABoost();
		battery(activity, BatteryManager.BATTERY_PLUGGED_AC);
		tap(activity);

		assertBoostEnded(activity, R.drawable.start_button);
	}

	@Test
	public void tapBeforeAnyBatteryNewsStopsTheBoostButKeepsTheFace() {
		FasterCharge activity = launchDuringABoost();
		// With no broadcast yet, chargingStatus is still false from resetFlags, and this tap still
		// ends the boost but leaves the stop face showing.
		tap(activity);

		assertBoostEnded(activity, R.drawable.stop_button);
	}

	@Test
	public void tapWhileUnpluggedAsksForACharger() {
		FasterCharge activity = launch();
		battery(activity, 0);
		tap(activity);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Connect charger or USB first", shadowOf(dialog).getMessage().toString());
		// Nothing was started and nothing was posted, so no service or notification is recorded.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(R.drawable.start_button, face(activity));
	}

	@Test
	public void unplugDuringABoostEndsIt() {
		FasterCharge activity = launchDuringABoost();
		battery(activity, BatteryManager.BATTERY_PLUGGED_USB);
		// A plugged broadcast comes first so that the unplug is a change seen during a running
		// boost.
		battery(activity, 0);

		assertBoostEnded(activity, R.drawable.start_button);
	}

	@Test
	public void aboutShowsTheAboutLayout() {
		FasterCharge activity = launch();
		ArrayList<View> about = new ArrayList<>();
		// Finds the About entry by its shown text anywhere in the window, and the test clicks the
		// first match.
		activity.getWindow().getDecorView().findViewsWithText(about, "About", View.FIND_VIEWS_WITH_TEXT);
		about.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Each of the three strings must appear somewhere in the dialog's view tree.
		for (int id : new int[] { R.string.app_name, R.string.about_us_description1,
				R.string.about_us_description2 }) {
			ArrayList<View> shown = new ArrayList<>();
			dialog.getWindow().getDecorView().findViewsWithText(shown, activity.getString(id),
					View.FIND_VIEWS_WITH_TEXT);
			assertFalse(shown.isEmpty());
		}
	}
}
