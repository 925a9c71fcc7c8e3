package bot.host.tg

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Opens a screen as a launcher does: through its launcher entry in the manifest. */
fun <T : Activity> launch(type: Class<T>): T {
    val app = RuntimeEnvironment.getApplication()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    // single throws unless exactly one launcher entry names this class, so a screen without one
    // cannot be opened here.
    val entry = app.packageManager.queryIntentActivities(launcher, 0).single { it.activityInfo.name == type.name }
    return Robolectric.buildActivity(type, launcher.setClassName(app, entry.activityInfo.name)).setup().get()
}

/** Runs the main looper until the condition holds, while the network calls go on. */
fun waitFor(condition: () -> Boolean) {
    // After 10 s, check throws IllegalStateException.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // This runs the work posted to the main thread, such as the stub database callbacks,
        // before each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun dialogMessage(): String? =
    ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/**
 * This is null when no snackbar is showing in this activity.
 */
fun snackbarText(activity: Activity): String? =
    activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
