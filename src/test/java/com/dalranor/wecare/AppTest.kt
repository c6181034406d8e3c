/*
 * Drives the whole app in Robolectric against the stub API server. run starts the launcher
 * activity, follows each activity it starts and signs in when given a user. AppTest uses it to
 * check sign-in, the check-in screen's guards and what each check-in sends, taking recorded
 * check-ins off the server's list in order. Start renders the screen it reaches to a PNG.
 */
package com.dalranor.wecare

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView

import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.dalranor.wecare.utility.PreferenceManager

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import org.robolectric.shadows.ShadowToast.showedToast
import org.robolectric.shadows.ShadowView

import java.io.File

import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        // A null user property makes run skip signing in, so the picture shows whatever screen the
        // app reaches on its own.
        val screen = run(System.getProperty("user"), System.getProperty("password")).window.decorView
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

// The app from its launcher activity on the stub server, opening what it starts; a given user signs in.
fun run(user: String?, password: String?): Activity {
    // Only the first call starts a server; later calls reuse it.
    ApiServer.start()
    val app = RuntimeEnvironment.getApplication()
    // setup takes the activity through create, start, resume and visible.
    var activity = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    // The null pass only lets the launcher settle and follows what it starts. The second pass
    // signs in as user, when one is given, and follows again.
    for (name in listOf(null, user)) {
        if (name != null) {
            activity.findViewById<TextView>(R.id.et_username).text = name
            activity.findViewById<TextView>(R.id.et_password).text = password
            activity.findViewById<View>(R.id.btn_login).performClick()
        }
        // 60 rounds of about 50 ms each. Every round idles the main looper and then opens the next
        // started activity, if there is one. Example: login answers, LoginActivity starts
        // MainActivity, and a later round opens it.
        repeat(60) {
            waitFor { true }
            // Only the newest opened activity is kept and driven.
            activity = shadowOf(app).nextStartedActivity?.let(::open) ?: activity
            Thread.sleep(50)
        }
    }
    return activity
}

/**
 * The intent must name an explicit component, or the !! throws.
 */
fun open(intent: Intent): Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

/**
 * Idles and checks up to 100 times, 50 ms apart, about 5 s in all. The non-local return leaves as
 * soon as the check holds, so the throw in also runs only when every try has failed.
 */
