package com.dalvinix.homebrite.bll.colleagues;

/**
 * TEMPORARY build scaffold (issue 3): only what AppManager.init calls. The first commit's
 * AnalyticsController needs the Flurry stand-in and stays excluded until it lands; delete this
 * file then.
 */
public class AnalyticsController {
	private static final AnalyticsController instance = new AnalyticsController();

	public static AnalyticsController getInstance() {
		return instance;
	}

	public void initialize() {
	}
}
