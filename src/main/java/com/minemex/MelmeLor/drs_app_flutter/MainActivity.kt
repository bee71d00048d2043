/*
 * Hosts the Flutter UI using FlutterActivity's defaults, adding no behavior of its own.
 */
package com.minemex.MelmeLor.drs_app_flutter

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
