package global.ibuild.modules.fundimjanja.Services

/**
 * The M-Pesa top-up's request code and the states its result carries under ExtrasTag.state. A
 * result without a state reads as STATE_PENDING: the payment is taken as not completed until a
 * confirmed STATE_SUCCESS comes back.
 */
object Mpesa {
    /** Request code of the wallet top-up screen started for a shortfall. */
    const val MPESA_REQUESTCODE = 4561

    /** The top-up was sent but not confirmed (the default when no state came back). */
    const val STATE_PENDING = 0

    /** The top-up was confirmed and the wallet credited. */
    const val STATE_SUCCESS = 1
}
