/*
 * Drives the recharge screen against StubServer and the JSON-backed database. It covers the
 * balance read from the points server, the offer cards built from the database, the support link
 * stored by LinkFetcher, and a paid offer that comes back from crptopelns and is credited. System
 * properties switch the signed-in uid, the points server and the database file. tearDown puts
 * those settings back for the next test.
 */
package bot.host.tg

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import crypto.CryptoPayment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class RechargeActivityTest {

    @Before
    fun setUp() {
        StubServer.start()
        System.setProperty("firebase.uid", "demo-user")
    }

    @After
    fun tearDown() {
        // Undoes the unreachable port set by showsBalanceOrWhyNot, the missing database file set
        // by unreadableDatabaseShowsSnackbars, and a successful payment.
        System.setProperty("points.api", "http://localhost:8089")
        System.clearProperty("firebase.database")
        CryptoPayment.paid = false
    }

    private fun points(activity: Activity) = activity.findViewById<TextView>(R.id.tvCurrentPoints).text.toString()

    /**
     * Casts every child of the container, so the container must hold only offer cards.
     */
    private fun cards(activity: Activity) = activity.findViewById<LinearLayout>(R.id.offersContainer).let { container ->
        (0 until container.childCount).map { container.getChildAt(it) as MaterialCardView }
    }

    private fun text(card: MaterialCardView, id: Int) = card.findViewById<TextView>(id).text.toString()

    @Test
    fun showsBalanceOrWhyNot() {
        val activity = launch(RechargeActivity::class.java)
        waitFor { points(activity) == "120 نقطة" }

        // StubServer answers 404 for a uid without a balance, and the screen shows that code in a
        // snackbar.
        System.setProperty("firebase.uid", "nobody")
        val unknown = launch(RechargeActivity::class.java)
        waitFor { snackbarText(unknown) == "خطأ في الخادم: 404" }

        // The test expects nothing to listen on port 1, so the balance load fails.
        System.setProperty("points.api", "http://localhost:1")
        val offline = launch(RechargeActivity::class.java)
        waitFor { snackbarText(offline)?.startsWith("فشل تحميل الرصيد") == true }
    }

    @Test
    fun showsCompleteOffersAndMarksTheChosenOne() {
        val activity = launch(RechargeActivity::class.java)
        // The test reads the cards with no waitFor, since the database listener runs on the main
        // looper and not over the network.
        val cards = cards(activity)
        assertEquals(2, cards.size)
        assertEquals("100 نقطة", text(cards[0], R.id.tvPoints))
        assertEquals("USD 50.00", text(cards[0], R.id.tvOriginal))
        assertEquals("EGP 150.50", text(cards[1], R.id.tvDiscounted))
        assertEquals("25% خصم", text(cards[1], R.id.tvBadge))

        cards[1].performClick()
        // Only the chosen card is outlined, with width 6, and choosing another card clears the
        // first.
        assertEquals(listOf(0, 6), cards.map { it.strokeWidth })
        cards[0].performClick()
        assertEquals(listOf(6, 0), cards.map { it.strokeWidth })
    }

    @Test
    fun supportOpensStoredLink() {
        // Support is tapped right after create(), before the main looper runs the posted link
        // read, so no link is stored yet.
        val early = org.robolectric.Robolectric.buildActivity(RechargeActivity::class.java).create().get()
        early.findViewById<TextView>(R.id.btnSupport).performClick()
        waitFor { snackbarText(early) == "URL الدعم غير متوفر" }

        val activity = launch(RechargeActivity::class.java)
        activity.findViewById<TextView>(R.id.btnSupport).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://t.me/support", started.dataString)
    }

    @Test
    fun unreadableDatabaseShowsSnackbars() {
        // The unreadable file makes every database read call onCancelled. This gives the offers
        // snackbar, no cards, and no stored support link.
        System.setProperty("firebase.database", "missing.json")
        val activity = launch(RechargeActivity::class.java)
        assertTrue(snackbarText(activity)!!.startsWith("فشل جلب العروض"))
        assertEquals(0, cards(activity).size)

        activity.findViewById<TextView>(R.id.btnSupport).performClick()
        waitFor { snackbarText(activity) == "URL الدعم غير متوفر" }
    }

    @Test
    fun paysThenCreditsTheChosenOffer() {
        System.setProperty("firebase.uid", "buyer")
        val activity = launch(RechargeActivity::class.java)
        waitFor { points(activity) == "50 نقطة" }
        cards(activity)[0].performClick()
        // Card 0 is worth 100 points, and the purchase request must carry those points and an
        // amount of 40.0.
        activity.findViewById<TextView>(R.id.cons).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(100, request.intent.getIntExtra("points", 0))
        assertEquals(40.0, request.intent.getDoubleExtra("amount", 0.0), 0.0)

        val payment = org.robolectric.Robolectric.buildActivity(crptopelns::class.java, request.intent).setup().get()
        payment.findViewById<TextView>(R.id.btnPay).performClick()
        assertEquals("لم يتم الدفع", ShadowToast.getTextOfLatestToast())
        assertFalse(payment.isFinishing)

        CryptoPayment.paid = true
        payment.findViewById<TextView>(R.id.btnPay).performClick()
        assertTrue(payment.isFinishing)
        // Hands the payment screen's RESULT_OK and points back to the recharge screen. The credit
        // then raises buyer's balance from 50 to 150, both on screen and in StubServer.
        shadowOf(activity).receiveResult(request.intent, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
        waitFor { points(activity) == "150 نقطة" }
        assertEquals(150, StubServer.points.getInt("buyer"))
        activity.findViewById<TextView>(R.id.btnSupport).performClick()
        assertEquals("https://t.me/support", shadowOf(activity).nextStartedActivity.dataString)
    }
}
