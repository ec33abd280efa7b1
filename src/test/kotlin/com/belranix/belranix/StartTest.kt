/*
 * Finds the launcher activity through the package manager instead of naming it, and opens it after
 * saving a phone. It then checks that the phone appears and that resource ids resolve to their
 * entry names. Last, it draws the window into a PNG at a fixed 360x640dp xhdpi screen with native
 * graphics.
 */
package com.belranix.belranix

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: opens the app through the manifest's launcher entry and writes target/login.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {

    @Test
    fun launcherOpensLoginScreenWithSavedPhone() {
        val app = RuntimeEnvironment.getApplication()
        // commit writes at once, so the phone is saved before the activity reads it.
        app.getSharedPreferences("BelranixPrefs", Context.MODE_PRIVATE).edit().putString("phone", "0700111222").commit()

        // The !! fails the test if the manifest declares no launcher entry for the package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()

        assertEquals(LoginActivity::class.java, type)
        assertEquals("0700111222", activity.findViewById<EditText>(R.id.etPhone).text.toString())
        // The built resources carry R.java's ids
        assertEquals(listOf("etPhone", "activity_login", "logo", "login_text", "Theme.Belranix"),
            listOf(R.id.etPhone, R.layout.activity_login, R.drawable.logo, R.string.login_text, R.style.Theme_Belranix)
                .map(activity.resources::getResourceEntryName))

        val screen = activity.window.decorView
        // At xhdpi, two pixels per dp, the 360dp width gives a bitmap 720 pixels wide.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target folder must already exist; PNG is lossless, so the quality of 100 has no
        // effect.
        FileOutputStream("target/login.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
