// Stand-in for the analytics library's ad adapter base (not to be fetched). It keeps the ad's
// started and joined flags and its viewability time, and reports each fire call as one event, its
// params merged with the getters' values, printed to standard output and kept in `reported`: that
// stands in for sending it to the analytics service.
package com.npaw.analytics.video.ads

import java.util.concurrent.atomic.AtomicBoolean

open class AdAdapter<T>(player: T) {
    enum class AdPosition { PRE, MID, POST, UNKNOWN }

    enum class ManifestError { NO_RESPONSE, EMPTY_RESPONSE, WRONG_RESPONSE }

    class Flags {
        private val started = AtomicBoolean()
        private val joined = AtomicBoolean()

        fun isStarted() = started

        fun isJoined() = joined
    }

    class Chronos {
        private var startTime: Long? = null

        fun start() {
            startTime = System.currentTimeMillis()
        }

        /** Milliseconds since start, or 0 before it. The adapter only reads with catch false. */
        fun getDeltaTime(catch: Boolean): Long = startTime?.let { System.currentTimeMillis() - it } ?: 0
    }

    class AdChronos {
        /** Runs from the ad's join. */
        val adViewability = Chronos()
    }

    data class Reported(val name: String, val params: Map<String, String>)

    val player: T? = player
    val flags = Flags()
    val adChronos = AdChronos()
    val reported = mutableListOf<Reported>()

    /** Not called here: the adapter calls it once its own fields are set. */
    open fun registerListeners() {}

    open fun unregisterListeners() {}

    open fun getPosition(): AdPosition = AdPosition.UNKNOWN
    open fun getPlayhead(): Double? = null
    open fun getDuration(): Double? = null
    open fun getAdCreativeId(): String? = null
    open fun getBreaksTime(): List<Int>? = null
    open fun getAdProvider(): String? = null
    open fun getTitle(): String? = null
    open fun getGivenAds(): Int? = null
    open fun getGivenBreaks(): Int? = null
    open fun getPlayerName(): String? = null
    open fun getPlayerVersion(): String? = null
    open fun getAdapterVersion(): String? = null

    open fun fireAdBreakStart(params: Map<String, String>? = null) = report(
        "adBreakStart", params, "position" to getPosition(), "givenAds" to getGivenAds(),
        "givenBreaks" to getGivenBreaks(), "breaksTime" to getBreaksTime(),
    )

    fun fireAdBreakStop() = report("adBreakStop", null)

    open fun fireStart(params: Map<String, String>? = null) {
        flags.isStarted().set(true)
        report(
            "start", params, "title" to getTitle(), "adDuration" to getDuration(), "adPlayhead" to getPlayhead(),
            "creativeId" to getAdCreativeId(), "position" to getPosition(), "provider" to getAdProvider(),
            "playerName" to getPlayerName(), "playerVersion" to getPlayerVersion(), "adapterVersion" to getAdapterVersion(),
        )
    }

    fun fireJoin() {
        flags.isJoined().set(true)
        adChronos.adViewability.start()
        report("join", null)
    }

    fun firePause() = report("pause", null, "adPlayhead" to getPlayhead())

    fun fireResume(params: Map<String, String>?) = report("resume", params)

    fun fireClick(url: String?) = report("click", null, "url" to url)

    open fun fireStop(params: MutableMap<String, String>? = null) {
        flags.isStarted().set(false)
        flags.isJoined().set(false)
        report("stop", params)
    }

    fun fireBufferBegin() = report("bufferBegin", null)

    fun fireBufferEnd() = report("bufferEnd", null)

    fun fireError(msg: String?, code: String?, metadata: Map<String, String>?) =
        report("error", metadata, "msg" to msg, "code" to code)

    open fun fireQuartile(quartile: Int?) = report("quartile", null, "quartile" to quartile, "adPlayhead" to getPlayhead())

    fun fireManifest(error: ManifestError, message: String) = report("manifest", null, "error" to error, "message" to message)

    private fun report(name: String, params: Map<String, String>?, vararg values: Pair<String, Any?>) {
        val event = Reported(name, values.associate { (key, value) -> key to value.toString() } + params.orEmpty())
        println("$name ${event.params}")
        reported += event
    }
}
