/*
 * Hosts the Flutter UI and answers its platform calls by routing them to native managers, the
 * local database and shared preferences. Dart calls arrive on one method channel, each handled by
 * its method name; results either come straight from the database or preferences, or are sent
 * later from the callbacks of ServiceManager and related classes. Two event channels push
 * countdown ticks and video upload outcomes, and one more method channel is passed to a broadcast
 * receiver. The countdown timer, its event sink and the preference keys for the timer are shared
 * by the start, stop and tick code, so each path resets the same keys.
 */
package com.melmelor

import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import androidx.preference.PreferenceManager
import com.melmelor.bridge.ClientFunctions
import com.melmelor.database.DatabaseHelper
import com.melmelor.database.model.ActiveAlarm
import com.melmelor.database.model.Contract
import com.melmelor.database.model.GGroup
import com.melmelor.database.model.User
import com.melmelor.managers.ActivationMethodManager
import com.melmelor.managers.FlowerManager
import com.melmelor.managers.GroupsManager
import com.melmelor.services.ServiceConstants
import com.melmelor.services.ServiceGroupsManager
import com.melmelor.services.ServiceManager
import com.melmelor.services.callbacks.CallbackBasic
import com.melmelor.services.callbacks.CallbackGetActiveAlarm
import com.melmelor.services.callbacks.CallbackGetContracts
import com.melmelor.services.callbacks.CallbackGetGroupsUser
import com.melmelor.services.callbacks.CallbackGetUserInfo
import com.melmelor.services.callbacks.CallbackLogin
import com.melmelor.services.callbacks.CallbackRecoveryPassword
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.Calendar
import java.util.TimerTask

/**
 * Owns the Flutter engine setup and the state the channel handlers share across calls: the
 * database helper, the broadcast receiver, the running countdown and the open event sinks.
 */
class MainActivity : FlutterActivity() {
    /**
     * Channel name Dart must use for every request handled in configureFlutterEngine; the event
     * and notification channels extend it with a suffix.
     */
    private val METHODCHANNEL = "com.melmelor"
    /**
     * Preference key under which the registration id is read in getRegistrationId.
     */
    private val PROPERTY_REG_ID = "registration_id"
    private val TAG = "MainActivity"
    /**
     * Preference key holding the app version stored with the registration id, compared with the
     * installed version code.
     */
    private val PROPERTY_APP_VERSION = "appVersion"
    /**
     * Assigned in onCreate; the channel handlers read it only when a call arrives, so any Dart
     * call that touches the database depends on this having been set.
     */
    lateinit var databaseHelper: DatabaseHelper

    /**
     * Divisor for getProfilePercentage; it equals the nine profile fields counted there, so a
     * fully filled profile yields exactly 1.0.
     */
    private val NUM_REQUIRED_FIELDS = 9
    /**
     * Assigned in configureFlutterEngine and unregistered in onDestroy, so the two must run as a
     * pair on the same instance.
     */
    private lateinit var receiver: AlarmsBroadcastReceiver

    /**
     * The single running countdown for startTimerAlert; it is replaced on each start and cleared
     * on stop, on finish and in onDestroy.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Sink for the timealert stream; null whenever Dart is not listening, so every push through it
     * uses a safe call and is simply dropped then.
     */
    var timerAlertEvent: EventChannel.EventSink? = null

    /**
     * Sink for the videosent stream, set and cleared by its stream handler and used only by
     * sendVideo.
     */
    private var videoAttachEvent: EventChannel.EventSink? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Builds the database helper used by most channel handlers below.
        databaseHelper = DatabaseHelper(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver that configureFlutterEngine registered, so it stops forwarding
        // broadcasts once the activity is gone.
        unregisterReceiver(receiver)
        // Cancels any countdown still running so its ticks and finish callback do not run after
        // the activity is destroyed.
        countDownTimer?.cancel()
    }

