/*
 * Stand-in for the store's billing library, which is not served here: only the members that
 * MainActivity calls. The stand-in store answers every purchase as cancelled, so nothing is ever
 * paid; only a test may make it answer OK.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    fun startConnection(stateListener: BillingClientStateListener) {
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = BillingResult(storeResponseCode)
        listener.onPurchasesUpdated(result, if (result.responseCode == BillingResponseCode.OK) listOf(Purchase()) else null)
        return result
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(requireNotNull(listener))
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    companion object {
        /** What the stand-in store answers to a purchase. */
        internal var storeResponseCode = BillingResponseCode.USER_CANCELED

        fun newBuilder(context: Context) = Builder(context)
    }
}

class BillingResult(val responseCode: Int)

class Purchase

class BillingFlowParams private constructor() {
    class Builder {
        fun build() = BillingFlowParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}
