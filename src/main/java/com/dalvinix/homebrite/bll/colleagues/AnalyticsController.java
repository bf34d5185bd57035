/*
 * Sends app usage events to the Flurry analytics agent. init() configures the agent and registers
 * a listener whose session-start callback sets sessionStarted and logs APPLICATION_OPENED.
 * logEvent forwards an event only once a session is known to be running. The helper methods pick
 * an event from the target's type, its power state and the view, and buildParams then attaches
 * names and counts, reading bulb or group counts from stored records.
 */
package com.dalvinix.homebrite.bll.colleagues;

import android.content.Context;
import android.support.annotation.Nullable;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.TargetBase;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppManager;

public class AnalyticsController {

	/**
	 * Created lazily by getInstance; the static helpers reach it only through startSession.
	 */
	private static AnalyticsController instance;
	/**
	 * Volatile, so the write made in the agent's session callback is seen by any thread that calls
	 * logEvent; nothing resets it to false.
	 */
	private static volatile boolean sessionStarted;

	private Context context;

	/**
	 * Synchronized, so concurrent first calls cannot create two instances.
	 */
	synchronized public static AnalyticsController getInstance() {
		if (null == instance) {
			instance = new AnalyticsController();
		}

		return instance;
	}

	public void init() {
		context = AppManager.getAppContext();

		// With no application context the agent is left unconfigured, and no session callback will
		// set sessionStarted.
		if (context != null) {
			FlurryAgent.setLogEvents(true);
			// Keeps event logging on while turning off the agent's own log output.
			FlurryAgent.setLogEnabled(false);

			FlurryAgent.setCaptureUncaughtExceptions(false);
			FlurryAgent.setReportLocation(true);
			// The listener is registered before FlurryAgent.init, so the first session start is
			// reported to it.
			FlurryAgent.setFlurryAgentListener(new FlurryAgentListener() {
				@Override
				public void onSessionStarted() {
					sessionStarted = true;

					// log application opened event.
					logEvent(AnalyticsEvent.APPLICATION_OPENED);
				}
			});

			String apiKey = context.getString(R.string.flurry_api_key);
			FlurryAgent.init(context, apiKey);
		}
	}

	/** Starts a session when none runs (init again), so the events logged next are kept. */
	public static void startSession() {
		if (!isSessionStarted() && !FlurryAgent.isSessionActive()) {
			getInstance().init();
		}
	}

	public static boolean isSessionStarted() {
		return sessionStarted;
	}