fun waitFor(check: () -> Boolean) = repeat(100) {
    shadowOf(Looper.getMainLooper()).idle()
    if (check()) return
    Thread.sleep(50)
}.also { throw AssertionError("Timed out") }

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val server = ApiServer.start()
    private lateinit var home: Activity

    private fun texts() = ShadowView.innerText(home.window.decorView)

    /**
     * Clicks in the given order; any network result still needs a waitFor.
     */
    private fun click(vararg ids: Int) = ids.forEach { home.findViewById<View>(it).performClick() }

    /**
     * Acts on the newest dialog, taken to be the map dialog: it types the note and presses close.
     */
    private fun closeMap(note: String) = ShadowDialog.getLatestDialog().run {
        findViewById<TextView>(R.id.et_note).text = note
        findViewById<View>(R.id.btn_close).performClick()
    }

    // As the camera would.
    private fun scan(code: String) {
        // Lets the scanner fragment create its view before its callback is read.
        waitFor { true }
        // BarcodeView keeps the decodeSingle callback in a private field, so calling it directly
        // feeds in a decoded result without a camera.
        val callback = BarcodeView::class.java.getDeclaredField("callback").also { it.isAccessible = true }
        (callback.get(home.findViewById(R.id.zxing_barcode_surface)) as BarcodeCallback).barcodeResult(BarcodeResult(Result(code, null, null, null), null))
        // The scanner pops itself after one result, so its surface leaving the view tree marks the
        // hand-off as done.
        waitFor { home.findViewById<View>(R.id.zxing_barcode_surface) == null }
    }

    /**
     * Waits for the server to record a check-in, removes the oldest one and returns its values for
     * the given keys. Values come from Gson's parse of the JSON body, so numbers arrive as Double;
     * example: onCall 1 comes back as 1.0.
     */
    private fun sent(vararg keys: String): List<Any?> {
        waitFor { server.checkIns.isNotEmpty() }
        return server.checkIns.removeAt(0).let { post -> keys.map { post[it] } }
    }

    private fun openCheckIn(granted: Boolean) {
        home = run("anna", "anna123")
        home.findViewById<ListView>(R.id.lv_menu).performItemClick(null, 0, 0)
        // The check-in screen's texts must be showing before the permission answer is replayed.
        waitFor { "  Timbrature Ingresso Uscita Timbra Timbra reperibilità Timbra con codice QR" in texts() }
        if (granted) shadowOf(home.application).grantPermissions(ACCESS_FINE_LOCATION)
        val request = shadowOf(home).lastRequestedPermission
        // Replays the permission answer for two entries: 0 is PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { if (granted) 0 else -1 })
    }

    @Test
    fun newUserSignsInAndSeesTheMenu() {
        // Seeds qr_code with 1; the last assertion expects signing in to have reset it to 0.
        PreferenceManager.saveInt("qr_code", 1)
        run("marco", "wrong")
        // A session-expired toast must have been shown, and the latest toast must be the server's
        // 401 message.
        assertEquals(listOf(true, "Nome utente o password errati"), listOf(showedToast("Session expired, please login!"), getTextOfLatestToast()))
        home = run("marco", "marco123")
        assertEquals("Ciao marco Buon lavoro! Timbrature Reperibilità", texts())
        assertEquals(0, PreferenceManager.getInt("qr_code"))
    }

    @Test
    fun checkInScreenGuardsItsButtonsAndGoesBack() {
        openCheckIn(granted = false)
        assertEquals("Location permission denied", getTextOfLatestToast())
        click(R.id.btn_checkin)
        waitFor { "Seleziona la tipologia (ingresso / uscita)" in texts() }
        // With no location fix, trying to check in after choosing a type must be refused with a
        // toast.
        click(R.id.ll_checkout, R.id.ll_checkin, R.id.btn_availability)
        assertEquals("Dati sulla localizzazione non disponibili. Timbrare con codice QR o riprovare.", getTextOfLatestToast())
        val colours = listOf(R.id.tv_checkin, R.id.tv_checkout).map { home.findViewById<TextView>(it).currentTextColor }
        assertEquals(listOf(R.color.colorRed, R.color.darkGrey).map(home::getColor), colours)
        // No map dialog may open and nothing may reach the server.
        assertEquals(listOf(null, 0), listOf(ShadowDialog.getLatestDialog(), server.checkIns.size))
        click(R.id.iv_back)
        // Back must remove the check-in screen, which makes its title view disappear.
        waitFor { home.findViewById<View>(R.id.tv_title) == null }
    }

    @Test
    fun checkInsSendTheCodeTheFixTheNoteAndOnCall() {
        openCheckIn(granted = true)
        // A QR check-in before any fix is still sent, with latitude as the text null.
        click(R.id.ll_checkin, R.id.btn_checkin_with_qr)
        scan("QR-1")
        assertEquals(listOf("QR-1", "null"), sent("barcode", "latitude"))
        // The GPS fix reaches the app through the stub fused client's LocationManager listener.
        shadowOf(home.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").also { it.latitude = 45.5 })
        waitFor { "Location loaded" in texts() }
        click(R.id.btn_checkin_with_qr)
        closeMap("Cancello")
        scan("QR-2")
        assertEquals(listOf("QR-2", "45.5", "Cancello"), sent("barcode", "latitude", "note"))
        click(R.id.btn_checkin)
        closeMap("Porta nord")
        waitFor { "ingresso registrata per anna" in texts() }
        // On the stub server, type 1 is reported as ingresso.
        assertEquals(listOf("1", "45.5", "Porta nord"), sent("type", "latitude", "note"))
        click(R.id.ll_checkout, R.id.btn_availability)
        closeMap("")
        // Type 2 with onCall 1, which the server's parse reads back as 1.0.
        assertEquals(listOf("2", 1.0), sent("type", "onCall"))
    }
}
