// Stand-in for the app-store billing service, which is not rebuilt here. It answers unpaid;
// only a test's own call to setPaidForTest changes that.
package stubs.billing

object BillingService {
    @Volatile
    private var paid = false

    /** Told of each change of the answer. */
    var listener: ((Boolean) -> Unit)? = null

    fun isPaid() = paid

    /** A purchase goes through no store here: the answer stays as it is. */
    fun purchase() = paid

    fun setPaidForTest(paid: Boolean) {
        if (this.paid == paid) return
        this.paid = paid
        listener?.invoke(paid)
    }
}
