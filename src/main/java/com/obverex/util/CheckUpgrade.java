package com.obverex.util;

/**
 * Decides when the splash screen looks for a newer version: at random, and once per process.
 */
public class CheckUpgrade {

	/**
	 * Static, so it resets only when the process restarts.
	 */
	private static boolean checked = false;

	public static boolean randomCheck() {
		// A 20 percent chance on each call.
		return HelperUtils.randomCheckWithProbability(20);
	}

	public static boolean isChecked() {
		return checked;
	}

	/**
	 * Says whether the latest version code is newer than the current one, and records that the
	 * check was made.
	 */
	public static boolean checkForUpgrade(int latestVersionCode, int currentVersionCode) {
		// Recorded even when no newer version is found.
		checked = true;
		return latestVersionCode > currentVersionCode;
	}
}
