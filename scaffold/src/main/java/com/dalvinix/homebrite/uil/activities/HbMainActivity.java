package com.dalvinix.homebrite.uil.activities;

/**
 * TEMPORARY build scaffold (issue 3): AppManager names this class for its restart intent, and the
 * data layer needs AppManager. The first commit's HbMainActivity stays excluded until the
 * mesh-half screens land; delete this file then.
 */
public class HbMainActivity extends android.app.Activity {
}
