package bot.host.tg

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer

/**
 * The start command, not a test (the test command leaves it out): starts the stubs/ server, signs
 * in the stand-in user (-Duid, default demo-user), opens the screen that -Dscreen names from its
 * launcher entry, types -Dbot.name and -Dbot.token and taps create when given, lets it settle,
 * prints the texts on screen and saves target/<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        StubServer.start()
        // This sets the uid that the stubbed FirebaseAuth signs in; -Duid overrides demo-user.
        System.setProperty("firebase.uid", System.getProperty("uid", "demo-user"))
        val screen = System.getProperty("screen", "CreateBotActivity")
        // -Dscreen must be a simple class name in bot.host.tg with a launcher entry, else the run
        // fails.
        val activity = launch(Class.forName("bot.host.tg.$screen").asSubclass(android.app.Activity::class.java))
        // Without -Dbot.token, nothing is typed or tapped.
        System.getProperty("bot.token")?.let { token ->
            activity.findViewById<EditText>(R.id.editTextBotName).setText(System.getProperty("bot.name", "بوتي"))
            activity.findViewById<EditText>(R.id.editTextBotToken).setText(token)
            activity.findViewById<View>(R.id.createBotButton).performClick()
        }
        // This waits a fixed 3 s while the looper runs, since no single condition means settled.
        val settled = System.currentTimeMillis() + 3000
        waitFor { System.currentTimeMillis() > settled }

        val decor = activity.window.decorView
        printTexts(decor)
        // Only the latest dialog and toast are printed.
        ShadowDialog.getLatestDialog()?.let { printTexts(it.window!!.decorView) }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        // createBitmap throws if the decor has a zero width or height.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The target folder must already exist; an earlier file of the same name is overwritten.
        File("target/$screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/$screen.png")
    }

    private fun printTexts(view: View) {
        // Hidden views print nothing; an empty text prints the hint instead, or an empty line.
        if (view is TextView && view.isShown) println(view.text.ifEmpty { view.hint ?: "" })
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