    /**
     * Wires every channel between Dart and native code: a main method channel, two event channels,
     * and a notification channel given to the broadcast receiver.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Every request from Dart on this channel is dispatched by call.method in the handler set
        // below.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHODCHANNEL)


        // Stream that carries the remaining countdown milliseconds on each tick and -1 when the
        // countdown ends or is stopped.
        val timerAlertEventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.melmelor/timealert")

        // Stream on which sendVideo reports the upload result once and then closes.
        val videoAtachmentEventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.melmelor/videosent")

        val alarmsChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.melmelor/notification")

        // The receiver holds alarmsChannel so that broadcasts it receives can be passed on to
        // Dart.
        receiver = AlarmsBroadcastReceiver(alarmsChannel)

        val filter = IntentFilter("alarm.intent.filter")

        // RECEIVER_NOT_EXPORTED keeps other apps from sending this action to the receiver; the
        // action string must match the one used by the code that broadcasts alarms.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)

        // Stores the sink while Dart listens and drops it on cancel; the countdown code pushes
        // ticks through whatever sink is current.
        timerAlertEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                timerAlertEvent = events
            }

            override fun onCancel(arguments: Any?) {
                timerAlertEvent = null
            }
        })

        videoAtachmentEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                videoAttachEvent = events
            }

            override fun onCancel(arguments: Any?) {
                videoAttachEvent = null
            }
        })

        // This try only covers registering the handler; exceptions raised later while a call runs
        // inside the lambda are not caught here.
        try {
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "logoutUser" -> {

                        // Clears all local data first, then resets login preferences, disables
                        // activation methods and stops the group service, before replying with
                        // null.
                        databaseHelper.deleteAll()

                        // Each preference change is its own edit and apply; apply writes
                        // asynchronously, so the reply can go back before the values reach disk.
                        PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .putBoolean("logged", false)
                            .apply()

                        // The stored token becomes an empty string rather than being removed, so
                        // later reads of "token" get "" instead of null.
                        PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .putString("token", "")
                            .apply()

                        PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .putBoolean("lastStateContract", false)
                            .apply()

                        ActivationMethodManager.disableAll(applicationContext)

                        GroupsManager.stopService(applicationContext)

                        result.success(null)
                    }

                    "isLogged" -> {
                        // Reads the flag that downloadContracts sets to true and logoutUser sets
                        // to false; it defaults to false when never written.
                        val logged = PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean("logged", false)
                        result.success(logged)
                    }

                    "loginUser" -> {

                        // Both arguments are checked for null in order, so a call missing both
                        // reports only EMAILEMPTY.
                        val user = call.argument<String>("user")
                        val password = call.argument<String>("password")

                        if (user == null) {
                            result.error("EMAILEMPTY", "Email should not be empty", null)
                            return@setMethodCallHandler
                        }
                        if (password == null) {
                            result.error("PASSWORDEMPTY", "Password should not be empty", null)
                            return@setMethodCallHandler
                        }

                        // The password is hashed before it leaves the device; hashPassword and
                        // newPassword use the same function, so their hashes match.
                        val hashedPassword = FlowerManager.toSHA1(password)

                        // May be an empty string when no registration id is stored; login is still
                        // attempted with it.
                        val rId = getRegistrationId(applicationContext)

                        ServiceManager.login(
                            applicationContext,
                            user,
                            hashedPassword,
                            "00000",
                            "00",
                            rId,
                            object : CallbackLogin {
                                // Every callback of this request ends the Dart call exactly once,
                                // either with an error code or with success.
                                override fun error(message: String) {
                                    result.error("ERROR", message, null)
                                }

                                // Saves the session token and the login name given by Dart, then
                                // returns firstLogin; the logged flag is not set here but later by
                                // downloadContracts.
                                override fun loginCorrect(token: String, firstLogin: Boolean) {

                                    val editor =
                                        PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                                            .edit()

                                    editor.putString("token", token)

                                    editor.putString("userId", user)
                                    editor.apply()

                                    result.success(firstLogin)
                                }

                                override fun phoneNotFound(message: String) {
                                    result.error("PHONENOTFOUND", message, null)
                                }

                            },
                        )

                    }

                    "downloadUserData" -> {

                        // Uses the token saved by loginUser; if none is stored, getString returns
                        // null and that null is passed on.
                        val prefs =
                            PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                        val token = prefs.getString("token", null)

                        ServiceManager.getUserInfo(applicationContext, token, object: CallbackGetUserInfo {
                            override fun error(e: String?) {
                                result.error("ERROR", e, null)
                            }

                            // Stores the user only when one is returned, but always replaces the
                            // three health lists, even when they arrive empty.
                            override fun finish(
                                user: User?,
                                allergies_list: ArrayList<String>,
                                health_medical_list: ArrayList<String>,
                                health_info_list: ArrayList<String>,
                            ) {
                                if(user != null)
                                    databaseHelper.insertUser(user)

                                databaseHelper.replaceAllAllergies(allergies_list)
                                databaseHelper.replaceAllHealthMedical(health_medical_list)
                                databaseHelper.replaceAllHealthInfo(health_info_list)

                                result.success(true)

                            }

                        })

                    }

                    "getActiveAlarm" -> {

                        // Replies null when there is no active alarm, otherwise a string map built
                        // by alarmToMap.
                        ServiceManager.getActiveAlarm(this, object: CallbackGetActiveAlarm {

                            override fun error(message: String?) {
                                result.error("GETACTIVEALARMERROR", message, null)
                            }

                            override fun finish(activeAlarm: ActiveAlarm?) {
                                if (activeAlarm == null) {
                                    result.success(null)
                                }
                                else {
                                    result.success(alarmToMap(activeAlarm))
                                }
                            }

                        })

                    }

                    "downloadContracts" -> {

                        // On success the stored contracts are replaced and only then is the logged
                        // flag set, so isLogged turns true after the contracts are saved.
                        ServiceManager.getContracts(this, object: CallbackGetContracts {

                            override fun error(message: String) {
                                result.error("GETCONTRACTSERROR", message, null)
                            }

                            override fun finish(contracts: ArrayList<Contract>?) {

                                databaseHelper.replaceContracts(contracts)

                                PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                                    .edit().putBoolean("logged", true).apply()

                                result.success(true)

                            }

                        })

                    }

                    "downloadGroups" -> {

                        // Only the active groups list is written to the database; the group
                        // managers are reinitialized after the write.
                        ServiceGroupsManager.getGroupsUser(this, object: CallbackGetGroupsUser {
                            override fun error(message: String) {
                                result.error("GETUSERGROUPSERRROR", message, null)
                            }

                            override fun finish(
                                listActives: ArrayList<GGroup>?,
                                listHistory: ArrayList<GGroup>?,
                            ) {

                                databaseHelper.deleteAndInsertListGroups(listActives)

                                //REINICIALIZA GRUPOS
                                GroupsManager.reinitializeAll(this@MainActivity)

                                result.success(true)
                            }

                        })

                    }

                    "startBluetoothService" -> {

                        // Starts the service and replies at once, without waiting for it to be
                        // running.
                        ClientFunctions.startBluetoothService(applicationContext)

                        result.success(null)

                    }

                    "startFallDetection" -> {

                        // The lambda calls Dart's fallCallback each time ClientFunctions runs it;
                        // the reply to this call is sent immediately, not when a fall happens.
                        ClientFunctions.startFallDetection(this, applicationContext, {
                            channel.invokeMethod("fallCallback", null)
                        })

                        result.success(null)

                    }

                    "stopFallDetection" -> {

                        ClientFunctions.stopFallDetection(applicationContext)

                        result.success(null)

                    }

                    "stopBluetoothService" -> {

                        ClientFunctions.stopBluetoothService(applicationContext)
                        result.success(null)
                    }

                    "getUser" -> {

                        // Returns the stored user converted by toHashMap.
                        val user = databaseHelper.getUser()

                        result.success(user.toHashMap())

                    }

                    "getContract" -> {

                        // An IndexOutOfBoundsException from reading contracts is treated as no
                        // contracts and answered with an empty list; any other exception becomes a
                        // GETCONTRACTERROR.
                        try {

                            val contractsList = databaseHelper.getContracts()

                            // Each contract becomes a string map via contractToMap, so Dart
                            // receives a list of maps.
                            val contractMaps = contractsList.map { contractToMap(it) }

                            result.success(
                                contractMaps
                            )
                        }
                        catch(e: IndexOutOfBoundsException){
                            Log.e("Contract", "No Contract Found")
                            Log.e("Contract", e.message.toString())
                            result.success(listOf<Map<String, String>>())
                        }
                        catch (e: Exception){
                            Log.e("Contract", e.message.toString())
                            result.error("GETCONTRACTERROR", e.message, null)
                        }

                    }

                    "sendAlarm" -> {

                        // Only the alarm type is passed to sendAlarm below; type defaults to 0
                        // when Dart omits it.
                        val lat = call.argument<String>("lat")
                        val lng = call.argument<String>("lng")
                        val batteryLevel = call.argument<Double>("battery") ?: 0.0
                        val type = call.argument<Int>("type") ?: 0

                        // The reply is sent from the callback: the returned JSON string on
                        // success, SENDALARMERROR otherwise.
                        ClientFunctions.sendAlarm(applicationContext, type) { jsonString, success ->
                            if (success!!) {
                                println("Alarm sent successfully: $jsonString")
                                //TODO: GUARDAR EL ID DE LA ALARMA

                                result.success(jsonString)

                            }
                            else {
                                println("Failed to send alarm.")
                                result.error("SENDALARMERROR", "Failed to send alarm.", null)
                            }
                        }

                    }

                    "updateUser" -> {

                        System.out.print("Update User")

                        // The same "user" argument is read as a map of strings here and as Any
                        // just below for printing.
                        val userMap = call.argument<Map<String, String>>("user")

                        val userObject = call.argument<Any>("user")
                        System.out.print(userObject)

                        System.out.print("User Map $userMap")

                        val allergies = call.argument<ArrayList<String>>("allergies")

                        val health_medical_list = call.argument<ArrayList<String>>("medical")

                        val health_info_list = call.argument<ArrayList<String>>("importantInfo")

                        // The four arguments are checked in this order, so only the first missing
                        // one is reported, all under UPDATEUSERERROR.
                        if (userMap == null) {

                            result.error("UPDATEUSERERROR", "User should not be null", null)
                            return@setMethodCallHandler

                        }

                        if (allergies == null) {

                            result.error("UPDATEUSERERROR", "Allergies should not be null", null)

                            return@setMethodCallHandler
                        }

                        if (health_info_list == null) {

                            result.error("UPDATEUSERERROR", "Important Info should not be null", null)

                            return@setMethodCallHandler
                        }

                        if (health_medical_list == null) {

                            result.error("UPDATEUSERERROR", "Medical List should not be null", null)

                            return@setMethodCallHandler
                        }

                        // Converts the Dart map into a User before sending it with the three lists
                        // to the server.
                        val user = mapToUser(userMap)

                        ServiceManager.updateUserInfo(applicationContext, user, allergies, health_medical_list, health_info_list, object: CallbackBasic {

                            override fun error(message: String?) {
                                result.error("UPDATEUSERERROR", message, null)
                            }

                            override fun finish() {
                                result.success("User successfully updated")
                            }

                        })

                    }

                    "getProfilePercentage" -> {

                        // Counts which of nine profile fields are filled in; strings must be
                        // non-null and non-empty, while birthdate only needs to be non-null.
                        val user = databaseHelper.getUser()

                        System.out.print("User: $user")

                        var percentage = 0.0

                        val photo = user.getPhoto()

                        if (photo != null && photo.isNotEmpty()) {
                            percentage++
                        }

                        val phonePrefix = user.getPhonePrefix()

                        if (phonePrefix != null && phonePrefix.isNotEmpty()) {
                            percentage++
                        }

                        val gender = user.getGender()

                        if (gender != null && gender.isNotEmpty()) {
                            percentage++
                        }

                        val birthdate = user.getBirthdate()

                        if (birthdate != null) {
                            percentage++
                        }

                        val phone = user.getPhone()

                        if (phone != null && phone.isNotEmpty()) {
                            percentage++
                        }

                        val country = user.getCountry()

                        if (country != null && country.isNotEmpty()) {
                            percentage++
                        }

                        val addressCity = user.getAddressCity()

                        if (addressCity != null && addressCity.isNotEmpty()) {
                            percentage++
                        }

                        val addressStreet = user.getAddressStreet()

                        if (addressStreet != null && addressStreet.isNotEmpty()) {
                            percentage++
                        }

                        val addressPostalCode = user.getAddressPostalCode()

                        if (addressPostalCode != null && addressPostalCode.isNotEmpty()) {
                            percentage++
                        }


                        // Turns the count into a fraction from 0.0 to 1.0, not a value out of 100;
                        // for example, six filled fields give 6 / 9 ≈ 0.667.
                        percentage /= NUM_REQUIRED_FIELDS

                        System.out.print("Percentage: $percentage")

                        result.success(percentage)

                    }

                    "updateQA" -> {

                        // Question and answer are passed on without a null check.
                        val question = call.argument<String>("question")

                        val answer = call.argument<String>("answer")

                        ServiceManager.updateUserQA(applicationContext, question, answer, object: CallbackBasic {

                            override fun error(message: String?) {
                                result.error("UPDATEUSERERROR", message, null)
                            }

                            override fun finish() {
                                result.success("User successfully updated")
                            }

                        })
                    }

                    "getAllergies" -> {

                        // These three handlers return the lists saved by downloadUserData, each as
                        // produced by the database helper's string conversion.
                        val allergies = databaseHelper.getAllAllergiesToString()

                        result.success(allergies)
                    }

                    "getMedicalUserInfo" -> {

                        val health = databaseHelper.getAllHealthInfoToString()

                        result.success(health)

                    }

                    "getMedical" -> {

                        val health = databaseHelper.getAllHealthMedicalToString()

                        result.success(health)

                    }

                    "isFallEnabled" -> {

                        // Fall detection is reported through the ABRUPT_BLOW activation method.
                        val enabled = ActivationMethodManager.isEnabled(applicationContext, ActivationMethodManager.METHOD_ABRUPT_BLOW)

                        result.success(enabled)
                    }

                    "isTimerEnabled" -> {

                        val enabled = ActivationMethodManager.isEnabled(applicationContext, ActivationMethodManager.METHOD_TIMER)

                        result.success(enabled)
                    }

                    "enableCountdownAlarm" -> {

                        // Read as Number because the Flutter standard codec delivers small Dart
                        // ints as Integer and large ones as Long; toLong accepts both.
                        val time = call.argument<Number>("time")?.toLong()
                        val pin = call.argument<String>("pin")

                        if (time == null) {
                            result.error("TIMEEMPTY", "Time should not be empty", null)
                            return@setMethodCallHandler
                        }

                        if (pin == null) {
                            result.error("PINEMPTY", "Pin should not be empty", null)
                            return@setMethodCallHandler
                        }

                        // Enables the timer activation method with the given time and pin.
                        ActivationMethodManager.setEnabledTimer(applicationContext, true, time, pin, true)

                        result.success(null)

                    }

                    "disableCountdownAlarm" -> {

                        // Turns the timer method off, passing -1 as time and an empty pin.
                        ActivationMethodManager.setEnabledTimer(applicationContext, false, -1, "", false)

                        result.success(null)

                    }

                    "userLanguageUpdate" -> {

                        // The language is passed on as given, even when it is null.
                        val language = call.argument<String>("userLanguage")

                        ServiceManager.updateUserLanguage(applicationContext, language, object: CallbackBasic {

                            override fun error(message: String?) {
                                result.error("UPDATEUSERERROR", message, null)
                            }

                            override fun finish() {
                                result.success("User successfully updated")
                            }

                        })

                    }

                    "getTimerTime" -> {

                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                        // Returns the remaining milliseconds last written by a countdown tick, or
                        // -1 if no tick has ever stored one.
                        val time = sharedPreferences.getLong("remainingTime", -1)

                        result.success(time)

                    }

                    "getTimerPin" -> {

                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                        // Returns an empty string when no timer pin is stored.
                        val pin = sharedPreferences.getString("timerPin", "")

                        result.success(pin)

                    }

                    "isBluetoothButtonEnabled" -> {

                        val enabled = ActivationMethodManager.isEnabled(applicationContext, ActivationMethodManager.METHOD_BLUETOOTH_BUTTON)

                        result.success(enabled)

                    }

                    "newPassword" -> {

                        // Both arguments are required; the token comes from Dart, which can get
                        // the one saved by recoveryPassword through getRecoveryToken.
                        val password = call.argument<String>("password")

                        val token = call.argument<String>("token")

                        if (password == null) {
                            result.error("PASSWORDEMPTY", "Password should not be empty", null)
                            return@setMethodCallHandler
                        }

                        if (token == null) {
                            result.error("TOKENEMPTY", "Token should not be empty", null)
                            return@setMethodCallHandler
                        }

                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

                        val hashedPassword = FlowerManager.toSHA1(password)

                        // On success the stored recovery token is removed, so getRecoveryToken
                        // returns "" after the password is changed.
                        ServiceManager.newPassword(applicationContext, hashedPassword, token, object: CallbackBasic {
                            override fun error(e: String?) {
                                result.error("ERROR", e, null)
                            }

                            override fun finish() {
                                sharedPreferences.edit().remove("recoveryToken").apply()
                                result.success(null)
                            }

                        })

                    }

                    "updatePassword" -> {

                        // The password is hashed and sent with no null check.
                        val password = call.argument<String>("password")

                        val hashedPassword = FlowerManager.toSHA1(password)

                        ServiceManager.updateUserPassword(applicationContext, hashedPassword, object: CallbackBasic {

                            override fun error(message: String?) {
                                result.error("UPDATEUSERERROR", message, null)
                            }

                            override fun finish() {
                                result.success("User successfully updated")
                            }

                        })
                    }

                    "getRecoveryToken" -> {

                        // Returns the token saved by recoveryPassword, or "" if none is stored.
                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

                        val token = sharedPreferences.getString("recoveryToken", "")

                        result.success(token)

                    }

                    "hashPassword" -> {

                        // Lets Dart compute the same hash that the native login and password calls
                        // send.
                        val password = call.argument<String>("password")

                        if (password == null) {
                            result.error("HASHPASSWORDERROR", "Password could not be null", null)
                            return@setMethodCallHandler
                        }

                        val hashedPassword = FlowerManager.toSHA1(password)

                        result.success(hashedPassword)

                    }

                    "recoveryPassword" -> {


                        // Email and pin are both required; on success the returned token is saved
                        // as recoveryToken and also sent back to Dart.
                        val email = call.argument<String>("email")

                        val pin = call.argument<String>("pin")

                        if (email == null) {
                            result.error("EMAILEMPTY", "Email should not be empty", null)
                            return@setMethodCallHandler
                        }

                        if (pin == null) {
                            result.error("PINEMPTY", "Pin should not be empty", null)
                            return@setMethodCallHandler
                        }

                        ServiceManager.recoveryPassword(applicationContext, email, pin, object: CallbackRecoveryPassword {
                            override fun error(message: String) {
                                result.error("ERROR", message, null)
                            }

                            override fun onSuccess(token: String) {

                                val editor = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit()

                                editor.putString("recoveryToken", token)

                                editor.apply()

                                result.success(token)

                            }


                        })


                    }

                    "setEnvironment" -> {

                        // The whole argument is the environment name, not a named field; a missing
                        // or non-string value is rejected.
                        val environment = call.arguments as? String

                        if (environment == null) {
                            result.error("ENVIRONMENT EMPTY", "Environment should not be empty", null)
                            return@setMethodCallHandler
                        }

                        // Only the exact string "preprod" selects the LOCAL constant; any other
                        // string, including an empty one, selects PROD.
                        if (environment == "preprod") {
                            ClientFunctions.setEnvironment(applicationContext, ServiceConstants.URL.ENVIRONMENTS.LOCAL)
                            result.success("PREPROD ENVIRONMENT SET")
                        }
                        else {
                            ClientFunctions.setEnvironment(applicationContext, ServiceConstants.URL.ENVIRONMENTS.PROD)
                            result.success("PRODUCTION ENVIRONMENT SET")
                        }
                    }

                    "startTimerAlert" -> {

                        // All three arguments are required and share the TIMEERROR code, so only
                        // the message tells which one was missing.
                        val time = call.argument<Number>("time")?.toLong()
                        val pin = call.argument<String>("pin")
                        val alert = call.argument<Boolean>("alert")

                        if (time == null) {
                            result.error("TIMEERROR", "Time should not be null", null)
                            return@setMethodCallHandler
                        }

                        if (pin == null) {
                            result.error("TIMEERROR", "Pin should not be null", null)
                            return@setMethodCallHandler
                        }

                        if (alert == null) {
                            result.error("TIMEERROR", "Alert should not be null", null)
                            return@setMethodCallHandler
                        }

                        // Persists enabled flag, absolute end time, pin and alert flag so other
                        // calls such as getTimerAlert can read the timer state.
                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

                        sharedPreferences
                            .edit()
                            .putBoolean("timerEnabled", true)
                            .apply()

                        // Absolute end time in epoch milliseconds; for time = 60000 started at T,
                        // timerTime is T + 60000.
                        val timerTime = Calendar.getInstance().timeInMillis + time

                        sharedPreferences
                            .edit()
                            .putLong("timerTime", timerTime)
                            .apply()

                        sharedPreferences
                            .edit()
                            .putString("timerPin", pin)
                            .apply()

                        sharedPreferences
                            .edit()
                            .putBoolean("timerAlert", alert)
                            .apply()

                        // Milliseconds left measured again from now, so it equals time minus the
                        // few milliseconds spent saving preferences above.
                        val diff = timerTime - Calendar.getInstance().timeInMillis

                        // Cancels any earlier countdown before replacing it, so only one timer
                        // ever writes remainingTime and sends ticks.
                        countDownTimer?.cancel()
                        // Ticks every 1000 ms; each tick saves the remaining time and pushes it to
                        // Dart if a listener is attached.
                        countDownTimer = object: CountDownTimer(diff, 1000) {
                            override fun onTick(millisUntilFinished: Long) {

                                sharedPreferences
                                    .edit()
                                    .putLong("remainingTime", millisUntilFinished)
                                    .apply()

                                timerAlertEvent?.success(millisUntilFinished)
                            }

                            // On finish every timer preference goes back to its idle value, Dart
                            // gets -1 on the stream, the field is cleared and Dart's
                            // countdownCallback is invoked.
                            override fun onFinish() {
                                sharedPreferences
                                    .edit()
                                    .putBoolean("timerEnabled", false)
                                    .apply()

                                sharedPreferences
                                    .edit()
                                    .putLong("timerTime", -1)
                                    .apply()

                                sharedPreferences
                                    .edit().putString("timerPin", "").apply()

                                sharedPreferences
                                    .edit().putBoolean("timerAlert", false).apply()

                                timerAlertEvent?.success(-1)

                                countDownTimer = null

                                channel.invokeMethod("countdownCallback", null)

                            }
                        }

                        // The countdown starts about one second later from a java.util.Timer
                        // thread; it reads the field at that moment, so a stop within that second
                        // leaves nothing to start.
                        java.util.Timer().schedule(object : TimerTask() {
                            override fun run() {
                                countDownTimer?.start()
                            }
                        }, 1000)

                        // The reply is sent right away, before the countdown has started.
                        result.success(null)

                    }

                    "stopTimerAlert" -> {

                        // Resets the same keys to the same idle values that onFinish uses, cancels
                        // and clears the countdown, and sends -1 on the stream.
                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

                        sharedPreferences
                            .edit()
                            .putBoolean("timerEnabled", false)
                            .apply()

                        sharedPreferences
                            .edit()
                            .putLong("timerTime", -1)
                            .apply()

                        sharedPreferences
                            .edit()
                            .putString("timerPin", "")
                            .apply()

                        sharedPreferences
                            .edit()
                            .putBoolean("timerAlert", false)
                            .apply()

                        countDownTimer?.cancel()

                        countDownTimer = null

                        timerAlertEvent?.success(-1)

                        result.success(null)

                    }

                    "getTimerAlert" -> {

                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

                        // False when no timer has set the alert flag.
                        val alert = sharedPreferences.getBoolean("timerAlert", false)

                        result.success(alert)

                    }

                    "listBeacons" -> {
                        // Each stored beacon becomes a map with its name and id; os is always
                        // empty and state is always "1".
                        val beacons = databaseHelper.allUserBeacons!!

                        val listBeacons = ArrayList<Map<String, String>>(beacons.size)
                        for (beacon in beacons) {
                            val map: MutableMap<String, String> = HashMap()
                            map["deviceName"] = beacon.beaconName
                            map["deviceId"] = beacon.beaconID
                            map["os"] = ""
                            map["state"] = "1"
                            listBeacons.add(map)
                        }

                        result.success(listBeacons)
                    }


                    else -> {
                        // Any method name not listed above is answered as not implemented.
                        result.notImplemented()
                    }
                }

            }
        } catch (e: Exception) {
            Log.d("SDK Impl", e.message.toString())
        }
    }

    /**
     * Returns the stored registration id, or an empty string when none is saved.
     */
    fun getRegistrationId(context: Context): String {
        // The id lives in a separate preferences file, not in the default preferences the channel
        // handlers use.
        val prefs: SharedPreferences = getGCMPreferences(context)
        val registrationId = prefs.getString(PROPERTY_REG_ID, "")!!
        if (registrationId.isEmpty()) {
            Log.e(TAG, "Registration not found.")
            return ""
        }
        // Only logs when the stored registration belongs to another app version
        val registeredVersion: Long = prefs.getLong(PROPERTY_APP_VERSION, Long.MIN_VALUE)
        // Installed version code, compared with the stored one; a missing stored version reads as
        // Long.MIN_VALUE and so never matches.
        val currentVersion: Long = getAppVersion(context)
        if (registeredVersion != currentVersion) {
            Log.e(TAG, "App version changed.")

        }
        return registrationId
    }