	public static void logEvent(AnalyticsEvent event,
			@Nullable Map<String, String> params) {
		// The event is sent if either the listener has reported a session or the agent says one is
		// active; otherwise it is dropped, not queued.
		if (isSessionStarted() || FlurryAgent.isSessionActive()) {
			// Any exception from the agent is printed and not rethrown to the caller.
			try {
				FlurryAgent.logEvent(event.toString(), params);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void logEvent(AnalyticsEvent event) {
		// The cast selects the Map overload of logEvent.
		AnalyticsController.logEvent(event, (Map<String, String>) null);
	}

	// ---------------------------------- Helpers

	public static void logPowerEvent(TargetBase target, boolean isOn,
			boolean isWheelView) {
		// A LightBulbs target maps to a BULB_ event and any other target to a GROUP_ event. For
		// example, a bulb switched on from the wheel view logs BULB_ON_WHEEL with the current bulb
		// count; the name is passed along, but bulb power events keep only the count. A null
		// target logs nothing.
		if (null != target) {
			AnalyticsEvent powerEvent;
			if (target instanceof LightBulbs) {
				if (isOn) {
					powerEvent = (isWheelView) ? AnalyticsEvent.BULB_ON_WHEEL
							: AnalyticsEvent.BULB_ON_LIST;
				} else {
					powerEvent = (isWheelView) ? AnalyticsEvent.BULB_OFF_WHEEL
							: AnalyticsEvent.BULB_OFF_LIST;
				}
			} else {
				if (isOn) {
					powerEvent = (isWheelView) ? AnalyticsEvent.GROUP_ON_WHEEL
							: AnalyticsEvent.GROUP_ON_LIST;
				} else {
					powerEvent = (isWheelView) ? AnalyticsEvent.GROUP_OFF_WHEEL
							: AnalyticsEvent.GROUP_OFF_LIST;
				}
			}

			logEvent(powerEvent, buildParams(powerEvent, target.getName()));
		}
	}

	public static void logTargetRenamed(TargetBase target) {
		if (null != target) {
			AnalyticsEvent renameEvent;

			if (target instanceof LightBulbs) {
				renameEvent = AnalyticsEvent.BULB_RENAMED;
			} else {
				renameEvent = AnalyticsEvent.GROUP_RENAMED;
			}

			logEvent(renameEvent, buildParams(renameEvent, target.getName()));
		}
	}

	public static void logAddToGroup(String groupName) {
		if (null != groupName) {
			AnalyticsEvent addToGroupEvent = AnalyticsEvent.ADD_TO_GROUP;
			logEvent(addToGroupEvent,
					buildParams(addToGroupEvent, groupName));
		}
	}

	public static void logAddedTags(List<Tags> tags) {
		// Logs one ADD_TO_GROUP event per tag; logAddToGroup skips tags with a null name.
		if (null != tags && !tags.isEmpty()) {
			for (Tags tag : tags) {
				logAddToGroup(tag.getName());
			}
		}
	}


	public static void logAssociatedBulbCount() {
		AnalyticsEvent associationCountEvent = AnalyticsEvent.ASSOCIATED_BULB_COUNT;
		// The name is null, so the only parameter is the bulb count read from the devices records.
		logEvent(associationCountEvent,
				buildParams(associationCountEvent, (String) null));
	}

	// ----------- Build Params Helpers

	@Nullable
	public static Map<String, String> buildParams(AnalyticsEvent event,
			@Nullable String targetName, @Nullable Integer targetCount) {
		// Only events whose requiresParameters is true get keys, and null inputs are skipped. For
		// example, GROUP_ON_LIST with name "Kitchen" and count 3 yields {"group count"="3", "group
		// name"="Kitchen"}, while BULB_RENAMED with a null name yields an empty map.
		HashMap<String, String> params = new HashMap<String, String>();

		if (event.requiresParameters()) {
			switch (event) {
			case BULB_ON_WHEEL:
			case BULB_OFF_WHEEL:
			case BULB_ON_LIST:
			case BULB_OFF_LIST:
			case ASSOCIATED_BULB_COUNT:
				if (null != targetCount) {
					params.put(AnalyticsEvent.PARAM_BULB_COUNT,
							String.valueOf(targetCount));
				}
				break;

			case BULB_RENAMED:
				if (null != targetName) {
					params.put(AnalyticsEvent.PARAM_BULB_NAME, targetName);
				}
				break;

			case GROUP_RENAMED:
			case ADD_TO_GROUP:
				if (null != targetName) {
					params.put(AnalyticsEvent.PARAM_GROUP_NAME, targetName);
				}
				break;

			case GROUP_ON_WHEEL:
			case GROUP_OFF_WHEEL:
			case GROUP_ON_LIST:
			case GROUP_OFF_LIST:
				if (null != targetCount) {
					params.put(AnalyticsEvent.PARAM_GROUP_COUNT,
							String.valueOf(targetCount));
				}

				if (null != targetName) {
					params.put(AnalyticsEvent.PARAM_GROUP_NAME, targetName);
				}
				break;

			default:
				break;
			}
		}


		// An empty map becomes null, so the event is logged without parameters.
		if (params.isEmpty()) {
			params = null;
		}

		return params;
	}

	/**
	 * Looks up the count each event family needs, bulb records for BULB_ power events and
	 * ASSOCIATED_BULB_COUNT, group records for GROUP_ power events, then delegates to the
	 * three-argument overload; every other event gets a null count.
	 */
	@Nullable
	public static Map<String, String> buildParams(AnalyticsEvent event,
			@Nullable String targetName) {
		Map<String, String> params;

		int count;

		switch (event) {
		case BULB_ON_WHEEL:
		case BULB_OFF_WHEEL:
		case BULB_ON_LIST:
		case BULB_OFF_LIST:
		case ASSOCIATED_BULB_COUNT:
			// Get the bulb count
			count = LightBulbs.recordCount("devices");
			params = buildParams(event, targetName, count);
			break;

		case GROUP_ON_WHEEL:
		case GROUP_OFF_WHEEL:
		case GROUP_ON_LIST:
		case GROUP_OFF_LIST:
			// Get the group count
			count = Tags.recordCount("groups");
			params = buildParams(event, targetName, count);
			break;

		default:
			params = buildParams(event, targetName, null);
			break;
		}

		return params;
	}

	/**
	 * Enum for event and param Names
	 */
	public enum AnalyticsEvent {
		APPLICATION_OPENED("APPLICATION_OPENED"), MESH_CONNECTED("MESH_CONNECTED"), MESH_NOT_FOUND(
				"MESH_NOT_FOUND"), BULB_ON_WHEEL("BULB_ON_WHEEL"), BULB_OFF_WHEEL(
				"BULB_OFF_WHEEL"), BULB_ON_LIST("BULB_ON_LIST"), BULB_OFF_LIST(
				"BULB_OFF_LIST"), SCHEDULE_SAVED("SCHEDULE_SAVED"), CONFIGURATION_SHARED(
				"CONFIGURATION_SHARED"), NEW_BULB_SCAN("NEW_BULB_SCAN"), ASSOCIATED_BULB_COUNT(
				"ASSOCIATED_BULB_COUNT"), BULB_RENAMED("BULB_RENAMED"), GROUP_RENAMED(
				"GROUP_RENAMED"), ADD_TO_GROUP("ADD_TO_GROUP"), GROUP_ON_WHEEL(
				"GROUP_ON_WHEEL"), GROUP_OFF_WHEEL("GROUP_OFF_WHEEL"), GROUP_ON_LIST(
				"GROUP_ON_LIST"), GROUP_OFF_LIST("GROUP_OFF_LIST"), CONFIGURATION_RESTORED_FROM_SETTINGS(
				"CONFIGURATION_RESTORED_FROM_SETTINGS"), CONFIGURATION_RESTORED_FROM_PIN(
				"CONFIGURATION_RESTORED_FROM_PIN"), CLOUD_LOGIN_FROM_SETTINGS(
				"CLOUD_LOGIN_FROM_SETTINGS"), CLOUD_LOGIN_FROM_PIN(
				"CLOUD_LOGIN_FROM_PIN"), CLOUD_LOGOUT("CLOUD_LOGOUT"), CLOUD_REGISTER(
				"CLOUD_REGISTER"), CLOUD_PASSWORD_RESET_REQUEST(
				"CLOUD_PASSWORD_RESET_REQUEST"), APP_MESH_RESET(
				"APP_MESH_RESET");

		/**
		 * Keys of the parameter map sent with an event.
		 */
		public static final String PARAM_BULB_COUNT = "bulb count";
		public static final String PARAM_BULB_NAME = "bulb name";
		public static final String PARAM_GROUP_COUNT = "group count";
		public static final String PARAM_GROUP_NAME = "group name";

		/**
		 * Cached result of values(), which builds a new array on each call.
		 */
		public static AnalyticsEvent[] values = values();
		/**
		 * The string reported to the agent; each constant passes its own name, so toString matches
		 * name().
		 */
		private final String name;

		private AnalyticsEvent(String event) {
			name = event;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * True for exactly the twelve events that buildParams has a case for; every other event
		 * ends up with a null parameter map.
		 */
		public boolean requiresParameters() {
			boolean requiresParams;

			switch (this) {
			case BULB_ON_WHEEL:
			case BULB_OFF_WHEEL:
			case BULB_ON_LIST:
			case BULB_OFF_LIST:
			case ASSOCIATED_BULB_COUNT:
			case BULB_RENAMED:
			case GROUP_RENAMED:
			case ADD_TO_GROUP:
			case GROUP_ON_WHEEL:
			case GROUP_OFF_WHEEL:
			case GROUP_ON_LIST:
			case GROUP_OFF_LIST:
				requiresParams = true;
				break;

			default:
				requiresParams = false;
				break;
			}

			return requiresParams;
		}
	}
}
