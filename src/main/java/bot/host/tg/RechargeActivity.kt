/*
 * Shows the user's point balance and a list of point offers, lets them pick one, opens a payment
 * screen and credits points when that screen reports success. The balance comes from a GET to a
 * points server, offers come from one Realtime Database read, and each offer becomes a tappable
 * card whose tap sets selectedOffer. onPaymentClick passes that offer to the payment activity, and
 * onActivityResult feeds the returned point count into onPaymentSuccess. That method POSTs a
 * credit request to a URL read from shared preferences and reloads the balance on success.
 */
package bot.host.tg

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.IOException

import kotlin.concurrent.thread

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Screen state lives in the view fields, the shared OkHttpClient and selectedOffer, all set or
 * used from onCreate onward.
 */
class RechargeActivity : AppCompatActivity() {

    // بيانات العرض
    data class Offer(
        val id: String,
        val points: Int,
        val originalPrice: Double,
        val discountedPrice: Double,
        val currency: String,
        val discountPercent: Int
    )

    // العناصر
    private lateinit var tvCurrentPoints: TextView
    /**
     * Holds only cards added by addOfferCard, which is what lets onOfferCardClick cast every child
     * to MaterialCardView.
     */
    private lateinit var offersContainer: LinearLayout
    private lateinit var btnSupport: MaterialButton
    private lateinit var btnPay: TextView
    private lateinit var webContainer: View
    /**
     * Reassigned by saveSupportUrl and again by onPaymentSuccess, so it points at whichever
     * preferences file was opened last; readers here open their file by name instead of relying on
     * it.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * One client serves both the balance request and the credit request.
     */
    private val client = OkHttpClient()
    /**
     * Stays null until a card is tapped, and each tap replaces it.
     */
    private var selectedOffer: Offer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)

        // The callback discards both values; onPaymentSuccess later reads the "wes" key from the
        // preferences file of the same name.
        LinkFetcher.fetchByKey(this, "wes") { _, _ ->
        }

        tvCurrentPoints = findViewById(R.id.tvCurrentPoints)
        offersContainer = findViewById(R.id.offersContainer)
        btnSupport = findViewById(R.id.btnSupport)
        webContainer = findViewById(R.id.webContainer)
        btnPay = findViewById(R.id.cons)
        btnPay.setOnClickListener {
            onPaymentClick()
        }
        // The balance request and the offers read both run asynchronously, so their results can
        // arrive in either order.
        loadCurrentPoints()
        loadOffers()
        // Whatever URL arrives, including null, is written to the "urlte" preferences so
        // onSupportClick can read it later.
        LinkFetcher.fetchByKey(this, "urlte") { url, _ ->
            saveSupportUrl(url)
        }

        btnSupport.setOnClickListener {
            onSupportClick()
        }

    }

    private fun saveSupportUrl(url: String?) {
        // The preferences file and the key share one name, and onSupportClick reads the same pair.
        sharedPreferences = getSharedPreferences("urlte", MODE_PRIVATE)
        sharedPreferences.edit().apply {
            putString("urlte", url)
            apply()
        }
    }


    private fun onSupportClick() {
        val link = getSharedPreferences("urlte", MODE_PRIVATE).getString("urlte", null)

        // Covers both a fetch that stored null and one that never ran, so the user gets a message
        // instead of an Intent with no target.
        if (link.isNullOrEmpty()) {
            Snackbar.make(btnSupport, "URL الدعم غير متوفر", Snackbar.LENGTH_LONG).show()
            return
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        startActivity(intent)
    }

    private fun onPaymentClick() {
        // The extras are added only when an offer has been chosen; with none chosen the activity
        // still starts, without points or amount.
        val intent = Intent(this, crptopelns::class.java)
        selectedOffer?.let { offer ->
            intent.putExtra("points", offer.points)
            intent.putExtra("amount", offer.discountedPrice)
        }
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, and a missing "points" extra yields 0, which is still
        // passed on to onPaymentSuccess.
        if (resultCode == RESULT_OK && data != null) onPaymentSuccess(data.getIntExtra("points", 0))
    }

    private fun onOfferCardClick(card: MaterialCardView, offer: Offer) {
        // إزالة التحديد من الكروت الأخرى
        for (i in 0 until offersContainer.childCount) {
            // Clearing every stroke first leaves at most one card outlined.
            val c = offersContainer.getChildAt(i) as MaterialCardView
            c.strokeWidth = 0
        }
        // تحديد الكارت المُختار
        card.strokeWidth = 6
        selectedOffer = offer
    }

    private fun loadCurrentPoints() {
        // With no signed-in user the balance text is left as it is.
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        val uid = currentUser.uid ?: return
        // The base URL comes from the "points.api" system property and falls back to the example
        // host when that is unset.
        val url = "${System.getProperty("points.api", "https://points.example")}/edit.php?uid=$uid"
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            // OkHttp runs these callbacks off the main thread, so each view update is posted with
            // runOnUiThread.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Snackbar.make(tvCurrentPoints, "فشل تحميل الرصيد: ${e.message}", Snackbar.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    runOnUiThread {
                        Snackbar.make(tvCurrentPoints, "خطأ في الخادم: ${response.code}", Snackbar.LENGTH_LONG).show()
                    }
                    return
                }

                response.body?.string()?.let { json ->
                    try {
                        val jsonObj = JSONObject(json)
                        // A response without a "user" object changes nothing and shows no error.
                        if (jsonObj.has("user")) {
                            val user = jsonObj.getJSONObject("user")
                            val points = user.getInt("pointsBalance")
                            runOnUiThread {
                                // For example, a pointsBalance of 150 appears as 150 followed by
                                // the unit label.
                                tvCurrentPoints.text = "$points نقطة"
                            }
                        }
                    } catch (e: JSONException) {
                        // Malformed JSON, or a "user" object without an integer pointsBalance,
                        // ends up here.
                        runOnUiThread {
                            Snackbar.make(tvCurrentPoints, "خطأ في معالجة البيانات", Snackbar.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }

    private fun loadOffers() {
        val database = FirebaseDatabase.getInstance()
        val offersRef = database.getReference("offers/offers")

        // A single read, so later changes to the offers node do not rebuild the list while the
        // screen is open.
        offersRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing first keeps the container free of stale cards if this callback runs
                // again.
                offersContainer.removeAllViews()

                for (child in snapshot.children) {
                    val key = child.key ?: continue
                    // A child missing points, originalPrice or discountedPrice is skipped
                    // entirely, while currency and discount fall back to "EGP" and 0.
                    val points = child.child("points").getValue(Int::class.java) ?: continue
                    val originalPrice = child.child("originalPrice").getValue(Double::class.java) ?: continue
                    val discountedPrice = child.child("discountedPrice").getValue(Double::class.java) ?: continue
                    val currency = child.child("currency").getValue(String::class.java) ?: "EGP"
                    val discountPercent = child.child("discountPercent").getValue(Int::class.java) ?: 0

                    val offer = Offer(
                        id = key,
                        points = points,
                        originalPrice = originalPrice,
                        discountedPrice = discountedPrice,
                        currency = currency,
                        discountPercent = discountPercent
                    )
                    // Cards are added in the order the snapshot lists its children.
                    addOfferCard(offer)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Snackbar.make(offersContainer, "فشل جلب العروض: ${error.message}", Snackbar.LENGTH_LONG).show()
            }
        })
    }

    private fun addOfferCard(offer: Offer) {
        val inflater = LayoutInflater.from(this)
        // Inflating with the container as parent but attachToRoot false applies its layout params,
        // and addView below does the attaching.
        val cardView = inflater.inflate(R.layout.offer_item, offersContainer, false) as MaterialCardView

        val tvPoints: TextView = cardView.findViewById(R.id.tvPoints)
        val tvOriginal: TextView = cardView.findViewById(R.id.tvOriginal)
        val tvDiscounted: TextView = cardView.findViewById(R.id.tvDiscounted)
        val tvBadge: TextView = cardView.findViewById(R.id.tvBadge)

        tvPoints.text = "${offer.points} نقطة"
        // For example, currency EGP and originalPrice 100.0 give "EGP 100.00", drawn struck
        // through on the next line.
        tvOriginal.text = String.format("${offer.currency} %.2f", offer.originalPrice)
        tvOriginal.paintFlags = tvOriginal.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        tvDiscounted.text = String.format("${offer.currency} %.2f", offer.discountedPrice)
        // The badge shows the stored discountPercent; it is not worked out from the two prices.
        tvBadge.text = "${offer.discountPercent}% خصم"

        // Each listener captures its own offer, so the tap selects the data behind that card.
        cardView.setOnClickListener { onOfferCardClick(cardView, offer) }

        offersContainer.addView(cardView)
    }

    private fun onPaymentSuccess(points: Int) {
        // The web container is hidden even when no user is signed in and the method returns on the
        // next lines.
        webContainer.visibility = View.GONE

        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        val uid = currentUser.uid ?: return

        thread {
            // The body is {"action":"add_credit","uid":…,"points":…}, with points taken from the
            // payment result.
            val jsonPayload = JSONObject().apply {
                put("action", "add_credit")
                put("uid", uid)
                put("points", points)
            }.toString()
            sharedPreferences = getSharedPreferences("wes", MODE_PRIVATE)
            // Read from the "wes" preferences file; null becomes the text "null" through toString
            // when the URL is built.
            val url = sharedPreferences.getString("wes", null)
            val body = jsonPayload.toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(url.toString())
                .post(body)
                .build()

            // enqueue hands the call to OkHttp's own threads, so the surrounding thread only
            // builds the request.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        Snackbar.make(findViewById(android.R.id.content), "فشل التحديث: ${e.message}", Snackbar.LENGTH_LONG).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // Both outcomes are shown on the UI thread because the Snackbar and
                    // loadCurrentPoints touch views.
                    runOnUiThread {
                        if (response.isSuccessful) {
                            Snackbar.make(findViewById(android.R.id.content), "تمت إضافة $points نقطة بنجاح!", Snackbar.LENGTH_LONG).show()
                            // Reloading from the server keeps the shown balance in step with the
                            // credit just applied.
                            loadCurrentPoints()
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), "فشل التحديث: خطأ في الخادم", Snackbar.LENGTH_LONG).show()
                        }
                    }
                }
            })
        }
    }
}
