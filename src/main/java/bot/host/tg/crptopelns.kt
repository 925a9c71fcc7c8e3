package bot.host.tg

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import crypto.CryptoPayment

/**
 * Crypto payment screen: shows the points and amount that RechargeActivity hands on, and pays
 * through the crypto payment service. When paid, it returns RESULT_OK with the points.
 */
class crptopelns : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crptopelns)

        // If the extras are missing, this gives 0 points and an amount of 0.0, and the screen
        // still opens.
        val points = intent.getIntExtra("points", 0)
        val amount = intent.getDoubleExtra("amount", 0.0)
        val tvSummary: TextView = findViewById(R.id.tvSummary)
        // This uses the default locale for the digits and the decimal sign; an amount of 40.0
        // shows as 40.00.
        tvSummary.text = String.format("%d نقطة مقابل %.2f", points, amount)

        findViewById<Button>(R.id.btnPay).setOnClickListener {
            if (CryptoPayment.pay(amount)) {
                // Only a paid click sets a result, so backing out returns RESULT_CANCELED with no
                // points.
                setResult(RESULT_OK, Intent().putExtra("points", points))
                finish()
            } else {
                Toast.makeText(this, "لم يتم الدفع", Toast.LENGTH_LONG).show()
            }
        }
    }
}
