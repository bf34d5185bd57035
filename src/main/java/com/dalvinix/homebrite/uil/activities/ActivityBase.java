/*
 * Base activity that hosts a main content container, a side menu, and shared helpers for dialogs,
 * toasts, progress indicators and e-mail. onCreate builds the window with sliding disabled.
 * setMenu then picks one of two modes: a fixed menu if the given container view exists, or a
 * sliding menu otherwise. The resulting mIsTabletLandscape flag steers toggle, Back handling and
 * onResume. An optional ActivityNavigator gets the first say on Back and on content switches. The
 * progress dialog helpers share the single mProgress field, and the static database reference is
 * refreshed on resume and cleared on pause.
 */
package com.dalvinix.homebrite.uil.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.DeviceController;
import com.dalvinix.homebrite.bll.helpers.DB;
import com.dalvinix.homebrite.bll.helpers.REST;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;
import com.dalvinix.homebrite.uil.fragments.main.menu.SlidingMenuFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.Locale;

import unnamed.AppManager;
import unnamed.ActivityNavigator;

/**
 * Subclasses pass a title resource to the constructor; it is applied in onCreate through
 * setTitle(int), which uppercases it.
 */
public class ActivityBase extends SlidingFragmentActivity {
	/**
	 * isRunning is true only between onStart and onStop and gates the fragment swap in
	 * switchContent; mIsTabletLandscape is set by setMenu.
	 */
	protected boolean isRunning, mIsTabletLandscape;

	protected final String TAG = ActivityBase.class.getSimpleName();

	protected Handler mHandler;
	protected ProgressDialog mProgress;
	/**
	 * Static, so one reference is shared by every instance; any instance's onPause nulls it for
	 * all until a resume or openDB assigns it again.
	 */
	protected static DB database;
	/**
	 * Window brightness uses a 0 to 1 scale, so 1.0f is the maximum.
	 */
	protected static final float SCREEN_BRIGHTNESS_FULL = 1.0f;

	/**
	 * Resource id of the title, resolved and uppercased in onCreate.
	 */
	protected int mTitleRes;
	protected ActivityNavigator mController;
	protected SlidingMenu mSlidingMenu;
	/**
	 * View id of the main content container; set in onCreate and used by swapFragment and
	 * pushFragment.
	 */
	protected int mFragmentContainer;
	protected SlidingMenuFragment mSlidingMenuFragment;

	public ActivityBase(int titleRes) {
		mTitleRes = titleRes;
	}

	// ----------------------------------
	// Public Static Methods
	// ----------------------------------
	public interface OnPromptDismissedListener {
		/**
		 * Receives the EditText contents when OK is pressed in prompt; Cancel produces no
		 * callback.
		 */
		public void onPromptDismissed(String result);
	}

