/*
 * Starting without -Dfile makes error() throw IllegalStateException before any activity is built.
 * Each call's second element is cast to a list of path strings. The printed size is read from each
 * received path, which is the cached copy, not the file that was given.
 */
package com.dratano.app

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.BackGestureCodec
import unnamed.FakeDart

/**
 * The app's start, as the README runs it: Android opens MainActivity with ACTION_VIEW on the file
 * given as -Dfile, Dart says "ready" through the engine stand-in, and each "open" it receives is
 * printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class OpenWithExample {
    @Test
    fun open() {
        // The path is made absolute so that Uri.fromFile gets a full file path.
        val file = File(System.getProperty("file") ?: error("give the file to open as -Dfile=<path>")).absoluteFile
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()
        val dart = FakeDart(activity.binding.flutterJni)
        dart.result("dratano/files", BackGestureCodec.INSTANCE, "ready")
        for (call in dart.callsOn("dratano/files", BackGestureCodec.INSTANCE)) {
            for (path in call.second as List<*>) println("Dart received ${call.first}: $path (${File(path as String).length()} bytes)")
        }
    }
}
