// Stand-in for the crypto payment service: it takes no payment and answers unpaid. Only a test's
// own call may set paid.
package crypto

object CryptoPayment {
    var paid = false

    fun pay(amount: Double) = paid
}
