/*
 * Models a push notification that Gson decodes from a data payload, plus local display settings.
 * After the fields are filled, init() must run to turn the numeric userInRange flag into
 * isUserInRange. isNeedToShow() decides whether a visible notification is built, and
 * bitmapLargeIcon supplies its icon.
 */
package com.melmelor.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.melmelor.base.MelmeLorApplication
import com.melmelor.enums.ChannelEnum
import com.google.gson.annotations.SerializedName

class Notification {
    @SerializedName("message")
    var message: String? = null

    @SerializedName("id")
    var id = 0

    @SerializedName("title")
    var title: String? = null

    @SerializedName("idGroup")
    var idGroup = 0

    @SerializedName("master")
    var master: String? = null

    @SerializedName("slave")
    var slave: String? = null

    @SerializedName("type")
    var type = "generic"

    @SerializedName("idUser")
    var idUser = ""

    @SerializedName("userInRange")
    var userInRange = 0
    var largeIcon: ByteArray? = null
    var group: String? = null
    var isUserInRange = false
    var isConnected = false

    var methodId = -1
    var largeIconRes = -1
    var timeStamp = System.currentTimeMillis()
    var sound = true
    var cancelable = true
    var channelId = "drs_channel_00"
    var notificationGroup = "com.drs.SWAYPPY"
    var priority = -1

    /**
     * Gson calls this no-argument constructor before it sets any field, so this init() only sees
     * the default userInRange of 0, and callers must run init() again after deserializing.
     */
    constructor() {
        init()
    }

    fun init() {
        isUserInRange = userInRange == 1
    }

    /**
     * The regex must match the whole type, and case matters, so "groupends" is shown while
     * "updatecontracts" and "startsmartcontrol" are not.
     */
    fun isNeedToShow(): Boolean {
        val regex = Regex(
            "generic|" +
                    "usergroupdisconnect|" +
                    "usergroupconnect|" +
                    "usergrouprange|" +
                    "usergroupalarm|" +
                    "groupends|" +
                    "usergroupout|" +
                    "usergroupleft|" +
                    "grouprequestpending|" +
                    "groupaccepted|" +
                    "groupstart|" +
                    "methodActivated"
        )
        return regex.matches(type)
    }

    val channelEnum get() = ChannelEnum.getEnumById(channelId)

    /**
     * A resource id other than -1 takes priority over the byte array, and with neither set the
     * result is null. The bitmap is decoded again on every access.
     */
    val bitmapLargeIcon: Bitmap? get() {
        return if (largeIconRes != -1) {
            BitmapFactory.decodeResource(MelmeLorApplication.getAppContext().resources, largeIconRes)
        } else if (largeIcon != null) {
            BitmapFactory.decodeByteArray(largeIcon, 0, largeIcon!!.size)
        } else {
            null
        }
    }
}
