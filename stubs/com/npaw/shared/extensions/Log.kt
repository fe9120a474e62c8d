// Stand-in for the analytics maker's shared logging (not to be fetched): a named logger whose debug
// messages go to java.util.logging at level FINE, hidden unless that logger's level is lowered.
package com.npaw.shared.extensions

import java.util.logging.Logger

object Log {
    class Tagged(tag: String) {
        private val logger = Logger.getLogger(tag)

        fun debug(message: String) = logger.fine(message)
    }
}
