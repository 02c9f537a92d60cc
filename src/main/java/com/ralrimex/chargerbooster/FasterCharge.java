/*
 * Activity that shows the battery level and plug type from battery broadcasts and toggles a
 * "boost" with a single image button. The battery receiver writes ClickValue.chargingStatus, and
 * the button handler reads both ClickValue flags to start or stop ChargingService and to post or
 * cancel notification 1. Starting also launches a worker thread that fills a progress dialog in
 * random steps, posting each value through mHandler to the UI thread, then shows a "Done" dialog.
 * The ClickValue fields are static, so the button image chosen in onCreate reflects a boost begun
 * before the activity was recreated.
 */
package com.ralrimex.chargerbooster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class FasterCharge extends Activity {

	/**
	 * Lets the anonymous listeners and dialog builders refer to the activity itself.
	 */
	final Context context = this;

	boolean isCharging;
	boolean usbCharge;
	boolean isClicked;

	ImageView button;

	private ProgressDialog mProgress;
	private int mProgressStatus = 0;
	private Handler mHandler = new Handler();
	/**
	 * Volatile because onDestroy sets it on the UI thread while the worker loop reads it, and the
	 * loop must see the change to stop.
	 */
	private volatile boolean mDestroyed;

	Intent i;
	NotificationManager mNotificationManager;
	NotificationCompat.Builder mBuilder;

	final Activity act = this;

	Intent batteryStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_faster_charge);

		// Setting up Start Button's default background onCreate
		button = (ImageView) findViewById(R.id.startCharging);

		// Static state survives recreation, so a running boost shows the stop image.
		if (!ClickValue.isClicked) {
			button.setBackgroundResource(R.drawable.start_button);
		}

		else {
			button.setBackgroundResource(R.drawable.stop_button);
		}
		registerReceiver(mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	public void startCharge(View v) {

		// Vibration Effect
		Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v1.vibrate(30);

		// Both i and mNotificationManager are only assigned here, which is why the receiver
		// rebuilds them when it runs before any click.
		i = new Intent(FasterCharge.this, ChargingService.class);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Branches cover the four combinations of (isClicked, chargingStatus): not started and
		// plugged starts, started and plugged stops, not started and unplugged warns, and started
		// and unplugged stops without changing the image.
		if (!ClickValue.isClicked && ClickValue.chargingStatus) {

			startService(i);

			mProgress = new ProgressDialog(v.getContext());
			mProgress.setCancelable(false);
			mProgress.setMessage("Initialising optimisation...");
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress.setMax(100);
			mProgress.show();
			// Reset so a repeated boost starts from zero rather than from the last run's total.
			mProgressStatus = 0;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Each pass adds 8 to 16, so 100 is passed after 7 to 13 passes of about one
					// second each; the final value can overshoot, e.g. 96 + 16 = 112.
					while (mProgressStatus < 100 && !mDestroyed) {
						mProgressStatus = doWork();

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// The posted runnable reads the field when it runs, so it shows whatever
						// value is current then, not a snapshot.
						mHandler.post(new Runnable() {
							public void run() {
								mProgress.setProgress(mProgressStatus);
							}
						});
						
					}
					mProgress.dismiss();
					// Building and showing the dialog is posted through mHandler, which was
					// created on the UI thread along with the activity.
					mHandler.post(new Runnable() {
						public void run() {
							// A destroyed activity can no longer show a dialog.
							if (mDestroyed) {
								return;
							}
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									context);

							// set dialog message
							alertDialogBuilder
									.setMessage("Done")
									.setCancelable(false)

									.setNegativeButton("Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});

							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();

							// show it
							alertDialog.show();						
						}
					});
				}
			}).start();

			// Setting Button to 'Stop'
			button.setBackgroundResource(R.drawable.stop_button);

			// Successfully Pressed
			ClickValue.isClicked = true;

			// Show Notification
			mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle("Charger Booster")
					.setContentText("Charging is being optimised");
			// Creates an explicit intent for an Activity in app
			Intent resultIntent = new Intent(this, FasterCharge.class);

			// The stack builder object will contain an artificial back stack
			// for the started Activity.
			// This ensures that navigating backward from the Activity leads out
			// of your app to the Home screen.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(FasterCharge.class);

			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
			// replaces its extras.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
					0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			// Id 1 allows the notification to be cancelled later on.
			mNotificationManager.notify(1, mBuilder.build());

		}

		else if (ClickValue.isClicked && ClickValue.chargingStatus) {

			// A new Intent for the same component class stops the instance started earlier.
			stopService(i);
			ClickValue.isClicked = false;
			mNotificationManager.cancel(1);
			button.setBackgroundResource(R.drawable.start_button);
		}

		else if (!ClickValue.isClicked && !ClickValue.chargingStatus) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);

			// set dialog message
			alertDialogBuilder
					.setMessage("Connect charger or USB first")
					.setCancelable(false)

					.setNegativeButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();

		} else {
			stopService(i);
			ClickValue.isClicked = false;

			mNotificationManager.cancel(1);
		}
	}

	// BroadcastReceiver for battery information
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TextView batteryLevel = (TextView) findViewById(R.id.batteryLevel);

			TextView chargeMode = (TextView) findViewById(R.id.chargeMode);

			// The default of -1 applies when the extra is absent and is shown as is.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

			batteryLevel.setText("Battery Level :" + level + "%");

			int chargePlug = intent
					.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

			// USB is tested first, then AC; any other plug value, such as wireless or the -1
			// default, reaches the not-charging block.
			usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

			if (usbCharge) {
				chargeMode.setText("Charge Mode: USB");
				ClickValue.chargingStatus = true;
			}

			else {
				usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
				if (usbCharge) {
					chargeMode.setText("Charge Mode: AC");
					ClickValue.chargingStatus = true;
				}

				else {
					usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
					if (!usbCharge) {
						usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
						if (!usbCharge) {
							chargeMode.setText("Charge Mode:Not Charging");
							ClickValue.chargingStatus = false;
							// Unplugging during a boost does the same cleanup as the stop branch
							// of startCharge, including the button image.
							if(ClickValue.isClicked){
							// the activity may have been recreated since the boost was started
							if (i == null) {
								i = new Intent(FasterCharge.this, ChargingService.class);
							}
							if (mNotificationManager == null) {
								mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							}
							stopService(i);
							mNotificationManager.cancel(1);
							button.setBackgroundResource(R.drawable.start_button);
							}
							// Cleared whether or not a boost was running, so the next click while
							// unplugged shows the warning.
							ClickValue.isClicked = false;
						}
					}
				}
			}
		}
	};

	/**
	 * nextInt(9) returns 0 to 8, so each step is 8 to 16; e.g. 40 with a draw of 3 becomes 51. The
	 * field is updated here and also returned, and the caller assigns the same value back.
	 */
	protected int doWork() {

		Random r = new Random();
		int n = r.nextInt(9)+8;
		mProgressStatus = mProgressStatus + n;
		return mProgressStatus;
	}

	public void aboutApp(View v) {
		AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(context);
		// Inflated with no parent because the dialog supplies the container for the view.
		View dialogView = act.getLayoutInflater().inflate(R.layout.about, null);

		aboutDialogBuilder
			 .setView(dialogView)
		     .setCancelable(false)
		     .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
			     dialog.cancel();
			 }
		     });

		// create alert dialog
		AlertDialog alertDialog = aboutDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once and
	    // the labels fill in on resume.
	    registerReceiver(mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    // Paired with the registration in onResume, so broadcasts stop while the activity is
	    // paused.
	    unregisterReceiver(mBatInfoReceiver);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Ends a running progress thread and closes its dialog, which belong to this activity.
	    mDestroyed = true;
	    // Null when no boost was started in this instance.
	    if (mProgress != null) {
	        mProgress.dismiss();
	    }
	}
}
