/*
 * Runs the activity's JavaScript bridges and WebView clients under Robolectric: speech output and
 * recognition, device info and biometric state, downloads, printing, the file chooser, geolocation
 * and media permissions, and the office portal hand-off. The helpers load a URL and report its
 * start to the client by hand, fetch the bridges by their registered names, parse the last
 * dispatched CustomEvent into a name and a JSON detail, and answer permission requests through the
 * activity-result path. Where Robolectric has no print service or WebView provider, reflection
 * puts dynamic proxies in their place; tearDown clears the static provider so a replaced one does
 * not carry over into later tests. The second group of tests pins the rules the bridges rely on:
 * access from app pages only, text limits and cleaning, and URL checks.
 */
package com.bririlix.minierp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJobInfo
import android.print.PrintManager
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import app.ui.DeviceBridge
import app.ui.PendingDownload
import app.ui.SpeechBridge
import com.bririlix.minierp.Harness.boot
import com.bririlix.minierp.Harness.idle
import com.bririlix.minierp.Harness.launch
import com.bririlix.minierp.Harness.server
import com.bririlix.minierp.Harness.web
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/** Voice, device info, downloads, print, file chooser and page permissions, office portal. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    @Before fun setUp() { boot() }
    /**
     * This clears the provider instance that fileChooserResultAnswersThePage sets, so later tests
     * start without it.
     */
    @After fun tearDown() = ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", null)

    private fun open(url: String = "https://erp.company.example/minilomezh/hr/personnel.php") = launch().get().also { onPage(it, url) }

    private fun onPage(a: MainActivity, url: String) {
        a.binding.webView.loadUrl(url)
        // The page start tells the activity which page is current, and the bridges check it (see
        // bridgesDoNothingOffAppPages).
        web(a).webViewClient.onPageStarted(a.binding.webView, url, null)
    }

    private fun device(a: MainActivity) = web(a).getJavascriptInterface("MiniBririlixDevice") as DeviceBridge
    private fun voice(a: MainActivity) = web(a).getJavascriptInterface("MiniBririlixVoice") as SpeechBridge
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The last page event: name and detail. */
    private fun event(a: MainActivity) = Regex("""CustomEvent\('([^']+)',\{detail:(.*)\}\)\);""")
        .find(web(a).lastEvaluatedJavascript)!!.groupValues.let { it[1] to JSONObject(it[2]) }

    /** Answers the last runtime permission request the way the system delivers it. */
    private fun answerPermissions(a: MainActivity, vararg granted: Boolean) {
        val request = shadowOf(a).lastRequestedPermission
        // Permissions are delivered through the activity-result path with the request code and
        // names of the last request; granted values are given in the same order as the requested
        // permissions.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted.map { if (it) 0 else -1 }.toIntArray()))
        idle()
    }

    private fun proxy(type: Class<*>, answer: (Method, Array<Any?>) -> Any?) =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args -> answer(m, args ?: arrayOf()) }

    /** Stands in for the print service and WebView print adapter Robolectric lacks; returns the job names printed. */
    private fun printService(a: MainActivity, done: Boolean = false): List<String> {
        val jobs = mutableListOf<String>()
        val provider = ReflectionHelpers.getField<Any>(a.binding.webView, "mProvider")
        // Only createPrintDocumentAdapter is answered, with an adapter that does nothing; every
        // other provider call is forwarded to the WebView's own provider.
        ReflectionHelpers.setField(a.binding.webView, "mProvider", proxy(Class.forName("android.webkit.WebViewProvider")) { m, args ->
            if (m.name == "createPrintDocumentAdapter") object : PrintDocumentAdapter() {
                override fun onLayout(o: PrintAttributes?, n: PrintAttributes?, c: CancellationSignal?, cb: LayoutResultCallback?, e: Bundle?) {}
                override fun onWrite(p: Array<out PageRange>?, d: ParcelFileDescriptor?, c: CancellationSignal?, cb: WriteResultCallback?) {}
            } else m.invoke(provider, *args)
        })
        val manager = a.getSystemService(PrintManager::class.java)
        ReflectionHelpers.setField(manager, "mContext", a) // as on a device, where it is the activity's
        // The print call records its first argument, the job name, and returns a bundle holding a
        // job info and a print-dialog IntentSender, which the test then expects to be started.
        ReflectionHelpers.setField(manager, "mService", proxy(Class.forName("android.print.IPrintManager")) { m, args ->
            if (m.name != "print") null else Bundle().apply {
                jobs += args[0] as String
                // A job that is not marked completed blocks further prints (only one job in
                // printFromAnAppPageOpensOneJobAtATime); done = true lets all three prints through
                // in printCurrentPage's title test.
                putParcelable(PrintManager.EXTRA_PRINT_JOB, PrintJobInfo().apply { if (done) state = PrintJobInfo.STATE_COMPLETED })
                putParcelable(PrintManager.EXTRA_PRINT_DIALOG_INTENT,
                    PendingIntent.getActivity(a, 0, Intent("android.print.PRINT_DIALOG"), PendingIntent.FLAG_IMMUTABLE).intentSender)
            }
        })
        return jobs
    }

    @Test
    fun speechWaitsForTheEngineThenSpeaksAndStops() {
        val a = open()
        // The text is trimmed and held until the engine reports that it is ready, so nothing is
        // spoken before onInit.
        voice(a).speak("  درود  ")
        idle()
        val tts = shadowOf(a.textToSpeech)
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("درود", tts.lastSpokenText)
        voice(a).stop()
        idle()
        assertTrue(tts.isStopped)
    }

    @Test
    fun listenSendsTheRecognizedTextOrTheCancelToThePage() {
        val a = open()
        voice(a).listen()
        idle()
        val started = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.action)
        shadowOf(a).receiveResult(started, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" say \"hi\" ")))
        assertEquals("minilomezh:voice-result", event(a).first)
        assertEquals("say \"hi\"", event(a).second.getString("text"))
        voice(a).listen()
        idle()
        // A canceled recognizer result becomes a voice-error event with a message.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("minilomezh:voice-error" to "مکالمه صوتی لغو شد.", event(a).let { it.first to it.second.getString("message") })
        // Once nothing can handle the recognizer intent, listen() shows a toast instead of
        // starting an activity.
        shadowOf(a.application).checkActivities(true) // no recognizer app installed
        voice(a).listen()
        idle()
        assertEquals("سرویس تشخیص گفتار روی این دستگاه فعال نیست.", toast())
    }

    @Test
    fun deviceInfoAndBiometricStateOnAppPagesOnly() {
        Settings.Secure.putString(Harness.app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val a = open()
        Shadow.extract<ShadowBiometricManager>(a.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // The state is ready because a token is stored and the manager can authenticate; userLabel
        // comes from biometric_user.
        a.prefs.edit().putString("biometric_token", "bio").putString("biometric_user", "Alice").apply()
        val info = JSONObject(device(a).getInfo())
        // The platform and store values are fixed, while id is "android:" followed by ANDROID_ID.
        assertEquals(listOf("android:a1b2c3", "MINILOMEZH_ANDROID", "CAFE_BAZAAR"), listOf("id", "platform", "storeProvider").map(info::getString))
        assertEquals("""{"ready":true,"userLabel":"Alice"}""", device(a).biometricState())
        onPage(a, "https://team.company.example/handoff.php")
        // Off app pages, both calls return an empty object.
        assertEquals("{}", device(a).getInfo())
        assertEquals("{}", device(a).biometricState())
    }

    @Test
    fun downloadFromAnAppPageIsEnqueuedWithTheSessionCookie() {
        val cookie = server.signIn("alice").cookie()
        CookieManager.getInstance().setCookie("https://erp.company.example", cookie)
        val a = open()
        val url = "https://erp.company.example/minilomezh/hr/report.php?id=4"
        // An empty user-agent argument makes the activity's own user agent be sent.
        web(a).downloadListener.onDownloadStart(url, "", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(0))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals(url, request.uri.toString())
        // The Cookie header holds only the name=value part of the cookie, before the first ';'.
        assertEquals(cookie.substringBefore(';'), headers["Cookie"])
        assertEquals(a.userAgent, headers["User-Agent"])
        assertEquals(a.getString(R.string.download_started), toast())
        // A URL on another host is refused: the request count stays at 1 and a failure toast is
        // shown.
        web(a).downloadListener.onDownloadStart("https://files.example/report.pdf", "ua", "", "application/pdf", 10)
        assertEquals(1, dm.requestCount)
        assertEquals(a.getString(R.string.download_failed), toast())
    }

    /** Only SDK 35 runs here: Android 9's path from the parked download on. */
    @Test
    fun parkedDownloadWaitsForTheStoragePermissionAnswer() {
        val a = open()
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        for (granted in listOf(false, true)) {
            a.pendingDownload = PendingDownload("https://erp.company.example/minilomezh/f.php", "ua", "", "text/csv")
            a.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Whether denied or granted, the parked download is cleared; only a grant enqueues it,
            // so the running count goes from 0 to 1.
            answerPermissions(a, granted)
            assertNull(a.pendingDownload)
            assertEquals(if (granted) 1 else 0, dm.requestCount)
            assertEquals(a.getString(if (granted) R.string.download_started else R.string.download_failed), toast())
        }
    }

    @Test
    fun printFromAnAppPageOpensOneJobAtATime() {
        val a = open()
        val jobs = printService(a)
        device(a).printCurrentPage("Invoice\t\n42")
        idle()
        // Each control character becomes a space, so "Invoice\t\n42" becomes "Invoice  42".
        assertEquals(listOf("Invoice  42"), jobs)
        // The print dialog's IntentSender returned by the service is started.
        assertEquals("android.print.PRINT_DIALOG", shadowOf(a.application).nextStartedActivity.action)
        device(a).printCurrentPage("again")
        idle()
        // The first job is not completed, so a second print is refused with a toast and adds no
        // job.
        assertEquals(1, jobs.size)
        assertEquals("ابتدا چاپ قبلی را تکمیل یا لغو کنید.", toast())
    }

    @Test
    fun fileChooserResultAnswersThePage() {
        // Stand-in for the WebView provider Robolectric lacks, parsing the picker's answer as WebView does.
        val statics = proxy(WebViewFactoryProvider.Statics::class.java) { _, args ->
            (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", proxy(WebViewFactoryProvider::class.java) { _, _ -> statics })
        val a = open()
        var chosen: List<Uri>? = null
        // true means the app takes the chooser request; the value callback is answered later from
        // the activity result.
        assertTrue(web(a).webChromeClient.onShowFileChooser(a.binding.webView, ValueCallback { chosen = it?.toList() }, null))
        val started = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.action)
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/7")))
        assertEquals(listOf(Uri.parse("content://docs/7")), chosen)
    }

    @Test
    fun pageGeolocationAndPermissionRequests() {
        val a = open()
        val chrome = web(a).webChromeClient
        val answers = mutableListOf<String>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers += "$origin $allow $retain" }
        val origin = "https://erp.company.example/"
        chrome.onGeolocationPermissionsShowPrompt(origin, callback)
        // The first prompt is held until the runtime permission is answered.
        assertTrue(answers.isEmpty())
        // Two permissions are requested, and granting either one is enough for allow=true; retain
        // is always false in the answers listed below.
        answerPermissions(a, false, true)
        // Another origin is denied without asking.
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example/", callback)
        shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permission already granted, the app origin is answered at once.
        chrome.onGeolocationPermissionsShowPrompt(origin, callback)
        assertEquals(listOf("$origin true false", "https://evil.example/ false false", "$origin true false"), answers)

        var granted: List<String>? = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() {}
        })
        // The grant is posted, so idle() must run before it is checked; both audio and video
        // capture are granted.
        idle()
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }

    @Test
    fun officePortalHandsOffToTheTeamPage() {
        val a = open()
        device(a).openOfficePortal()
        idle()
        assertEquals("https://team.company.example/handoff.php?stage=start", web(a).lastLoadedUrl)
        // The hand-off load leaves the loading overlay hidden.
        assertEquals(View.GONE, a.binding.loadingOverlay.visibility)
    }

    // Rules the jobs rest on.

    @Test
    fun speechKeepsOnlyTheLatestTextAndDropsItWhenTheEngineFails() {
        val a = open()
        // Before the engine is ready, only the latest text is kept: the blank one is ignored, and
        // the 12005-character text replaces "first" and is cut to 12000 characters.
        for (text in listOf("first", "x".repeat(12005), "   ")) voice(a).speak(text)
        idle()
        assertEquals(12000, a.pendingSpeech!!.length)
        // If the engine fails to start, the pending text is dropped and the page gets a
        // voice-error event.
        shadowOf(a.textToSpeech).onInitListener.onInit(TextToSpeech.ERROR)
        idle()
        assertNull(a.pendingSpeech)
        assertNull(shadowOf(a.textToSpeech).lastSpokenText)
        assertEquals("minilomezh:voice-error", event(a).first)
        voice(a).listen()
        idle()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("  ")))
        idle()
        // A blank recognized result is reported as an error and not as a result.
        assertEquals("صدای قابل تشخیصی دریافت نشد.", event(a).second.getString("message"))
    }

    @Test
    fun bridgesDoNothingOffAppPages() {
        // On the team host, none of the bridges act: nothing is spoken, started or printed, and
        // the URL stays the same.
        val a = open("https://team.company.example/handoff.php")
        val jobs = printService(a)
        voice(a).speak("x")
        voice(a).listen()
        device(a).printCurrentPage("t")
        device(a).openOfficePortal()
        idle()
        assertNull(a.pendingSpeech)
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertTrue(jobs.isEmpty())
        assertEquals("https://team.company.example/handoff.php", web(a).lastLoadedUrl)
    }

    @Test
    fun printTitleIsCleanedCutOrDefaultedAndOnlyPrintsWhileResumed() {
        val controller = launch()
        val a = controller.get()
        // Paths under /platform count as app pages, as they do for downloads below.
        onPage(a, "https://erp.company.example/platform/index.php")
        val jobs = printService(a, done = true)
        for (title in listOf("a\u0000b\u007f", "x".repeat(130), " \u0007\r ")) device(a).printCurrentPage(title)
        idle()
        // Control characters become spaces, a 130-character title is cut to 120, and a title that
        // is blank after cleaning gets the default.
        assertEquals(listOf("a b ", "x".repeat(120), a.getString(R.string.print_default_title)), jobs)
        // When paused, the activity is no longer resumed, so "later" adds no job.
        controller.pause()
        device(a).printCurrentPage("later")
        idle()
        assertEquals(3, jobs.size)
    }

    @Test
    fun downloadsAcceptOnlyAppUrls() {
        val a = open()
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        // A null URL, http, a non-default port, user info, and a path prefix that merely starts
        // with "platform" are each refused.
        for (url in listOf(null, "http://erp.company.example/minilomezh/f", "https://erp.company.example:8443/minilomezh/f",
                "https://u@erp.company.example/minilomezh/f", "https://erp.company.example/platformx/f")) {
            web(a).downloadListener.onDownloadStart(url, "ua", "", "", 1)
            assertEquals(url, a.getString(R.string.download_failed), toast())
        }
        web(a).downloadListener.onDownloadStart("https://erp.company.example/platform/f", "ua", "", " ", 1)
        assertEquals(1, dm.requestCount)
        // A blank MIME type falls back to application/octet-stream.
        assertEquals("application/octet-stream", shadowOf(dm.getRequest(0)).mimeType)
    }
}
