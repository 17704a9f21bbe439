package com.bririlix.minierp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.prefs.PrefsReader
import app.security.KeyStoreHelper
import erp.ErpServer
import ir.cafebazaar.poolakey.Payment
import keystore.FakeAndroidKeyStore
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** What the tests share: the ERP stand-in, the keystore stand-in, WorkManager's test driver. */
object Harness {
    val server: ErpServer by lazy { ErpServer.start() }
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Fresh server state and a test WorkManager that runs work at once. */
    fun boot(): Application {
        server.reset()
        FakeAndroidKeyStore.install()
        Payment.store = Payment.Store()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        return app
    }

    fun secure(context: Context = app): PrefsReader = KeyStoreHelper(context).run { prepare(); PrefsReader.create(context, build()) }

    /** The manifest's launcher intent, as the home screen starts the app. */
    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    fun launch(intent: Intent = launcherIntent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    fun web(activity: MainActivity): ShadowWebView = shadowOf(activity.binding.webView)

    fun idle() = ShadowLooper.idleMainLooper()

    /** Runs the main looper until [done] holds: network work runs on the app's background threads. */
    fun await(what: String = "condition", timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
}
