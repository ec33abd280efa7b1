/*
 * Runs a phone-and-password sign-in screen that can step up to a one-time code and then hands the
 * session over to WebViewActivity. The login button calls loginUser or verifyOtp depending on
 * isOtpMode. Both post a form with OkHttp on the IO dispatcher, then switch to the main thread to
 * read a JSON "response" object. On success, every Set-Cookie header is copied into the WebView
 * CookieManager before openWebViewDashboard finishes this activity. The "BelranixPrefs" store is
 * shared across the steps: loginUser writes "phone" and "password", verifyOtp writes
 * "device_token", and the button and fingerprint callback read them back.
 */
package com.belranix.belranix

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var sharedPref: SharedPreferences
    /**
     * One client instance is reused for both the login request and the OTP request.
     */
    private val client = OkHttpClient()

    private lateinit var etPhone: EditText
    private lateinit var etPassword: EditText
    private lateinit var etOtp: EditText
    private lateinit var progressBar: ProgressBar
    private lateinit var btnLogin: Button

    /**
     * Only loginUser sets this, when the server asks for a code, and only the forgot-password link
     * clears it; it decides which request the login button sends and which fields are shown.
     */
    private var isOtpMode = false

    // Fingerprint
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The keys "phone", "password" and "device_token" in this file are read and written by
        // several methods, so a renamed key must change everywhere at once.
        sharedPref = getSharedPreferences("BelranixPrefs", Context.MODE_PRIVATE)

        // Bind views
        etPhone = findViewById(R.id.etPhone)
        etPassword = findViewById(R.id.etPassword)
        etOtp = findViewById(R.id.etOtp)
        progressBar = findViewById(R.id.progressBar)
        btnLogin = findViewById(R.id.btnLogin)
        val btnFingerprint: ImageButton = findViewById(R.id.btnFingerprint)

        val ivLogo: ImageView = findViewById(R.id.ivLogo)
        ivLogo.setImageResource(R.drawable.logo)
        
        // Retrieve saved credentials if any
        val savedPhone = sharedPref.getString("phone", null)
        if (savedPhone != null) {
            etPhone.setText(savedPhone)
        }

        // Biometrics Setup
        setupBiometrics()
        btnFingerprint.setOnClickListener {
            biometricPrompt.authenticate(promptInfo)
        }

        // Handle standard login button
        btnLogin.setOnClickListener {
            val phone = etPhone.text.toString()
            val password = etPassword.text.toString()

            // In OTP mode the phone field is hidden but still holds the number typed before, so
            // that number is checked and sent along with the code.
            if (isOtpMode) {
                val otp = etOtp.text.toString()
                if (otp.isNotEmpty() && phone.isNotEmpty()) {
                    verifyOtp(phone, otp)
                } else {
                    Toast.makeText(this, "Please enter the OTP", Toast.LENGTH_SHORT).show()
                }
            } else {
                if (phone.isNotEmpty() && password.isNotEmpty()) {
                    // Retrieve stored device token if any (empty if first login)
                    val deviceToken = sharedPref.getString("device_token", "")
                    loginUser(phone, password, deviceToken ?: "")
                } else {
                    Toast.makeText(this, "Please enter phone and password", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Toggle OTP mode / Forgot password
        val tvForgot: TextView = findViewById(R.id.tvForgotPassword)
        tvForgot.setOnClickListener {
            // The link has two roles: in OTP mode it undoes the layout changes made by loginUser's
            // OTP branch, otherwise it opens a web page.
            if (isOtpMode) {
                // Switch back to normal mode
                isOtpMode = false
                // Each view restored here mirrors one hidden or relabelled in loginUser's OTP
                // branch, so the two lists must be kept in step.
                findViewById<TextView>(R.id.tvPhoneLabel).visibility = View.VISIBLE
                etPhone.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvPasswordLabel).text = getString(R.string.password_label)
                etOtp.visibility = View.GONE
                etPassword.visibility = View.VISIBLE
                btnLogin.text = getString(R.string.login_text)
                tvForgot.text = getString(R.string.forgot_password_text)
                findViewById<ImageButton>(R.id.btnFingerprint).visibility = View.VISIBLE
            } else {
                // Open the forgot password page
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("URL", "https://paysite.example/auth/forgot")
                startActivity(intent)
            }
        }
    }

    private fun setupBiometrics() {
        // The main executor runs the callbacks on the UI thread, so they can read EditTexts and
        // show toasts directly.
        executor = ContextCompat.getMainExecutor(this)
        biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // Fingerprint success! Perform auto-login with saved credentials
                    val savedPhone = sharedPref.getString("phone", null)
                    val savedPassword = sharedPref.getString("password", null)
                    // A typed phone wins over the saved one. With the field empty, the saved phone
                    // is used; with it filled, the typed number is sent with the saved password
                    // even if it differs from the phone that password was stored under.
                    val phone = etPhone.text.toString().ifEmpty { savedPhone ?: "" }

                    // A password exists only after a login reached the success or requestotp
                    // branch, because those are the only places it is written.
                    if (savedPassword != null && phone.isNotEmpty()) {
                        val deviceToken = sharedPref.getString("device_token", "")
                        loginUser(phone, savedPassword, deviceToken ?: "")
                    } else {
                        Toast.makeText(applicationContext, "Please login with password first to link fingerprint.", Toast.LENGTH_LONG).show()
                    }
                }

                // This fires for a fingerprint that does not match; cancel and hardware errors go
                // to onAuthenticationError, which is not overridden, so they show nothing.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(applicationContext, "Fingerprint not recognized", Toast.LENGTH_SHORT).show()
                }
            })

        // The negative button text is required here because device-credential fallback is not
        // allowed, and build() throws without it.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Fingerprint Login")
            .setSubtitle("Log in to your account securely")
            .setNegativeButtonText("Cancel")
            .build()
    }

    private fun loginUser(phone: String, pass: String, deviceToken: String) {
        // The button stays disabled while the request runs so repeated taps cannot send duplicate
        // logins; every exit path below re-enables it.
        progressBar.visibility = View.VISIBLE
        btnLogin.isEnabled = false

        // lifecycleScope cancels this coroutine if the activity is destroyed, so the UI code
        // inside never runs against a dead activity.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val formBody = FormBody.Builder()
                    .add("phone", phone)
                    .add("password", pass)
                    .add("device", deviceToken)
                    .build()

                val request = Request.Builder()
                    .url("https://paysite.example/mobileapi/login")
                    .post(formBody)
                    .build()

                // execute() blocks until the reply arrives, which is why the coroutine runs on
                // Dispatchers.IO.
                val response = client.newCall(request).execute()
                // The body is read into a string while still on IO, because string() pulls from
                // the network stream.
                val bodyStr = response.body?.string()
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnLogin.isEnabled = true

                    // A 400 reply is treated like a success and parsed as JSON, so its "msg" can
                    // be shown. A null body or any other code shows only the numeric status.
                    if (bodyStr != null && (response.isSuccessful || response.code == 400)) {
                        try {
                            val mainJson = JSONObject(bodyStr)
                            // optJSONObject returns null when "response" is missing or not an
                            // object, which leads to the invalid-format toast. A body that is not
                            // JSON at all throws in the constructor and is caught below.
                            val res = mainJson.optJSONObject("response")

                            if (res != null) {
                                val status = res.optString("status")
                                // "status" is checked before "requestotp", so a reply that carries
                                // both is treated as a full login.
                                if (status == "success") {
                                    // Success - Save phone and password to SharedPreferences for fingerprint & quick login
                                    sharedPref.edit()
                                        .putString("phone", phone)
                                        .putString("password", pass)
                                        .apply()

                                    // Inject all Set-Cookie headers into CookieManager so WebView keeps you logged in
                                    val cookies = response.headers("Set-Cookie")
                                    val cookieManager = CookieManager.getInstance()
                                    cookieManager.setAcceptCookie(true)
                                    for (cookie in cookies) {
                                        cookieManager.setCookie("https://paysite.example", cookie)
                                    }
                                    // flush() writes the cookies to persistent storage before the
                                    // next activity's WebView starts loading.
                                    cookieManager.flush()

                                    Toast.makeText(this@LoginActivity, "Login Successful!", Toast.LENGTH_SHORT).show()
                                    openWebViewDashboard()

                                } else if (res.optString("requestotp") == "yes") {
                                    // Server requests OTP
                                    
                                    // Save phone and password anyway
                                    sharedPref.edit()
                                        .putString("phone", phone)
                                        .putString("password", pass)
                                        .apply()

                                    // Setting the flag first means the next button click calls
                                    // verifyOtp rather than loginUser.
                                    isOtpMode = true
                                    findViewById<TextView>(R.id.tvPhoneLabel).visibility = View.GONE
                                    etPhone.visibility = View.GONE
                                    findViewById<TextView>(R.id.tvPasswordLabel).text = "Device OTP"
                                    etOtp.visibility = View.VISIBLE
                                    etPassword.visibility = View.GONE
                                    findViewById<ImageButton>(R.id.btnFingerprint).visibility = View.GONE
                                    btnLogin.text = "Verify OTP"
                                    findViewById<TextView>(R.id.tvForgotPassword).text = "Back to Login"
                                    Toast.makeText(this@LoginActivity, "Verification OTP sent to your email/phone", Toast.LENGTH_LONG).show()

                                } else {
                                    // The fallback text is used only when the server omits "msg".
                                    val msg = res.optString("msg", "Login Failed. Check details.")
                                    Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                                }
                            } else {
                                Toast.makeText(this@LoginActivity, "Server returned invalid format.", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@LoginActivity, "Response parsing error.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@LoginActivity, "Server Error: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // This catch covers connection failures and exceptions from execute(), and
                // switches back to the main thread before touching views.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnLogin.isEnabled = true
                    Toast.makeText(this@LoginActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * This follows the same IO-then-main pattern and the same 400 handling as loginUser, but it
     * posts the code instead of the password.
     */
    private fun verifyOtp(phone: String, otp: String) {
        progressBar.visibility = View.VISIBLE
        btnLogin.isEnabled = false

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val formBody = FormBody.Builder()
                    .add("phone", phone)
                    .add("code", otp)
                    .build()

                val request = Request.Builder()
                    .url("https://paysite.example/mobileapi/verify-smsotp")
                    .post(formBody)
                    .build()

                val response = client.newCall(request).execute()
                val bodyStr = response.body?.string()
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnLogin.isEnabled = true

                    if (bodyStr != null && (response.isSuccessful || response.code == 400)) {
                        try {
                            val mainJson = JSONObject(bodyStr)
                            val res = mainJson.optJSONObject("response")

                            if (res != null) {
                                val status = res.optString("status")
                                if (status == "success") {
                                    // Save device token for future logins
                                    val deviceToken = res.optString("devicetoken", "")
                                    sharedPref.edit().putString("device_token", deviceToken).apply()

                                    // Inject login cookies
                                    val cookies = response.headers("Set-Cookie")
                                    val cookieManager = CookieManager.getInstance()
                                    cookieManager.setAcceptCookie(true)
                                    for (cookie in cookies) {
                                        cookieManager.setCookie("https://paysite.example", cookie)
                                    }
                                    cookieManager.flush()

                                    Toast.makeText(this@LoginActivity, "OTP Verified! Login Successful.", Toast.LENGTH_SHORT).show()
                                    openWebViewDashboard()

                                } else {
                                    val msg = res.optString("msg", "Incorrect OTP. Check and try again.")
                                    Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                                }
                            } else {
                                Toast.makeText(this@LoginActivity, "Server returned invalid format.", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@LoginActivity, "OTP verification parsing error.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@LoginActivity, "Server Error during OTP verification: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnLogin.isEnabled = true
                    Toast.makeText(this@LoginActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * finish() removes this screen from the back stack, so pressing back from the dashboard does
     * not return to the login form.
     */
    private fun openWebViewDashboard() {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("URL", "https://paysite.example/dashboard")
        startActivity(intent)
        finish()
    }
}
