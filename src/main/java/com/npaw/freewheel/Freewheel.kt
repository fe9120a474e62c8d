package com.npaw.freewheel

import com.npaw.analytics.video.ads.AdAdapter
import tv.freewheel.ad.interfaces.IAdContext

/**
 * The public start: creates the ads adapter for the app's ad context. Its init registers it as the
 * context's listener, and unregisterListeners detaches it.
 */
fun createFreewheelAdapter(adContext: IAdContext): AdAdapter<IAdContext> = FreewheelAdapter(adContext)
