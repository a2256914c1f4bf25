/*
 * Turns a notification deep link into the fragment to open. The link comes either from a launch
 * Intent or from an in-app NotificationObject. Both paths strip the NOTIFICATION_PREFIX scheme and
 * pick a fragment by the first matching path prefix: numeric ids for workouts and conversations,
 * slugs for exercises and plans, and a web page under RequestHelper.WEB_BASE_URL for users and any
 * unmatched path. applyNotificationIntent writes its choice back into the Intent as extras and
 * clears that notification type's entry in NotificationDataCache; applyInAppNotification swaps the
 * fragment into the given MenuFragment directly.
 */
package com.jallafen.android.common.responses;

import android.content.Intent;
import android.os.Bundle;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.fragments.MenuFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.push.DSInnerNotification;
import com.jallafen.android.common.push.DSNotification;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.requests.UserRequest;
import com.lorretor.android.util.ClassUtil;
import com.lorretor.android.util.StringUtils;

public class NotificationResponseHelper
{
	public static final String USERS = "users";
	private static final String WORKOUTS = "workouts";
	private static final String EXERCISES = "exercises";
	private static final String WORKOUT_PLANS = "workout-plans";
	private static final String CONVERSATIONS = "conversations";
	/**
	 * String.replace removes every occurrence of the scheme, not only a leading one.
	 */
	public static final String NOTIFICATION_PREFIX = "wtcom://";
	/**
	 * Checked before CONVERSATIONS in both routing chains; the text after dashboard/ask/ must
	 * parse as a long.
	 */
	private static final String ASK = "dashboard/ask";

	/**
	 * Returns true only when one destination was chosen; the Intent then carries fragment_load,
	 * $tag and fragment_extras. When the cached notification for this type counts more than one,
	 * it sets ShowNotification on the Intent and returns false.
	 */
	public static boolean applyNotificationIntent(Intent intent)
	{
		boolean canLoad = false;
		String extra = intent.getStringExtra("notificationUrl");

		long notificationId = 0;
		// The time extra serves as the notification id; Long.valueOf throws NumberFormatException
		// if the sanitized text is not a number. Without the extra the id stays 0, which skips the
		// read call below.
		if (intent.hasExtra("time"))
		{
			notificationId = Long.valueOf(StringUtils.stringSanitize(intent
				.getStringExtra("time")));
		}

		String fragmentClass = "";
		String tag = "";
		Bundle bundle = new Bundle();

		String dest = extra.replace(NOTIFICATION_PREFIX, "");

		String notificationType = NotificationResponseHelper
			.getNotificationTypeForIntent(intent);
		DSNotification notification = NotificationDataCache
			.getSharedInstance().getData().get(notificationType);

		// Several pending notifications of one type have no single destination, so the caller is
		// told to show the notification list instead.
		boolean sendToMenu = false;
		if (notification != null && notification.getNotificationCount() > 1)
		{
			sendToMenu = true;
		}
		if (!sendToMenu)
		{
			// workout-plans does not start with workouts, so both of these branches are reachable.
			if (dest.startsWith(USERS))
			{
				fragmentClass = ClassUtil.getPackageClassName(WebFragment.class);
				bundle.putString("Url", RequestHelper.WEB_BASE_URL + "/" + dest);
				tag = Application.getResourceString(R.string.tag_web) + dest;
			}
			else if (dest.startsWith(WORKOUTS))
			{
				fragmentClass = ClassUtil
					.getPackageClassName(UserWorkoutFragment.class);
				// Example: workouts/42 loses workouts/ and parses to 42L; a non-numeric remainder
				// throws NumberFormatException out of this method.
				bundle.putLong(
					"userWorkoutId",
					Long.parseLong(dest.replace(WORKOUTS + "/", "")));
				tag = Application.getResourceString(R.string.tag_workout_details);
			}
			else if (dest.startsWith(EXERCISES))
			{
				fragmentClass = ClassUtil.getPackageClassName(ExerciseFragment.class);
				bundle.putString("exerciseSlug", dest.replace(EXERCISES
					+ "/", ""));
				tag = Application.getResourceString(R.string.tag_exercise);
			}
			else if (dest.startsWith(WORKOUT_PLANS))
			{
				fragmentClass = ClassUtil.getPackageClassName(PlanFragment.class);
				bundle.putString("planIdOrSlug", dest.replace(WORKOUT_PLANS
					+ "/", ""));
				tag = Application.getResourceString(R.string.tag_plan);
			}
			else if (dest.startsWith(ASK))
			{
				fragmentClass = ClassUtil.getPackageClassName(ConversationsFragment.class);
				bundle.putLong("conversationId", Long.parseLong(dest.replace(ASK + "/", "")));
				tag = Application.getResourceString(R.string.tag_conversations);
			}
            else if (dest.startsWith(CONVERSATIONS))
            {
                fragmentClass = ClassUtil.getPackageClassName(ConversationsFragment.class);
                bundle.putLong("conversationId", Long.parseLong(dest.replace(CONVERSATIONS + "/", "")));
                tag = Application.getResourceString(R.string.tag_conversations);
            }
			else
			{
				// Any unmatched path opens as WEB_BASE_URL + "/" + dest, with dest appended to the
				// tag so each page gets its own tag.
				fragmentClass = ClassUtil.getPackageClassName(WebFragment.class);
				bundle.putString("Url", RequestHelper.WEB_BASE_URL + "/" + dest);
				tag = Application.getResourceString(R.string.tag_web) + dest;
			}

			// Passes the id as both arguments to UserRequest.readNotifications, only when a time
			// extra supplied one.
			if (notificationId != 0)
			{
				UserRequest.readNotifications(notificationId, notificationId);
			}

			canLoad = true;
		}
		else
		{
			intent.putExtra("ShowNotification", true);
		}
		// Runs on both branches, so the type's cached entry is dropped and persisted whether a
		// fragment or the list is shown.
		NotificationDataCache.getSharedInstance().getData()
			.remove(notificationType);
		NotificationDataCache.getSharedInstance().save();

		if (canLoad)
		{
			intent.putExtra("fragment_load", fragmentClass);
			intent.putExtra("$tag", tag);
			intent.putExtra("fragment_extras", bundle);
		}

		return canLoad;
	}

