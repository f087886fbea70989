/*
 * Robolectric tests drive MainActivity through its startup paths: asking for a device code when
 * none is saved, loading the page when one is, keeping the screen on with non-zero system UI
 * flags, and relaunching after crashes. Each test seeds the "deviceId" preference before building
 * the activity, so the stored value decides which path runs. The enter helper types into the
 * latest alert dialog, clicks its positive button and idles the main looper so posted work
 * finishes before the assertions.
 */
package id.calbedex.jam

import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Intent.*
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.*
import android.widget.EditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Expected URL once the code kbh-0001 is accepted; the code travels as the d query parameter.
     */
    private val page = "file:///android_asset/tv/index.html?d=kbh-0001&api=https://api.masjidku.example"
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("jam", 0)

    /**
     * commit() writes synchronously before the activity is built, so setup sees the value; a null
     * code removes the key.
     */
    private fun start(code: String?) = prefs.edit().putString("deviceId", code).commit()
        .let { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private fun web(a: MainActivity) = shadowOf(a).contentView as WebView

    private fun enter(code: String) = getLatestAlertDialog().also {
        (shadowOf(it).view as EditText).setText(code)
        it.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun firstStartAsksForTheCode() {
        val a = start(null).get()
        // "ab" is rejected: a different dialog is showing afterwards and nothing is saved.
        assertNotSame(enter("ab"), getLatestAlertDialog())
        assertTrue(getLatestAlertDialog().isShowing)
        assertNull(prefs.getString("deviceId", null))
        // Spaces and capitals are normalised, so " KBH-0001 " is stored as "kbh-0001".
        enter(" KBH-0001 ")
        assertEquals("kbh-0001", prefs.getString("deviceId", null))
        assertEquals(page, shadowOf(web(a)).lastLoadedUrl)
    }

    @Test fun savedCodeOpensThePageFullScreen() {
        val c = start("kbh-0001")
        val w = web(c.get())
        val window = c.get().window
        val bars = window.decorView.systemUiVisibility
        assertNull(getLatestAlertDialog())
        assertEquals(page, shadowOf(w).lastLoadedUrl)
        assertNotEquals(0, window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertNotEquals(0, bars)
        // Clearing the flags and then regaining focus must restore the same value.
        window.decorView.systemUiVisibility = 0
        c.windowFocusChanged(true)
        assertEquals(bars, window.decorView.systemUiVisibility)
        c.destroy()
        assertTrue(shadowOf(w).wasDestroyCalled())
    }

    @Test fun crashesRestartTheApp() {
        val w = web(start("kbh-0001").get())
        val gone = object : RenderProcessGoneDetail() { override fun didCrash() = true; override fun rendererPriorityAtExit() = 0 }
        // checkExit turns System.exit into a SecurityException, so the test survives the exit that
        // follows a restart; other permission checks are allowed.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException()
            override fun checkPermission(perm: java.security.Permission) {}
        })
        try {
            // Both the default crash handler and the renderer-gone callback must start
            // MainActivity in a cleared new task.
            for (crash in listOf({ Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), Error()) },
                    { shadowOf(w).webViewClient.onRenderProcessGone(w, gone) })) {
                assertThrows(SecurityException::class.java) { crash() }
                val i = shadowOf(app).nextStartedActivity
                assertEquals(MainActivity::class.java.name, i.component!!.className)
                assertEquals(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK, i.flags)
            }
        } finally {
            // Reset global state so later tests run unaffected.
            System.setSecurityManager(null)
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }
}
