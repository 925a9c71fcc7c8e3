package bot.host.tg

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Collects a bot name and token, checks the token with the Telegram Bot API getMe method and, if
 * it is valid, posts the bot details to an endpoint read from shared preferences. Both network
 * calls are asynchronous, and every UI change made in their callbacks goes through runOnUiThread.
 */
class CreateBotActivity : AppCompatActivity() {

    private lateinit var botNameEditText: EditText
    private lateinit var botTokenEditText: EditText
    private lateinit var createBotButton: Button
    private lateinit var adView: AdView
    /**
     * One client serves both the verification call and the save call.
     */
    private val client = OkHttpClient()
    /**
     * Null until the first verification starts. It is closed by dismissProgressDialog when any
     * HTTP response arrives, or by showConnectionErrorDialog when the call fails.
     */
    internal var progressDialog: AlertDialog? = null

    /**
     * Assigned only inside saveBotToApi, not in onCreate.
     */
    private lateinit var sharedPreferences: SharedPreferences

    private val auth = FirebaseAuth.getInstance()

    /**
     * Runs on each button click. If no user is signed in it returns silently, before checking
     * input. If either field is empty after trimming, it shows a toast and sends nothing.
     */
    private fun createBot() {
        val botName = botNameEditText.text.toString().trim()
        val botToken = botTokenEditText.text.toString().trim()
        val user = auth.currentUser
        val uid = user?.uid ?: return

        if (botName.isEmpty() || botToken.isEmpty()) {
            Toast.makeText(this, "الرجاء إدخال اسم البوت والتوكن", Toast.LENGTH_SHORT).show()
            return
        }

        val progressDialogBuilder = AlertDialog.Builder(this)
        progressDialogBuilder.setTitle("جاري التحقق...")
        progressDialogBuilder.setMessage("يتم التحقق من توكن البوت، الرجاء الانتظار...")
        progressDialogBuilder.setCancelable(false)
        // Because the dialog cannot be cancelled, the user cannot dismiss it while the request is
        // in flight; only the callbacks close it.
        progressDialog = progressDialogBuilder.show()

        // The "telegram.api" system property can override the base URL. The token becomes part of
        // the path, so token 123:abc gives .../bot123:abc/getMe.
        val url = "${System.getProperty("telegram.api", "https://api.telegram.org")}/bot$botToken/getMe"

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        // Wrapping the call with FirebasePerfOkHttpClient lets Firebase Performance trace it. The
        // callbacks run on an OkHttp background thread, not the UI thread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { showConnectionErrorDialog(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                // A response body can be read only once, so it is read here, before any branch
                // uses it.
                val responseData = response.body?.string()
                runOnUiThread { dismissProgressDialog() }

                // A non-2xx status or a missing body is reported with the same dialog as a bad
                // token.
                if (response.isSuccessful && responseData != null) {
                    try {
                        val jsonResponse = JSONObject(responseData)
                        // getMe answers with a top-level "ok" flag and a "result" object. If "ok",
                        // "id" or "username" is missing, getBoolean, getLong or getString throws,
                        // and the catch below shows the response-error dialog.
                        if (jsonResponse.getBoolean("ok")) {
                            val result = jsonResponse.getJSONObject("result")
                            val botId = result.getLong("id")
                            val username = result.getString("username")

                            runOnUiThread {
                                val successMessage = "تم التحقق من البوت بنجاح:\nID: $botId\nUsername: $username"
                                showResultDialog("تم التعرف على البوت", successMessage, true)
                            }

                            // This still runs on the background thread. The save starts only after
                            // a verified token and right after the success dialog is queued, so
                            // that dialog and the save toast can both appear.
                            saveBotToApi(botName, botToken, uid, botId, username)

                        } else {
                            runOnUiThread { showInvalidTokenDialog() }
                        }
                    } catch (e: Exception) {
                        runOnUiThread { showResponseErrorDialog() }
                    }
                } else {
                    runOnUiThread { showInvalidTokenOrConnectionDialog() }
                }
            }
        })
    }

    /**
     * Builds a JSON body with action "create_bot" plus the user and bot fields, posts it to the
     * URL stored under "wes", and reports the outcome by toast. The reply is expected to be a JSON
     * object with a boolean "success" field.
     */
    internal fun saveBotToApi(botName: String, botToken: String, uid: String, tgId: Long, username: String) {
        val json = JSONObject().apply {
            put("action", "create_bot")
            put("uid", uid)
            put("bot_name", botName)
            put("bot_token", botToken)
            put("bot_id", tgId)
            put("username", username)
        }
        val jsonString = json.toString()

        // API endpoint URL stored in preferences
        sharedPreferences = getSharedPreferences("wes", MODE_PRIVATE)
        // Returns null when nothing is stored under this key.
        val url = sharedPreferences.getString("wes", null)

        val body = jsonString.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(url.toString())
            .post(body)
            .build()

        FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { showFailureToast(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseData = response.body?.string()
                // When the body is null, no toast is shown at all.
                responseData?.let {
                    try {
                        val jsonResponse = JSONObject(it)
                        // If "success" is missing or not a boolean, getBoolean throws and the
                        // response-error toast is shown.
                        if (jsonResponse.getBoolean("success")) {
                            runOnUiThread { showCreatedToast() }
                        } else {
                            runOnUiThread { showServerErrorToast(jsonResponse) }
                        }
                    } catch (e: Exception) {
                        runOnUiThread { showResponseErrorToast() }
                    }
                }
            }
        })
    }

    private fun showConnectionErrorDialog(e: IOException) {
        val errorMessage = "حدث خطأ أثناء الاتصال بالإنترنت: ${e.localizedMessage}"
        // This is the only result dialog that closes the progress dialog itself, because onFailure
        // never reaches dismissProgressDialog.
        progressDialog?.dismiss()
        showResultDialog("خطأ في الاتصال", errorMessage, false)
    }

    private fun showResponseErrorDialog() {
        showResultDialog("خطأ في الاستجابة", "تعذر معالجة استجابة الخادم.", false)
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    private fun showInvalidTokenDialog() {
        showResultDialog("توكن غير صحيح", "التوكن الذي أدخلته غير صالح.", false)
    }

    private fun showInvalidTokenOrConnectionDialog() {
        showResultDialog("توكن غير صالح", "التوكن الذي أدخلته غير صالح أو فشل الاتصال.", false)
    }

    /**
     * The positive button has no listener, so tapping it only closes the dialog.
     */
    internal fun showResultDialog(title: String, message: String, isSuccess: Boolean) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(title)
        dialogBuilder.setMessage(message)
        dialogBuilder.setPositiveButton("حسناً", null)
        dialogBuilder.show()
    }

    private fun showCreatedToast() {
        Toast.makeText(this, "تم إنشاء البوت بنجاح!", Toast.LENGTH_SHORT).show()
    }

    private fun showServerErrorToast(jsonResponse: JSONObject) {
        Toast.makeText(this, "خطأ في الخادم: ${jsonResponse.optString("error")}", Toast.LENGTH_LONG).show()
    }

    private fun showResponseErrorToast() {
        Toast.makeText(this, "خطأ في معالجة استجابة الخادم", Toast.LENGTH_LONG).show()
    }

    private fun showFailureToast(e: IOException) {
        Toast.makeText(this, "فشل في إنشاء البوت: ${e.message}", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_bot)

        // Uses the same key, "wes", that saveBotToApi reads from shared preferences; both callback
        // arguments are ignored.
        LinkFetcher.fetchByKey(this, "wes") { _, _ ->
        }

        // The completion callback is empty, so the ad request below is built and loaded without
        // waiting for initialization to finish.
        MobileAds.initialize(this) { _: InitializationStatus ->
        }

        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        botNameEditText = findViewById(R.id.editTextBotName)
        botTokenEditText = findViewById(R.id.editTextBotToken)
        createBotButton = findViewById(R.id.createBotButton)

        // Each tap starts a separate createBot run with its own progress dialog and request.
        createBotButton.setOnClickListener {
            createBot()
        }
    }
}