	public static String getNotificationTypeForIntent(Intent intent)
	{
		// Only presence is checked, so an extra that is present but empty is returned as is
		// instead of general.
		if (intent.hasExtra("type"))
		{
			return intent.getStringExtra("type");
		}
		return "general";
	}

	public static String getNotificationTypeForNotification(
		DSInnerNotification dsNotification)
	{
		// Unlike the Intent variant, a null or empty type also falls back to general.
		if (StringUtils.stringNotNullOrEmpty(dsNotification.getType()))
		{
			return dsNotification.getType();
		}
		return "general";
	}

	/**
	 * Same routing as applyNotificationIntent, without the cache and read-marking steps; ShowBack
	 * is always set true in the extras.
	 */
	public static void applyInAppNotification(MenuFragment fragment,
		NotificationObject notification)
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("ShowBack", true);
		String dest = notification.getLink().replace(NOTIFICATION_PREFIX, "");

		String fragmentClass = "";
		String tag = "";

		if (dest.startsWith(USERS))
		{
			fragmentClass = ClassUtil.getPackageClassName(WebFragment.class);
			bundle.putString("Url", RequestHelper.WEB_BASE_URL + "/" + dest);
			tag = Application.getResourceString(R.string.tag_web) + dest;
		}
		else if (dest.startsWith(WORKOUTS))
		{
			fragmentClass = ClassUtil.getPackageClassName(UserWorkoutFragment.class);
			bundle.putLong("userWorkoutId", Long.parseLong(dest.replace(WORKOUTS
				+ "/", "")));
			tag = Application.getResourceString(R.string.tag_workout_details);
		}
		else if (dest.startsWith(EXERCISES))
		{
			fragmentClass = ClassUtil.getPackageClassName(ExerciseFragment.class);
			bundle.putString("exerciseSlug", dest.replace(EXERCISES + "/", ""));
			tag = Application.getResourceString(R.string.tag_exercise);
		}
		else if (dest.startsWith(WORKOUT_PLANS))
		{
			fragmentClass = ClassUtil.getPackageClassName(PlanFragment.class);
			bundle.putString("planIdOrSlug", dest.replace(WORKOUT_PLANS + "/", ""));
			tag = Application.getResourceString(R.string.tag_plan);
		}
		else if (dest.startsWith(ASK))
		{
			fragmentClass = ClassUtil.getPackageClassName(ConversationsFragment.class);
			bundle.putLong("conversationId", Long.parseLong(dest.replace(ASK + "/", "")));
			tag = Application.getResourceString(R.string.tag_conversations);
		}
        else if (dest.startsWith(CONVERSATIONS))
        {
            fragmentClass = ClassUtil.getPackageClassName(ConversationsFragment.class);
            bundle.putLong("conversationId", Long.parseLong(dest.replace(CONVERSATIONS + "/", "")));
            tag = Application.getResourceString(R.string.tag_conversations);
        }
        else
        {
			fragmentClass = ClassUtil.getPackageClassName(WebFragment.class);
			bundle.putString("Url", RequestHelper.WEB_BASE_URL + "/" + dest);
			tag = Application.getResourceString(R.string.tag_web) + dest;
		}

		// The class is loaded by the name ClassUtil produced; on ClassNotFoundException the
		// current fragment stays in place.
		if (StringUtils.stringNotNullOrEmpty(fragmentClass))
		{
			try
			{
				Class<?> clazz = Class.forName(fragmentClass);
				fragment.replaceFragment(clazz, bundle, false, tag);
			}
			catch (ClassNotFoundException e)
			{
				// no-op
			}
		}
	}
}
