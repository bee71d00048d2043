/*
 * Defines the notification channels the app registers. Each constant holds the channel id, string
 * resources for its name and description, an importance level and a group key. getDisplayName and
 * getDisplayDescription resolve those resources against the Context they are given. getEnumById
 * maps a stored id back to a constant.
 */
package com.melmelor.enums

import android.app.NotificationManager
import android.content.Context

import androidx.annotation.StringRes

import com.melmelor.module.R

enum class ChannelEnum(
	val id: String,
	@field:StringRes val nameResId: Int,
	@field:StringRes val descriptionResId: Int,
	val importance: Int,
	val summaryGroup: String
) {
	GENERAL("drs_channel_00", R.string.app_name, R.string.app_name, NotificationManager.IMPORTANCE_LOW, "com.drs.SWAYPPY"),
	HELP_ME("drs_channel_01", R.string.app_name, R.string.app_name, NotificationManager.IMPORTANCE_LOW, "com.drs.SWAYPPY"),
	SMART_CONTROL("drs_channel_02", R.string.app_name, R.string.app_name, NotificationManager.IMPORTANCE_LOW, "com.drs.SWAYPPY"),
	GROUPS("drs_channel_03", R.string.app_name, R.string.app_name, NotificationManager.IMPORTANCE_LOW, "com.drs.SWAYPPY"),
	/**
	 * This is the only constant with IMPORTANCE_HIGH and its own summary group. Its id matches
	 * NotificationsManager.CHANNEL_ID, so both paths post to the same system channel.
	 */
	HIGH_IMPORTANCE("drs_channel_04", R.string.app_name, R.string.app_name, NotificationManager.IMPORTANCE_HIGH, "com.drs.SWAYPPY1");

	fun getDisplayName(context: Context): String {
		return context.resources.getString(nameResId)
	}

	fun getDisplayDescription(context: Context): String {
		return context.resources.getString(descriptionResId)
	}

	companion object {
		/**
		 * This is a linear scan over all constants. An unknown or misspelled id yields GENERAL
		 * instead of null, so callers never have to handle a missing channel.
		 */
		fun getEnumById(id: String): ChannelEnum {
			for (channelEnum in values()) {
				if (channelEnum.id == id) return channelEnum
			}
			return GENERAL
		}
	}
}
