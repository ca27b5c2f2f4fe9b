// Stand-in for the Google Mobile Ads SDK, which is not rebuilt: nothing goes to a network and
// no ad is shown. Initialization completes at once.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** The banner's place in the layout; it keeps the last request and loads nothing. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
    }
}
