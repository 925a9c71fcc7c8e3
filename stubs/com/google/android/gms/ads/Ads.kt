// Stand-in for Google Mobile Ads: initialising and loading succeed, and no ad is ever shown.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete(object : InitializationStatus {})
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Empty here; Google's loadAd fetches an ad.
     */
    fun loadAd(request: AdRequest) {}
}
