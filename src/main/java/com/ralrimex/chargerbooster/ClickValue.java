package com.ralrimex.chargerbooster;

/**
 * Static flags outlive activity recreation and are shared with the battery receiver.
 */
public class ClickValue {

	// global variable for click
	static boolean isClicked = false;
	// global variable for charging status
	static boolean chargingStatus;

}
