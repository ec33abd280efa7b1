/*
 * Drives LoginActivity under Robolectric against a PaySiteStub server that each test starts in
 * @Before and stops in @After, judging every step by the toast shown, the fields' visibility, the
 * saved preferences, the session cookie and the activity started next. launch clears cookies and
 * builds a fresh screen, and awaitToast performs an action and pumps the main looper until a toast
 * appears. requestOtp and logInNewDevice chain these to bring the account to the OTP step or to a
 * device the server knows.
 */
package com.belranix.belranix

import android.content.Context
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/** The jobs of LoginActivity and WebViewActivity, against the sign-in stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val phone = "0700111222"
    private val password = "s3cret"
    /**
     * One account; any other phone, or this phone with another password, gets the stub's 400
     * refusal.
     */
    private val stub = PaySiteStub(mapOf(phone to password))
    /**
     * Same file name and keys ("phone", "password", "device_token") that the tests expect the
     * activity to write.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BelranixPrefs", Context.MODE_PRIVATE)

    /**
     * Must run before launch, since start sets the trust store that the app's HTTPS client picks
     * up when it is made.
     */
    @Before
    fun startServer() = stub.start()

    @After
    fun stopServer() = stub.stop()

    /** Opens the login screen with no session cookie yet. */
    private fun launch(): LoginActivity {
        // Cleared so the "session=" check in assertDashboardOpened can only pass on a cookie set
        // by this login.
        CookieManager.getInstance().removeAllCookies(null)
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Runs the action and returns the toast that follows, once any request is answered; the main thread never waits on the network. */
    private fun awaitToast(action: () -> Unit): String {
        // Reset first so that a toast from an earlier step is not taken as this action's answer.
        ShadowToast.reset()
        action()
        // Up to 500 rounds with a 10 ms sleep each, about five seconds, give the background
        // request time to be answered.
        repeat(500) {
            val start = System.nanoTime()
            shadowOf(getMainLooper()).idle()
            // Each idle must return within one second; with bodyDelayMillis at 2000, a request
            // made on the main thread would hold it for two seconds and fail here.
            assertTrue("main thread blocked", System.nanoTime() - start < 1_000_000_000)
            // Returns from awaitToast itself, not just from the lambda.
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no toast")
    }

    private fun LoginActivity.tap(id: Int) = awaitToast { findViewById<View>(id).performClick() }

    /** Taps the fingerprint button, then lets the sensor (Robolectric's ShadowBiometricPrompt) answer. */
    private fun LoginActivity.fingerprint(sensor: () -> Unit) = awaitToast {
        findViewById<View>(R.id.btnFingerprint).performClick()
        // Lets the prompt open before the sensor result is delivered to it.
        shadowOf(getMainLooper()).idle()
        sensor()
    }

    private fun LoginActivity.assertDashboardOpened() {
        // nextStartedActivity takes the intent off the queue, so a second call sees the next one
        // or null.
        val started = shadowOf(this).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertEquals("https://paysite.example/dashboard", started.getStringExtra("URL"))
        assertTrue(isFinishing)
        assertTrue(CookieManager.getInstance().getCookie("https://paysite.example").startsWith("session="))
    }

    /** A password login from a device the server doesn't know yet, which asks for the OTP. */
    private fun LoginActivity.requestOtp() {
        type(R.id.etPhone, phone)
        type(R.id.etPassword, password)
        assertEquals("Verification OTP sent to your email/phone", tap(R.id.btnLogin))
    }

    private fun LoginActivity.logInNewDevice() {
        requestOtp()
        // getValue throws if the stub has sent no OTP to this phone.
        type(R.id.etOtp, stub.sentOtp.getValue(phone))
        assertEquals("OTP Verified! Login Successful.", tap(R.id.btnLogin))
    }

    @Test
    fun passwordLoginRefusals() {
        val activity = launch()
        assertEquals("Please enter phone and password", activity.tap(R.id.btnLogin))
        activity.type(R.id.etPhone, phone)
        activity.type(R.id.etPassword, "wrong")
        assertEquals("Wrong phone number or password", activity.tap(R.id.btnLogin))
        // A refused login leaves no password saved.
        assertEquals(null, prefs.getString("password", null))
        // With the server down the request cannot connect, so the toast only has to start with
        // "Network Error".
        stub.stop()
        assertTrue(activity.tap(R.id.btnLogin).startsWith("Network Error"))
    }

    @Test
    fun newDeviceVerifiesOtpThenLogsInWithPassword() {
        // A two-second body delay, set against awaitToast's one-second limit per idle.
        stub.bodyDelayMillis = 2000
        val activity = launch()
        activity.requestOtp()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.etPhone).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.etOtp).visibility)
        assertEquals("Verify OTP", activity.findViewById<Button>(R.id.btnLogin).text)
        // Taps with the OTP field still empty.
        assertEquals("Please enter the OTP", activity.tap(R.id.btnLogin))
        activity.type(R.id.etOtp, "000000")
        // The stub's codes run from 100000 to 999999, so "000000" never matches.
        assertEquals("Wrong OTP code", activity.tap(R.id.btnLogin))

        activity.type(R.id.etOtp, stub.sentOtp.getValue(phone))
        assertEquals("OTP Verified! Login Successful.", activity.tap(R.id.btnLogin))
        activity.assertDashboardOpened()
        // 16 random bytes written as two hex digits each give 32 characters.
        assertEquals(32, prefs.getString("device_token", "")!!.length)

        // The saved device token is sent with the next login, which needs no OTP
        val again = launch()
        again.type(R.id.etPassword, password)
        // The stored device token is in the stub's list for this phone, so it answers success
        // instead of "otp".
        assertEquals("Login Successful!", again.tap(R.id.btnLogin))
        again.assertDashboardOpened()
        assertEquals(phone, prefs.getString("phone", null))
        assertEquals(password, prefs.getString("password", null))
    }

    @Test
    fun backToLoginRestoresPasswordForm() {
        val activity = launch()
        activity.requestOtp()
        // In OTP mode this link goes back to the password form instead of opening the forgot page,
        // as the asserts below check.
        activity.findViewById<View>(R.id.tvForgotPassword).performClick()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.etPhone).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.etPassword).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.etOtp).visibility)
        assertEquals("Login", activity.findViewById<Button>(R.id.btnLogin).text)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun forgotPasswordOpensItsPageInWebView() {
        val activity = launch()
        activity.findViewById<View>(R.id.tvForgotPassword).performClick()

        // Builds the page from the intent the login screen started, so its "URL" extra reaches
        // loadUrl.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("https://paysite.example/auth/forgot", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun fingerprintLogsInWithSavedPassword() {
        val activity = launch()
        // With no password saved yet, even an accepted fingerprint is refused.
        assertEquals("Please login with password first to link fingerprint.",
            activity.fingerprint(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully))
        assertEquals("Fingerprint not recognized", activity.fingerprint(ShadowBiometricPrompt::failCurrentSessionOnce))

        // Saves the phone, password and device token that the next launch's fingerprint login
        // uses.
        activity.logInNewDevice()
        val again = launch()
        assertEquals("Login Successful!", again.fingerprint(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully))
        again.assertDashboardOpened()
    }
}
