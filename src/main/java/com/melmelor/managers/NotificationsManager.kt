/*
 * Turns the app's Notification model into posted Android notifications. createNotification first
 * runs prepareNotification, which fills in id, title and message by type, using the database for
 * group names and a counter in SharedPreferences for ids. showNotification then registers the
 * model's channel, builds the notification plus a group summary, and posts both only when
 * POST_NOTIFICATIONS is granted. getNotification and createNotificationChannel form a separate
 * path: they take a caller-supplied Context and use the fixed CHANNEL_ID channel. The
 * notifications they build navigate back through a task stack.
 */
package com.melmelor.managers

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.RingtoneManager
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.melmelor.base.MelmeLorApplication
import com.melmelor.database.DatabaseHelper
import com.melmelor.models.Notification
import com.melmelor.module.R

import java.util.Date

class NotificationsManager {

	companion object {
		const val TAG = "NotificationManager"

		private const val SHARED_PREFERENCE_ID_NOTIFICATION = "sharedPreferenceIdNotification"
		/**
		 * Every posted summary reuses this id, so each new summary replaces the previous one.
		 * generateId wraps its counter below this value so regular ids never land on it.
		 */
		val SUMMARY_ID = 9999
		private const val CHANNEL_ID = "drs_channel_04"

		fun createNotification(notification: Notification) {
			// With a null intent, showNotification falls back to getNotificationIntent. That
			// returns null for every type, so the notification gets no content intent.
			return createNotification(notification, null)
		}

		fun createNotification(notification: Notification, intent: Intent?) {
			// prepareNotification mutates and returns the same object, so the caller's instance
			// ends up with the computed id, title and message.
			showNotification(prepareNotification(notification), intent)
		}

		private fun showNotification(notification: Notification?, intent: Intent?) {
			// Nothing is shown unless both title and message are non-null after preparation. This
			// happens, for example, with "methodActivated" and a methodId that
			// getNotificationMethodTitle does not map, or with a "generic" model that arrives
			// without them.
			if (notification?.title != null && notification.message != null) {
				val context = MelmeLorApplication.getAppContext()
				// An intent supplied by the caller takes precedence over the type-based lookup.
				val i = intent ?: getNotificationIntent(notification.type)

				createChannel(notification)
                val androidNotification = getAndroidNotification(notification, i)

                // Group summary shown together with the individual notification
                val summary: android.app.Notification = NotificationCompat.Builder(
                        context,
						notification.channelId
                    )
                    .setSmallIcon(R.drawable.notification)
                    .setColor(ContextCompat.getColor(context, R.color.red))
                    .setGroup(notification.notificationGroup)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .build()
                val notificationManager = NotificationManagerCompat.from(context)

				// The permission is checked only after building. When it is missing, both
				// notifications are dropped with a log line and the method returns quietly.
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG, "showNotification checkSelfPermission")
					return
				}
                // Posting reuses notification.id, so a second notification with the same fixed id
                // replaces the first. For example, "usergroupconnect" and "usergroupdisconnect"
                // both use id 1.
                notificationManager.notify(notification.id, androidNotification);
                // The summary carries this notification's group key, so it bundles notifications
                // of the most recently posted group.
                notificationManager.notify(SUMMARY_ID, summary)
            }
        }

        /**
         * The channel is built from channelEnum. Calling this again with an existing id updates
         * only the name and description, not the importance, which is why it can run before every
         * post.
         */
        fun createChannel(notification: Notification) {
            val context = MelmeLorApplication.getAppContext()
            val name = context.getString(notification.channelEnum.nameResId)
            val description = context.getString(notification.channelEnum.descriptionResId)
            val importance = notification.channelEnum.importance
            val channel = NotificationChannel(notification.channelEnum.id, name, importance)
            channel.description = description
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.createNotificationChannel(channel)

        }

        /**
         * Builds the notification for showNotification in the model's channel with the app's color
         * and group key. The fields are copied out of the model first so each optional one can be
         * applied only when present.
         */
        fun getAndroidNotification(notification: Notification, intent: Intent?): android.app.Notification {
            val context = MelmeLorApplication.getAppContext()
            val id = notification.id
            val priority = notification.priority
            val title = notification.title
            val message = notification.message
            val bitmap = notification.bitmapLargeIcon
            val sound = notification.sound
            val cancelable = notification.cancelable


            val builder = NotificationCompat.Builder(context, notification.channelId)
                .setSmallIcon(R.drawable.notification)
                .setColor(ContextCompat.getColor(context, R.color.red))
				.setLights(Color.RED, 500, 500)
				.setWhen(Date().time)
                .setGroup(notification.notificationGroup);
			// A sound is attached only if the device has a default notification sound and the
			// model's sound flag is true.
			val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
			if (soundUri != null && sound) builder.setSound(soundUri)
			// Priority is applied on older Android versions; on channel-based versions the channel
			// importance governs instead.
			builder.setPriority(priority)
			builder.setAutoCancel(cancelable)
			// The notification id is also the request code. Distinct ids therefore get distinct
			// PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
			if (intent != null) builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
			if (title != null) builder.setContentTitle(title)
			if (bitmap != null) builder.setLargeIcon(bitmap)
			if (message != null) {
				// The message is parsed as HTML in legacy mode. The same parsed text feeds
				// BigTextStyle so the expanded view shows it in full.
				builder.setContentText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
				builder.setStyle(
					NotificationCompat.BigTextStyle().bigText(
						HtmlCompat.fromHtml(
							message,
							HtmlCompat.FROM_HTML_MODE_LEGACY
						)
					)
                )
			}
			return builder.build()
		}


		/**
		 * The when has only an else branch, so this returns null for any type.
		 */
		private fun getNotificationIntent(type: String?): Intent? {
			return when (type) {
				else -> null
			}
		}

        /**
         * Unlike getAndroidNotification, this uses the Context passed in and the fixed CHANNEL_ID,
         * with green lights and no color or group key. It wraps the intent in a TaskStackBuilder
         * so that Back leads through the declared parents. createNotificationChannel has to
         * register CHANNEL_ID before these notifications appear on channel-based Android versions.
         */
        fun getNotification(
            context: Context,
            notification: Notification,
            intent: Intent?,
            sourceActivityClass: Class<*>?
        ): android.app.Notification {
            val id = notification.id
            val priority = notification.priority
            val title = notification.title
            val message = notification.message
            val bitmap = notification.bitmapLargeIcon
            val sound = notification.sound
            val cancelable = notification.cancelable

			val builder = NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.notification)
				.setLights(Color.GREEN, 500, 500)
				.setWhen(Date().time)

			val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
			if (soundUri != null && sound) builder.setSound(soundUri)
			builder.setPriority(priority)
			builder.setAutoCancel(cancelable)
			if (intent != null) {
				// Back from the opened screen goes to the parents declared for sourceActivityClass.
				val stackBuilder = TaskStackBuilder.create(context)
				if (sourceActivityClass != null) stackBuilder.addParentStack(sourceActivityClass)
				stackBuilder.addNextIntent(intent)
				// As in getAndroidNotification, the notification id serves as the request code,
				// keeping one PendingIntent per id.
				builder.setContentIntent(stackBuilder.getPendingIntent(id, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
			}
			if (title != null) builder.setContentTitle(title)
			if (bitmap != null) builder.setLargeIcon(bitmap)
			if (message != null) {
				builder.setContentText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
				builder.setStyle(
					NotificationCompat.BigTextStyle().bigText(
						HtmlCompat.fromHtml(
							message,
							HtmlCompat.FROM_HTML_MODE_LEGACY
						)
					)
                )
			}
			return builder.build()
		}

		/**
		 * Registers CHANNEL_ID with hardcoded text and low importance. getSystemService may return
		 * null here, in which case registration is skipped.
		 */
		fun createNotificationChannel(context: Context) {
			val name = "DrS"
			val description = "DrS Notifications"
			val importance = NotificationManager.IMPORTANCE_LOW
			val channel = NotificationChannel(CHANNEL_ID, name, importance)
			channel.description = description
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			val notificationManager =
				context.getSystemService(NotificationManager::class.java)
			notificationManager?.createNotificationChannel(channel)
		}

		/**
		 * Fills in id, title and message according to the notification's type. Types not listed
		 * keep the type string as both title and message, and take their id from generateId.
		 */
		fun prepareNotification(notification: Notification): Notification {
			val context = MelmeLorApplication.getAppContext()
			val type = notification.type
			var title: String? = notification.type
			var message: String? = notification.type
			// generateId runs before the type is examined. The counter therefore advances for
			// every type except "grouprequestpending", including "generic" and the types that then
			// override the id with a fixed value.
			var id = generateId(type)
			when (type) {
				"generic" -> {
					// "generic" keeps the title and message it arrived with and skips the
					// write-back, so its id stays unchanged.
					return notification
				}
				"usergroupdisconnect" -> {
					id = 1
					title = context.getString(R.string.push_title_1)
					message = context.getString(
						R.string.push_message_1,
						notification.idUser,
						getGroupName(notification.idGroup)
					)
				}
				"usergroupconnect" -> {
					id = 1
					title = context.getString(R.string.push_title_2)
					message = context.getString(
						R.string.push_message_2,
						notification.idUser,
						getGroupName(notification.idGroup)
					)
				}
				"usergroupleft" -> {
					title = context.getString(R.string.push_title_6)
					message = context.getString(R.string.push_message_6, notification.idUser,getGroupName( notification.idGroup))
				}
				"groupends" -> {
					title = context.getString(R.string.push_title_5)
					message = context.getString(R.string.push_message_5,getGroupName( notification.idGroup))
				}
				"grouprequestpending" -> {
					title = context.getString(R.string.push_title_9)
					message = context.getString(R.string.push_message_9,getGroupName( notification.idGroup))
				}
				"usergroupout" -> {
					title = context.getString(R.string.push_title_10)
					message = context.getString(R.string.push_message_10,getGroupName( notification.idGroup))
				}
				"groupaccepted" -> {
					title = context.getString(R.string.push_title_7)
					message = context.getString(R.string.push_message_7,getGroupName( notification.idGroup))
				}
				"usergroupalarm" -> {
					title = context.getString(R.string.push_title_4)
					message = context.getString(R.string.push_message_4, notification.idUser,getGroupName( notification.idGroup))
				}
				"usergrouprange" -> {
					// Both the in-range and out-of-range messages use id 2, so the newer state
					// replaces the older one on screen.
					id = 2
					if (!notification.isUserInRange) {
						title = context.getString(R.string.push_title_3_out)
						message = context.getString(R.string.push_message_3_out, notification.idUser,getGroupName( notification.idGroup))
					} else {
						title = context.getString(R.string.push_title_3_in)
						message = context.getString(R.string.push_message_3_in, notification.idUser,getGroupName( notification.idGroup))
					}
				}
				"methodActivated" -> {
					// Id 0 is fixed, so each new "methodActivated" notification replaces the
					// previous one.
					id = 0
					title = getNotificationMethodTitle(notification.methodId)
					message = context.getString(R.string.send_alarm_alarm_sended)
				}
				"groupstart" -> {
					title = context.getString(R.string.push_title_8)
					message = context.getString(R.string.push_message_8,getGroupName( notification.idGroup))
				}
			}
			// Writing back to the argument means the caller's object now carries the prepared
			// values.
			notification.id = id
			notification.title = title
			notification.message = message
            return notification
        }

        /**
         * methodId values outside 1–3 and 5–8 return null, which makes showNotification skip the
         * notification.
         */
        fun getNotificationMethodTitle(methodId: Int): String? {
            val context = MelmeLorApplication.getAppContext()
            return when (methodId) {
                1 -> context.getString(R.string.notification_alarm_headphones);
                2 -> context.getString(R.string.notification_alarm_deceleration);
                3 -> context.getString(R.string.notification_alarm_abrupt_blow);
                5 -> context.getString(R.string.notification_alarm_bluetooth_button);
                6 -> context.getString(R.string.notification_alarm_timer);
                7 -> context.getString(R.string.notification_alarm_heart_rate);
                8 -> context.getString(R.string.help_me_menu_assistance);
                else -> null
            }
        }

        /**
         * Returns the group's name from the database, or the id as text when there is none. For
         * example, idGroup 7 with no matching row yields "7". For -1 the database is not queried
         * at all, giving "-1". Only NumberFormatException is caught; any other exception from
         * getGroup propagates to the caller.
         */
        fun getGroupName(idGroup: Int): String {
            val context = MelmeLorApplication.getAppContext()
            var groupName = idGroup.toString()
            if (idGroup != -1) {
                val databaseHelper = DatabaseHelper(context)
                try {
                    val group = databaseHelper.getGroup(idGroup)
                    if (group != null) if (group?.name != null) groupName = group.name
                } catch (e: NumberFormatException) {
                    //Leave group id 
                }
            }
            return groupName
        }

		/**
		 * Ids come from a persisted counter that starts after 10: the first call returns and
		 * stores 11, the next 12, and it wraps back to 11 before SUMMARY_ID. "grouprequestpending"
		 * always gets 3 and leaves the counter untouched.
		 */
		private fun generateId(type: String): Int {
			val id: Int
			if (type == "grouprequestpending") {
				id = 3
			} else {
				val defaultSharedPreferences =
					PreferenceManager.getDefaultSharedPreferences(MelmeLorApplication.getAppContext())
				// If the stored value is 9998, then 9998 + 1 = 9999 reaches SUMMARY_ID and becomes
				// 11. If nothing has been stored yet, the default of 10 gives 11.
				id = (defaultSharedPreferences.getInt(SHARED_PREFERENCE_ID_NOTIFICATION, 10) + 1).let { if (it >= SUMMARY_ID) 11 else it }
				// apply writes asynchronously but updates the in-memory preferences at once, so
				// the next call reads the new value.
				defaultSharedPreferences.edit().putInt(SHARED_PREFERENCE_ID_NOTIFICATION, id)
					.apply()
			}
			return id
		}
	}
}
