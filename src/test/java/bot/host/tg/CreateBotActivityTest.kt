/*
 * Drives the bot-creation screen against StubServer. Each test opens the screen from its launcher
 * entry, fills the name and token fields and taps create through submit, then checks the toasts,
 * the latest dialog and the bots StubServer recorded. Checks that follow a server reply go through
 * waitFor, which fails with "timed out" after ten seconds.
 */
package bot.host.tg

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class CreateBotActivityTest {

    @Before
    fun setUp() {
        // start returns at once when the server already runs, so bots recorded by earlier tests in
        // the same run remain.
        StubServer.start()
        // Signs in as demo-user; refusesWhatTheChecksCatch clears this at its end.
        System.setProperty("firebase.uid", "demo-user")
    }

    private fun submit(activity: CreateBotActivity, name: String, token: String) {
        activity.findViewById<EditText>(R.id.editTextBotName).setText(name)
        activity.findViewById<EditText>(R.id.editTextBotToken).setText(token)
        activity.findViewById<Button>(R.id.createBotButton).performClick()
    }

    @Test
    fun opensFromLauncherWithTheAdBanner() {
        val activity = launch(CreateBotActivity::class.java)
        assertTrue(activity.findViewById<View>(R.id.adView) is AdView)
        assertEquals("", activity.findViewById<EditText>(R.id.editTextBotName).text.toString())
    }

    @Test
    fun createsBot() {
        val activity = launch(CreateBotActivity::class.java)
        submit(activity, "بوت التجربة", "123456:demo-token")

        // The test expects the verification dialog with the bot's ID and username to be showing by
        // the time the first toast appears.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("تم التحقق من البوت بنجاح:\nID: 123456\nUsername: demo_bot", dialogMessage())
        assertEquals("تم إنشاء البوت بنجاح!", ShadowToast.getTextOfLatestToast())
        val saved = StubServer.bots.getJSONObject("123456:demo-token")
        assertEquals("بوت التجربة", saved.getString("bot_name"))
        assertEquals("demo-user", saved.getString("uid"))
    }

    @Test
    fun refusesWhatTheChecksCatch() {
        val activity = launch(CreateBotActivity::class.java)

        // A blank name is refused synchronously, so it needs no waitFor and opens no dialog.
        submit(activity, "  ", "123456:demo-token")
        assertEquals("الرجاء إدخال اسم البوت والتوكن", ShadowToast.getTextOfLatestToast())
        assertNull(dialogMessage())

        submit(activity, "بوت", "999:unknown")
        waitFor { dialogMessage() == "التوكن الذي أدخلته غير صالح أو فشل الاتصال." }

        submit(activity, "بوت", "654321:second-token")
        waitFor { ShadowToast.getTextOfLatestToast() == "تم إنشاء البوت بنجاح!" }
        submit(activity, "بوت آخر", "654321:second-token")
        // Sending the same token again gets StubServer's refusal, and the first bot_name stays
        // stored.
        waitFor { ShadowToast.getTextOfLatestToast() == "خطأ في الخادم: bot already exists" }
        assertEquals("بوت", StubServer.bots.getJSONObject("654321:second-token").getString("bot_name"))

        System.clearProperty("firebase.uid")
        // Signed out and with empty fields, submit must add neither a toast nor a dialog, so both
        // counts are compared before and after.
        val shown = ShadowToast.shownToastCount() to ShadowDialog.getShownDialogs().size
        submit(activity, "", "")
        assertEquals(shown, ShadowToast.shownToastCount() to ShadowDialog.getShownDialogs().size)
    }
}