	/**
	 * Window attributes are changed on the UI thread via runOnUiThread, so any thread may call
	 * this; a null activity is ignored.
	 */
	public static void setScreenBrightness(final Activity activity, final float value) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
					layout.screenBrightness = value;
					activity.getWindow().setAttributes(layout);
				}
			});
		}
	}

	// ----------------------------------
	// Public Overriden Properties
	// ----------------------------------
	@Override
	public void setTitle(CharSequence title) {
		// Locale.US keeps the uppercasing independent of the device locale; a null title throws
		// here.
		super.setTitle(title.toString().toUpperCase(Locale.US));
	}

	@Override
	public void setTitle(int titleId) {
		// Resolves the resource first so both overloads end in the same uppercased form.
		String title = getResources().getString(titleId);
		super.setTitle(title.toUpperCase(Locale.US));
	}

	// ----------------------------------
	// Public Overriden Methods
	// ----------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state means the framework does not restore earlier
		// fragments; content is rebuilt on each creation.
		super.onCreate(null);
		// requestFeature must run before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminate(true);
		setProgressBarIndeterminateVisibility(false);
		setContentView(R.layout.main_fragment_container);
		mFragmentContainer = R.id.main_container;
		setBehindContentView(R.layout.activity_menu_frame);
		setTitle(mTitleRes);
		mHandler = new Handler();
		mSlidingMenu = getSlidingMenu();
		// Sliding stays off until setMenu chooses a menu mode.
		mSlidingMenu.setSlidingEnabled(false);
	}

	/**
	 * Call after the layout is set: if containerID is found, the menu lives in that view and
	 * cannot slide; otherwise a sliding menu is built.
	 */
	public void setMenu(int containerID) {
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setSlidingEnabled(false);
		if (findViewById(containerID) != null) {
			mIsTabletLandscape = true;
			setupMenu();
		} else {
			mIsTabletLandscape = false;
			setupSlidingMenu();
		}
	}

	protected void openDB() {
		database = AppManager.getDatabase();
	}

	/**
	 * In fixed-menu mode the menu is always on screen, so toggling is skipped.
	 */
	@Override
	public void toggle() {
		if (!mIsTabletLandscape) {
			super.toggle();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int orientation = newConfig.orientation;
		int currentOrientation = newConfig.screenLayout;

		// An open sliding menu is closed before the change is passed to the superclass.
		if (mSlidingMenu.isMenuShowing()) {
			showContent();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	protected void onStart() {
		super.onStart();
		this.isRunning = true;
	}

	protected void onStop() {
		super.onStop();
		this.isRunning = false;
	}

	@Override
	protected void onDestroy() {
		// Stops the queue of the REST helper obtained for this context before teardown.
		REST.getInstance(this).stopQueue();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button opens or closes the menu when nothing is on the back stack;
			// otherwise it goes through onBackPressed below.
			if (getFragmentManager().getBackStackEntryCount() < 1) {
				toggle();
			} else {
				onBackPressed();
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;

	}

	/*
	 * Hands the back key release to onBackPressed while the sliding menu is showing.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SlidingMenu sm = getSlidingMenu();
			if (sm.isMenuShowing()) {
				onBackPressed();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// The controller gets the first chance. If it declines, the first Back opens the menu, and
		// a Back while the menu is showing, or in the fixed-menu layout, releases device services
		// and leaves.
		if ((mController == null) || !mController.handleBackPressed()) {
			if (!mIsTabletLandscape && !isSlidingMenuVisible()) {
				toggle();
			} else {
				DeviceController.getInstance().releaseServices();
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onResume() {
		// onResume: refreshes the shared database reference; in fixed-menu mode it also shows the
		// content after 100 ms.
		super.onResume();
		database = AppManager.getDatabase();
		if (mIsTabletLandscape) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					showContent();
				}
			}, 100);
		}
	}

	@Override
	protected void onPause() {
		if (database != null) {
			database = null;
		}
		super.onPause();
	}

	public Handler getHandler() {
		return mHandler;
	}

	// ----------------------------------
	// Public Methods
	// ----------------------------------
	/**
	 * Sets or removes an activity controller.
	 * 
	 * @param controller
	 *            mActivityController or null to remove
	 */
	public void setActivityController(ActivityNavigator controller) {
		mController = controller;
	}

	/**
	 * Returns current activity controller.
	 * 
	 * @return the current activity controller
	 */
	public ActivityNavigator getActivityController() {
		return mController;
	}

	public boolean isSlidingMenuVisible() {
		return (mSlidingMenu != null) && mSlidingMenu.isMenuShowing();
	}

	/**
	 * Works because onCreate requested the indeterminate progress window feature.
	 */
	public void toggleWindowProgress(final boolean show) {
		setProgressBarIndeterminateVisibility(show);
	}

	public void hideWindowProgress() {
		// The spinner is hidden 999 ms after the call, not at once.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(false);
			}
		}, 999);
	}

	/** Switches the main content to the specified Fragment. */
	public void switchContent(final FragmentBase f, final String title, final String name,
			final boolean closeMenu) {
		// The menu toggle is a no-op in fixed-menu mode. With no controller, only the toggle and
		// spinner run and the fragment is not shown.
		if (closeMenu) {
			toggle();
		}
		toggleWindowProgress(true);
		if (mController != null) {
			// Only onFinish matters; the tick bodies are empty. The new content appears about 550
			// ms after the call, and the spinner stops about 150 ms later.
			CountDownTimer tmr = new CountDownTimer(550, 1) {
				@Override
				public void onTick(long millisUntilFinished) {
				};

				@Override
				public void onFinish() {
					runOnUiThread(new Runnable() {
						public void run() {
							/*
							 * Create a timer that will hide the progress bar
							 * 150 milliseconds after it begins
							 */
							CountDownTimer t = new CountDownTimer(150, 1) {
								@Override
								public void onTick(long millisUntilFinished) {
								};

								@Override
								public void onFinish() {
									runOnUiThread(new Runnable() {
										public void run() {
											// Stop progress spinner
											toggleWindowProgress(false);
										}
									});
								};
							};
							/*
							 * First we ask the controller to take the new
							 * content fragment. If it accepts, the new fragment
							 * also replaces the old content while running.
							 */
							if (mController.replaceIfDifferent(f)) {
								// Committing a transaction after the activity stops can throw, so
								// when not running neither the swap nor the spinner timer starts.
								if (isRunning) {
									swapFragment(f, name, true);
									// Start timer to stop spinner next
									t.start();
								}
							} else {
								// The controller declined the fragment, but the spinner is still
								// stopped after 150 ms.
								t.start();
							}
						}
					});
				}
			};
			tmr.start();
		}
	}

	/** Switches the main content to the specified Fragment. */
	public void switchContent(FragmentBase f, String title, String name) {
		// Closes the menu by default.
		switchContent(f, title, name, true);
	}

	/**
	 * With clearBackStack, every entry is popped first; the replace adds no entry, so Back cannot
	 * return to the previous content.
	 */
	public void swapFragment(Fragment fragment, String name, boolean clearBackStack) {
		if (clearBackStack) {
			clearBackstack();
		}
		getFragmentManager().beginTransaction().replace(mFragmentContainer, fragment, name).commit();
		onSwapFragment();
	}

	public void pushFragment(Fragment fragment) {
		this.pushFragment(fragment, null);
	}

	public void pushFragment(Fragment fragment, String name) {
		// The name may be null; it only labels the back stack entry.
		getFragmentManager().beginTransaction().replace(mFragmentContainer, fragment).addToBackStack(name).commit();
		onPushFragment();
	}

	public void onSwapFragment() {
		if (getFragmentManager().getBackStackEntryCount() < 0) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(false);
		} else {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	public void onPushFragment() {
		// commit is asynchronous, so pending transactions run first to make the count include this
		// push. Example: the first push makes the count 1, so the up arrow shows.
		getFragmentManager().executePendingTransactions();
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(false);
		} else {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	public void clearBackstack() {
		FragmentManager fm = getFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops all entries synchronously.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	// ----------------------------------
	// Utility Methods
	// ----------------------------------

	public static final String MIME_PLAIN = "text/plain";
	public static final String MIME_HTML = "text/html";

	public void sendEmail(String recipient, String subject, String content, String MIME_Type) {
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		// A null MIME type falls back to plain text.
		MIME_Type = (MIME_Type == null) ? MIME_PLAIN : MIME_Type;
		mailIntent.setType(MIME_Type);
		// EXTRA_EMAIL expects an array, hence the one-element wrapper.
		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		mailIntent.putExtra(Intent.EXTRA_TEXT, content);
		// The chooser lets the user pick the sending app.
		startActivity(Intent.createChooser(mailIntent, getString(R.string.email_send_email)));
	}

	public void alert(int titleResId) {
		// Shows the title with no message.
		alert(getString(titleResId));
	}

	public void alert(int titleResId, int msgResId) {
		alert(getString(titleResId), getString(msgResId));
	}

	/**
	 * Not cancelable, so only OK closes it; the dialog is dismissed before the optional listener
	 * runs.
	 */
	public void alert(String title, String msg, final OnClickListener listener) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.onClick(dialog, which);
						}
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	public void alert(String title, String msg) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	public void alert(String title) {
		alert(title, null);
	}

	/**
	 * A null listener still closes the dialog when its button is pressed.
	 */
	public void confirm(String title, String msg, String postiveButton,
			OnClickListener positiveListener, String negativeButton,
			OnClickListener negativeListener) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(postiveButton, positiveListener)
				.setNegativeButton(negativeButton, negativeListener)
				.setIcon(android.R.drawable.ic_dialog_info).show();

	}

	public void confirm(String title, String msg, OnClickListener positiveListener,
			OnClickListener negativeListener) {
		// Uses the yes/no string resources as the button labels.
		confirm(title, msg, getString(R.string.yes), positiveListener, getString(R.string.no),
				negativeListener);
	}

	public void confirm(String msg, OnClickListener positiveListener,
			OnClickListener negativeListener) {
		confirm(getString(R.string.confirm_title), msg, positiveListener, negativeListener);
	}

	public void confirm(String msg, OnClickListener positiveListener) {
		confirm(getString(R.string.confirm_title), msg, positiveListener, null);
	}

	public void confirm(OnClickListener positiveListener) {
		confirm(getString(R.string.confirm_title), getString(R.string.confirm_message),
				positiveListener, null);
	}

	/**
	 * With alphaNumeral set, input is restricted by the filter below and capped at 32 characters.
	 */
	public void prompt(boolean alphaNumeral, String title, String msg, String defaultText,
			final OnPromptDismissedListener dismissedListener) {
		final EditText text = new EditText(this);
		text.setText(defaultText);
		text.setSelectAllOnFocus(true);
		text.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		text.requestFocus();
		if (alphaNumeral) {
			InputFilter filter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int length,
						Spanned dest, int dstart, int dend) {
					// The third argument is the end index of the inserted text. If any inserted
					// character is neither a letter, digit nor space, the whole chunk is replaced
					// by "" and nothing is inserted. Example: typing "ab 1" passes, pasting "a-b"
					// is dropped. null keeps the input unchanged.
					for (int i = start; i < length; i++) {
						if (!Character.isLetterOrDigit(source.charAt(i))
								&& !Character.isSpaceChar(source.charAt(i))) {
							return "";
						}
					}
					return null;
				}
			};
			// setFilters replaces any existing filters, so both are set together.
			text.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(32) });
		}
		new AlertDialog.Builder(this)
				.setView(text)
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								// OK passes the current text, including an untouched default, to
								// the listener.
								if (dismissedListener != null) {
									dismissedListener
											.onPromptDismissed(text.getText().toString());
								}
							}
						}).create().show();
	}

	public void prompt(String title, String msg, String defaultText,
			final OnPromptDismissedListener dismissedListener) {
		prompt(false, title, msg, defaultText, dismissedListener);
	}

	/**
	 * duration is in seconds. Above 2, the short toast is shown again at each one-second tick of a
	 * timer of duration*1000 ms (e.g. 5 gives 5000 ms) to keep it visible; 2 or less shows one
	 * short toast.
	 */
	public void toastFor(final String msg, final int duration) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (duration > 2) {
					final Toast toasty = Toast.makeText(ActivityBase.this, msg, Toast.LENGTH_SHORT);
					toasty.show();
					int durationSeconds = duration * 1000;
					new CountDownTimer(durationSeconds, 1000) {
						public void onTick(long millisUntilFinished) {
							toasty.show();
						}

						public void onFinish() {
							toasty.show();
						}
					}.start();

				} else {
					Toast.makeText(ActivityBase.this, msg, Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	public void showProgress(final String title, final String message) {
		// mHandler is created in onCreate, so this works only after that; the dialog appears
		// asynchronously on the handler's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgress = ProgressDialog.show(ActivityBase.this, title, message);
			}
		});
	}

	public void showProgress(final String title, final String message, final int max) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgress = new ProgressDialog(ActivityBase.this);
				mProgress.setTitle(title);
				mProgress.setMessage(message);
				// Horizontal style with setMax shows a determinate bar; setCancelable is applied
				// after show.
				mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgress.setMax(max);
				mProgress.show();
				mProgress.setCancelable(false);
			}
		});
	}

	public void updateProgress(final String title, final String message, final int progress) {
		// Runs on the caller's thread. With no dialog showing, a bar with max 100 is posted and
		// this call's progress is not applied. Example: a first call with 40 shows the bar at 0,
		// and the next call sets 40.
		if ((mProgress != null) && mProgress.isShowing()) {
			mProgress.setTitle(title);
			mProgress.setMessage(message);
			mProgress.setProgress(progress);
		} else {
			showProgress(title, message, 100);
		}
	}

	public void updateProgress(final String title, final String message) {
		// Updates the title and message on the UI thread, or opens a spinner dialog if none is
		// showing.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if ((mProgress != null) && mProgress.isShowing()) {
					mProgress.setTitle(title);
					mProgress.setMessage(message);
				} else {
					showProgress(title, message);
				}
			}
		});
	}

	public void updateProgress(int titleResId, int messageResId) {
		String t = getString(titleResId);
		String m = getString(messageResId);
		updateProgress(t, m);
	}

	public void showProgress(final int title, final int message) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgress = ProgressDialog.show(ActivityBase.this, getString(title),
						getString(message));
			}
		});
	}

	public void showProgress(final String title) {
		showProgress(title, null);
	}

	public void hideProgress() {
		hideProgress(false);

	}

	/**
	 * force dismisses at once and drops the reference; in all cases a showing dialog is dismissed
	 * again after one second.
	 */
	public void hideProgress(boolean force) {
		if (force) {
			if ((mProgress != null) && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			mProgress = null;
		}

		CountDownTimer delayedHideProgress = new CountDownTimer(1000, 1) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				runOnUiThread(new Runnable() {
					public void run() {
						if ((mProgress != null) && mProgress.isShowing()) {
							mProgress.dismiss();
						}
					}
				});
			}

		};

		delayedHideProgress.start();

	}

	public void sendEmail() {
		// Opens the chooser with empty recipient, subject and body.
		sendEmail("", "", "", MIME_PLAIN);
	}

	/**
	 * Gets the versionName from the app's AndroidManifest.xml "version" entry.
	 * 
	 * @return string with the versionName of this apk.
	 */
	public String getVersionName() {
		// Returned if the package lookup fails.
		String appVersionName = "1.0.0";
		try {
			appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		return appVersionName;
	}

	protected void setActionBarTranslation(float y) {
		// Figure out the actionbar height
		int actionBarHeight = getActionBar().getHeight();
		// A hack to add the translation to the views behind the actionbar
		ViewGroup content = ((ViewGroup) findViewById(android.R.id.content).getParent());
		// Each sibling of the content view in its parent is shifted by y. Example with a 56 px
		// action bar: y = -20 shifts siblings up 20 px, and y = -56 or less hides them.
		int children = content.getChildCount();
		for (int i = 0; i < children; i++) {
			View child = content.getChildAt(i);
			if (child.getId() != android.R.id.content) {
				if (y <= -actionBarHeight) {
					child.setVisibility(View.GONE);
				} else {
					child.setVisibility(View.VISIBLE);
					// setTranslationY exists only from API level 11.
					if (Build.VERSION.SDK_INT >= 11) {
						child.setTranslationY(y);
					}
				}
			}
		}
	}

	protected void setupSlidingMenu() {
		// The menu fragment goes into R.id.menu_frame; the commit is asynchronous.
		mSlidingMenuFragment = new SlidingMenuFragment();
		FragmentTransaction t = this.getFragmentManager().beginTransaction();
		t.replace(R.id.menu_frame, mSlidingMenuFragment, SlidingMenuFragment.TAG);
		t.commit();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, dm);
		// The behind offset is the width of content left visible when the menu is open, so the
		// menu is 300 dp wide. Example: 1080 px width at density 3 gives 900 px of menu and an
		// offset of 180 px.
		px = dm.widthPixels - px;

		mSlidingMenu.setEnabled(true);
		mSlidingMenu.setVisibility(View.VISIBLE);
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setSelectorEnabled(true);
		// Set after setBehindOffsetRes, so this value wins.
		mSlidingMenu.setBehindOffset(px);
		setSlidingActionBarEnabled(true);
	}

	protected void setupMenu() {
		// Without R.id.menu_container no menu fragment is added.
		if (findViewById(R.id.menu_container) != null) {
			mSlidingMenuFragment = new SlidingMenuFragment();
			FragmentTransaction t = this.getFragmentManager().beginTransaction();
			t.replace(R.id.menu_container, mSlidingMenuFragment, SlidingMenuFragment.TAG);
			t.commit();
			mSlidingMenu.setEnabled(false);
		}
	}
}
