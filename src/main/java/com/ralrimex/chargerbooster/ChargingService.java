/*
 * Service that the activity starts and stops; onBind returns null, so it can't be bound.
 */
package com.ralrimex.chargerbooster;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ChargingService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
