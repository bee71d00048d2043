/*
 * Receives Firebase pushes and turns each data payload into a Notification. It shows the
 * notification through NotificationsManager when the type qualifies, then runs the action tied to
 * that type. Group events are rebroadcast to in-app listeners through groupsAction, and group end
 * and acceptance also update the local database. Smart-control pushes start SocketService in the
 * foreground, and messages without data are only logged.
 */
package com.melmelor.services.fcm

import android.content.Intent
import android.util.Log

import com.melmelor.base.MelmeLorApplication
import com.melmelor.database.DatabaseHelper
import com.melmelor.database.model.GGroup
import com.melmelor.managers.GroupsManager
import com.melmelor.managers.NotificationsManager
import com.melmelor.models.Notification
import com.melmelor.services.ServiceGroupsManager
import com.melmelor.services.SocketService
import com.melmelor.services.callbacks.CallbackGetGroupsUser
import com.melmelor.services.fcm.models.GroupsPush
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder

import java.io.Serializable

import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.e(TAG, "=====from: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.e(TAG, "Data payload: " + remoteMessage.data)
            // Any exception during parsing, display or action handling is logged and the rest of
            // that message is dropped. The notification is displayed before the action runs.
            try {
                val json = JSONObject(remoteMessage.data)
                val gson = GsonBuilder().create()
                val notification = gson.fromJson(json.toString(), Notification::class.java)
                // Needed because Gson set userInRange after the constructor's own init() call.
                notification.init()
                if (notification.isNeedToShow()) NotificationsManager.createNotification(
                    notification,
                    null
                )
                handleNotificationAction(notification)
            } catch (e: Exception) {
                Log.e(TAG, "Exeption: ", e)
            }
        }
    }

    private fun handleNotificationAction(notification: Notification) {
        // Types not listed here get no action.
        when (notification.type) {
            "usergroupdisconnect",
            "usergroupconnect",
            "usergroupleft",
            "grouprequestpending",
            "usergroupalarm",
            "usergrouprange",
            "groupstart" -> groupsAction(notification)
            "groupends" -> {
                groupsAction(notification)
                // Only NumberFormatException is caught here, so other database failures reach the
                // outer catch in onMessageReceived.
                try {
                    val db = DatabaseHelper(this)
                    db.deleteGroup(db.getGroup(notification.idGroup))
                } catch (e: NumberFormatException) {
                    Log.e(TAG, "fail: ", e)
                }
                backToGroupListActivity()
            }
            "groupaccepted" -> {
                groupsAction(notification)
                // The server fetch finishes asynchronously. On success the active groups replace
                // the stored ones and GroupsManager is rebuilt from them, while a failure is only
                // logged.
                ServiceGroupsManager.getGroupsUser(this, object : CallbackGetGroupsUser {
                    override fun finish(
                        listActives: ArrayList<GGroup>,
                        listHistory: ArrayList<GGroup>
                    ) {
                        val app = application as MelmeLorApplication
                        app.databaseHelper.deleteAndInsertListGroups(listActives)
                        GroupsManager.reinitializeAll(applicationContext)
                    }

                    override fun error(message: String) {
                        Log.e(TAG, "ERROR IN PUSH")
                    }
                })
                backToGroupListActivity()
            }
            "updatecontracts" -> {
                val app = applicationContext as MelmeLorApplication?
                app!!.downloadContracts()
            }
            "startsmartcontrol" -> {
                Log.e(TAG, "START_SMART_CONTROL: ")
                val masterUuid = notification.master
                val slaveUuid = notification.slave
                // This type is not matched by isNeedToShow, so no visible notification comes
                // before the service starts. As a foreground service, SocketService has to call
                // startForeground shortly after it starts.
                val serviceIntent = Intent(this, SocketService::class.java)
                serviceIntent.putExtra("extraPushUuid", masterUuid)
                serviceIntent.putExtra("extraPushSlaveUuid", slaveUuid)
                startForegroundService(serviceIntent)
            }
            "usergroupout" -> backToGroupListActivity()
        }
    }

    private fun groupsAction(notification: Notification) {
        // Receivers must register for the "groups.intent.filter" action and read the GroupsPush
        // from the "extraPushGroupModel" extra.
        val groupsPush: Serializable = GroupsPush(notification)
        val intent: Intent = Intent("groups.intent.filter")
        intent.putExtra("extraPushGroupModel", groupsPush)
        applicationContext.sendBroadcast(intent)
    }

    /**
     * The new token is only logged and is not passed on anywhere.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.e(TAG, "=====token received")
    }

    private fun backToGroupListActivity() {
    }

    companion object {
        private const val groupsListActivity =
            "com.slashmobility.melmelor.activities.ActivityGroups"
        private const val groupsMapActivity =
            "com.slashmobility.melmelor.activities.ActivityGroupsGroupMapUser"
        private const val TAG = "MyFirebaseMessagingService"
    }
}
