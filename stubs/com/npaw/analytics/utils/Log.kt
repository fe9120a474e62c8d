// Stand-in for the analytics library's logging helpers (not to be fetched): the analytics logger,
// an extension on the shared Log so that `Log.analytics.debug(...)` reads as in the adapter.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    val SharedLog.analytics: SharedLog.Tagged
        get() = SharedLog.Tagged("analytics")
}
