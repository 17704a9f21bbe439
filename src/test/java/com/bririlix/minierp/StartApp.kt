/*
 * Starts the app's launcher activity under Robolectric and prints what it shows. It prepares
 * ErpServer, the fake key store and a synchronous WorkManager, then resolves and builds the
 * activity. After draining the main looper, it reads the WebView's shadow for the loaded URL, its
 * JavaScript interfaces and the last script it ran.
 */
package com.bririlix.minierp

import android.app.Activity
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import erp.ErpServer
import keystore.FakeAndroidKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start (README): launches the manifest's launcher activity under Robolectric with the
 * stand-ins from stubs/ and prints what it did. Run with `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ErpServer.start()
        FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        // SynchronousExecutor runs enqueued work on the calling thread, so work the app schedules
        // at startup finishes before anything is printed.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The !! fails the test when the manifest declares no launcher activity for this package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        // The cast fails unless the launcher activity is MainActivity.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as MainActivity
        // Runs tasks still posted to the main looper during startup, so their effects reach the
        // WebView before it is read.
        ShadowLooper.idleMainLooper()
        val web = shadowOf(activity.binding.webView)
        // The shadow keeps its interfaces in a private field, so a change to that field's name
        // throws here.
        val interfaces = web.javaClass.getDeclaredField("javascriptInterfaces").apply { isAccessible = true }.get(web) as Map<*, *>
        println("started: ${launch.component!!.className} (${launch.action}, ${launch.categories})")
        println("loaded: ${web.lastLoadedUrl}")
        interfaces.forEach { (name, bridge) -> println("interface: $name -> ${bridge!!.javaClass.name}") }
        // Only the most recent script is kept, so any earlier ones go unprinted.
        println("page event: ${web.lastEvaluatedJavascript}")
    }
}
