/*
 * Holds process-wide state: the application context, the lazily opened database and the
 * app-restart logic. getInstance creates the single instance on the first call and runs init. init
 * stores a weak reference to the context, installs a logging uncaught-exception handler in front
 * of the previous default, and starts analytics. The static helpers that read the context need
 * getInstance to have run first. getDatabase configures and opens the database once under a class
 * lock, and closeDatabase drops it so the next getDatabase call opens it again.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dalvinix.homebrite.bll.colleagues.AnalyticsController;
import com.dalvinix.homebrite.bll.helpers.DB;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;

import java.lang.ref.WeakReference;

public class AppManager {
	public final static String TAG = AppManager.class.getSimpleName(); 
	
	public final static Integer DB_VERSION = 1;
	
	private static AppManager instance;
	/**
	 * volatile so the unlocked read in getDatabase sees a fully built instance published by
	 * another thread.
	 */
	private static volatile DB database;
	
	/**
	 * The handler that was the default before init; uncaughtHandler passes every exception on to
	 * it after logging.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	
	/**
	 * A weak reference, so getAppContext returns null once the context has been garbage-collected.
	 */
	private static WeakReference<Context> appContextRef;
	
	// private constructor.
    private AppManager() {
	}
	
	/**
	 * Creates the instance and runs init only on the first call; later calls ignore their context
	 * argument.
	 */
	public static AppManager getInstance(Context context) {
   		if ( instance == null) {
   			instance = new AppManager();
			instance.init(context);
		}
	   	   		
    	return instance;
	}

	public void init(Context appContext) {	
		appContextRef = new WeakReference<>(appContext);
		
	   	// The previous default must be saved before it is replaced, because uncaughtHandler
	   	// forwards to it.
	   	defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	   	Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
	   	
	   	AnalyticsController.getInstance().init();
	}
	
	/** Uncaught exception listener.  Can be used to cleanup and/or save data before force-closing the app. */
    private Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler()
    {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable)
        {
        	Logger.error(TAG, "===================================");
        	Logger.error(TAG, "An uncaught exception has occurred!");
        	Logger.error(TAG, "===================================");
        	throwable.printStackTrace();
        	Logger.error(TAG, "===================================");
        	Logger.error(TAG, "===================================");
			// call the default exception handler
			defaultExceptionHandler.uncaughtException(thread, throwable);
	    }
	};
	
	/**
	 * Double-checked locking: the outer null test avoids taking the lock on every call, and the
	 * inner test stops two threads from both configuring the database. DB.configure gets the file
	 * name and DB_VERSION before DB.getInstance is fetched.
	 */
	public static DB getDatabase() {
		if (database == null) {
			synchronized (AppManager.class) {
				if (database == null) {
					DB.configure(getAppContext(), "homebrite.sqlite", DB_VERSION);
					
					DB.setUpgradeListener(new DB.OnDatabaseUpgradeListener() {
						@Override
						public void onDatabaseUpgraded(String databasePath, DB.DatabaseUpgradedStatus status) {
							Logger.info(TAG, "Database upgrade status: %s - %s", databasePath, status);							
						}
					});
					
					database = DB.getInstance();
				}
			}
		}
		
		return database;
	}
	
	/**
	 * Synchronized on the class, like the creation block in getDatabase, so a close cannot run in
	 * the middle of that block.
	 */
	public static synchronized void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}
	}
	
	public static Context getAppContext() { 
		return AppManager.appContextRef.get();
	}	
	
	public static void restartAppDefault() {
		Log.d("restart_trace", "555555");
		restartApp(getAppContext());
	}

	/**
	 * Restarts the app.
	 */
	public static void restartApp(Context context) {
		Log.d("restart_trace", "call restartApp");
		// The relaunch alarm fires 500 ms after this call, and the process is killed right away.
		scheduleRestart(context, 500);
	}

	/**
	 * Restarts the app in N milliseconds.
	 * 
	 * @param countdownMS
	 *            The number of milliseconds to wait.
	 */
	public static void scheduleRestart(Context context, int countdownMS) {
		// The alarm relaunches HbMainActivity countdownMS after now on the elapsed-realtime clock,
		// which wall-clock changes do not affect; e.g. 500 fires half a second later. A null
		// context skips the alarm, but the process is still killed.
		if (context != null) {
			Intent intent = new Intent(context, HbMainActivity.class);
			
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// From API 19, set may be batched and delayed, so setExact keeps the countdown
			// precise.
			if (Build.VERSION.SDK_INT >= 19) {
				am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + countdownMS, pi);
			} else {
				am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + countdownMS, pi);
			}
		}

		killProcess();
	}

	public static void killProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * FEATURE_CAMERA_ANY is true for a front, back or external camera.
	 */
	public static boolean hasCamera() {
		android.content.pm.PackageManager pm = AppManager.getAppContext().getPackageManager();
		return pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY);
	}
	
	public static boolean isKitKatOrLater() {
		// KitKat is API level 19. The API level decides: from Android 9 on, RELEASE is "9".."15",
		// without the dot a version-string parse needs.
		Logger.verbose(TAG, "Android version is: %s", android.os.Build.VERSION.RELEASE);
		return android.os.Build.VERSION.SDK_INT >= 19;
	}
}