    /**
     * Installed version code as a Long; API 33 and above use the flags overload and
     * longVersionCode, older versions widen the int versionCode.
     */
    fun getAppVersion(context: Context): Long {
        try {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                ).longVersionCode
            } else {
                @Suppress("DEPRECATION")
                context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // The lookup is for this app's own package; if it fails, the checked exception is
            // rethrown as a RuntimeException.
            throw java.lang.RuntimeException("Could not get package name: $e")
        }
    }

    /**
     * Private preferences file named after this class's simple name, so it stays fixed while the
     * class name does.
     */
    fun getGCMPreferences(context: Context): SharedPreferences {
        return getSharedPreferences(
            MainActivity::class.java.simpleName,
            MODE_PRIVATE
        )
    }


    /**
     * Every field is turned into a string for Dart, and the type is first turned into its numeric
     * code by parseAlarmType.
     */
    fun alarmToMap(alarm:  ActiveAlarm): Map<String, String> {

        val parsedType = parseAlarmType(alarm.type)

        return mapOf("id" to alarm.id.toString(), "idUserOriginal" to alarm.id_user_original.toString(), "opened" to alarm.opened.toString(), "lat" to alarm.lat.toString(), "lon" to alarm.lon.toString(), "estado" to alarm.estado.toString(), "type" to parsedType.toString(), "haFinalizado" to alarm.ha_finalizado.toString(), "validada" to alarm.validada.toString(), "epoch" to alarm.epoch.toString(), "chatRoom" to alarm.chatRoom)
    }

    /**
     * Maps an alarm method name to the integer code sent to Dart; for example "ACT_METHOD_FALL"
     * gives 4, and any unknown name gives 0, the same as "ACT_METHOD_BUTTON".
     */
    fun parseAlarmType(type: String): Int {
        return when(type) {

            "ACT_METHOD_BUTTON"        -> 0
            "ACT_METHOD_BEATINGS"      -> 7
            "ACT_METHOD_ASSISTANCE"    -> 8
            "ACT_METHOD_CAREGIVER"     -> 9
            "ACT_METHOD_REGRESSION"    -> 1
            "ACT_METHOD_EARPHONES"     -> 2
            "ACT_METHOD_DECELERATION"  -> 3
            "ACT_METHOD_FALL"          -> 4
            "ACT_METHOD_HIT"           -> 5
            "ACT_METHOD_BLUETOOTH"     -> 6

            else -> 0

        }
    }

    /**
     * Flattens a contract into a string map; numeric and date fields go through toString, and the
     * accommodation address fields are sent under shorter addressX keys.
     */
    fun contractToMap(contract: Contract): Map<String, String> {
        return mapOf("id" to contract.id.toString(), "type" to contract.type.toString(), "contractId" to contract.contract_id.toString(), "country" to contract.country, "dateIni" to contract.dateIni.toString(), "dateEnd" to contract.dateEnd.toString(), "nameCollective" to contract.nameCollective, "state" to contract.state.toString(), "extraCentral" to contract.extraCentral, "extraCompany" to contract.extraCompany, "extraPromotionalCode" to contract.extraPromotionalCode, "addressCity" to contract.addressAccomodationCity, "addressStreet" to contract.addressAccomodationStreet, "addressPostalCode" to contract.addressAccomodationPostalCode, "addressLadder" to contract.addressAccomodationLadder, "addressFloor" to contract.addressAccomodationFloor, "addressDoor" to contract.addressAccomodationDoor)
    }

    /**
     * Builds a User from the string map sent by updateUser; absent keys give null for the plain
     * string setters.
     */
    fun mapToUser(json: Map<String, String>): User {

        val user = User()

        user.setEmail(json["userName"])
        user.setPassword(json["password"])
        user.setName(json["name"])
        user.setSurname(json["surname"])
        user.setPin(json["pin"])
        user.setPhone(json["telephoneNumber"])
        user.setPhonePrefix(json["prefix"])
        user.setCountry(json["country"])
        user.setGender(json["gender"])
        // toLong throws when bornDate is present but not numeric, unlike height and weight below,
        // which fall back to 0.0.
        user.setBirthdate(json["bornDate"]?.toLong())
        user.setContactName(json["contactName"])
        user.setContactPhone(json["contactPhone"])
        user.setContactPhonePrefix(json["contactPrefixPhone"])
        user.setContactLink(json["contactLink"])
        user.setContactLanguage(json["contactLanguage"])
        user.setContactEmail(json["contactEmail"])
        user.setSecurityQuestion(json["securityQuestion"])
        user.setSecurityAnswer(json["securityAnswer"])
        // The photo arrives as Base64 text and is stored as decoded bytes; Base64.decode throws
        // IllegalArgumentException on malformed input.
        if (json["photo"] != null) {
            user.setPhoto(android.util.Base64.decode(json["photo"], android.util.Base64.DEFAULT))
        }
        user.setAddressCity(json["addressCity"])
        user.setAddressStreet(json["addressStreet"])
        user.setAddressPostalCode(json["addressPostalCode"])
        user.setAddressLadder(json["addressLadder"])
        user.setAddressFloor(json["addressFloor"])
        user.setAddressDoor(json["addressDoor"])
        user.setHeight(json["userHeight"]?.toDoubleOrNull() ?: 0.0)
        user.setWeight(json["userWeight"]?.toDoubleOrNull() ?: 0.0)
        user.setComplexion(json["userComplexion"])
        user.setMoreInfoMorphological(json["userOtherInfo"])
        user.setColorHair(json["userHairColor"])
        user.setColorEyes(json["userEyeColor"])
        user.setColorSkin(json["userSkinColor"])
        user.setMedicalCenter(json["userMedicalCenter"])

        // The three extra fields are always set to empty strings, whatever the map holds.
        user.setExtraCentral("")
        user.setExtraCompany("")
        user.setExtraCodePromotional("")
        user.setMeasurementSystem(json["userMeasurementSystem"])

        return user

    }

    /**
     * Uploads the video at path, reports the result on the videosent stream and then calls the
     * matching Kotlin callback.
     */
    fun sendVideo(path: String, onSuccess: () -> Unit, onError: (String?) -> Unit) {

        ServiceManager.sendVideo(path, applicationContext, object: CallbackBasic {
            override fun error(message: String?) {
                // Each outcome sends one event and then ends the stream, so a listener sees one
                // result per upload; the Kotlin callbacks run even when no Dart listener is
                // attached.
                videoAttachEvent?.error("VIDEOSENTERROR", message, null)
                videoAttachEvent?.endOfStream()
                onError(message)
            }

            override fun finish() {
                videoAttachEvent?.success(null)
                videoAttachEvent?.endOfStream()
                onSuccess()
            }

        })

    }

}
