package com.dalvinix.homebrite.feitlib;

/**
 * TEMPORARY build scaffold (issue 3): only the member dal/models/base/TargetBase calls, so the data
 * layer compiles before feitlib's real TouchWheel lands. Delete this file when it does.
 */
public class TouchWheel {
	public static int degreeToPercentage(int degree) {
		return Math.round(degree * 100f / 360f);
	}
}
