/*
 * Forwards fall alarm broadcasts to the Dart side over the MethodChannel passed in. When the
 * intent's "extraAlarmSendType" extra equals FALLTYPE, it calls "fallDetected" if
 * "extraAlarmSendError" is false and "fallFailed" if it is true. In both cases it passes the
 * method name as the "message" argument. Any other type is ignored, and an intent without extras
 * does nothing because they default to false and 0.
 */
package com.melmelor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import io.flutter.plugin.common.MethodChannel

class AlarmsBroadcastReceiver(private val channel: MethodChannel) : BroadcastReceiver() {
	private val TAG = this::class.simpleName
	private val FALLDETECTED = "fallDetected"
	private val FALLFAILED = "fallFailed"
	private val FALLTYPE = 4
	override fun onReceive(context: Context?, intent: Intent?) {
		Log.e(TAG, "***onRecieve!!!!")
		// The intent is dereferenced with !!, so a null intent throws here before anything is
		// sent.
		val sendError = intent!!.getBooleanExtra("extraAlarmSendError", false)
		val sendType = intent.getIntExtra("extraAlarmSendType", 0)
		Log.e(TAG, "onReceive: $sendError $sendType")
		if(!sendError) {
			if(sendType == FALLTYPE) {
				val arguments = mapOf("message" to FALLDETECTED)
				channel.invokeMethod(FALLDETECTED, arguments)
			}
		} else {
			if(sendType == FALLTYPE) {
				val arguments = mapOf("message" to FALLFAILED)
				channel.invokeMethod(FALLFAILED, arguments)
			}
		}
	}
}
