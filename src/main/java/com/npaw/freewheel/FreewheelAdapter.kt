/*
 * Translates FreeWheel ad SDK events into calls on the analytics ad adapter. On construction the
 * adapter subscribes itself to a list of type strings read from the ad context's constants. After
 * that, run() turns each incoming event into a fire call: break start and stop, start and join,
 * pause and resume, quartiles, buffering, clicks, errors or manifest errors. Those events also set
 * the current slot, the current ad instance, the ad's index within the slot, the paused playhead
 * and the last quartile, and the overridden getters read this state back. Order matters here: a
 * slot start resets the index, an impression clears pause and quartile state, and each stop moves
 * the index to the next ad of the slot.
 */
package com.npaw.freewheel

import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.shared.extensions.Log
import tv.freewheel.ad.AdInstance
import tv.freewheel.ad.interfaces.IAdContext
import tv.freewheel.ad.interfaces.IAdInstance
import tv.freewheel.ad.interfaces.IConstants
import tv.freewheel.ad.interfaces.IEvent
import tv.freewheel.ad.interfaces.IEventListener
import tv.freewheel.ad.interfaces.ISlot

/**
 * Ad adapter over a FreeWheel ad context that also acts as the SDK's event listener, so the SDK
 * calls run() with every event it was subscribed to.
 */
@Suppress("TooManyFunctions", "LargeClass")
internal open class FreewheelAdapter(player: IAdContext) : AdAdapter<IAdContext>(player), IEventListener {

    /**
     * Constants object read once from the context; it supplies both the strings subscribed to at
     * registration and the values run() compares incoming types against.
     */
    private val fwConstants = player.constants
    /**
     * Ad instance taken from the latest impression event; it is never cleared afterwards, so it
     * keeps pointing at the last ad until the next impression replaces it.
     */
    private var iAdInstance: IAdInstance? = null
    /**
     * Slot looked up when a slot starts; position, duration, given-ads count and the fallback
     * playhead are all read from it.
     */
    private var currentSlot: ISlot? = null
    /**
     * Replaced by a larger array in initializeEventArray before any subscription, so this initial
     * size is never used for registration.
     */
    private var events = arrayOfNulls<String>(116)
    /**
     * Index of the playing ad within currentSlot.adInstances; reset to 0 at each break start and
     * advanced by one at each stop.
     */
    private var adInstanceCount = 0

    // Playhead saved when the ad is paused and last quartile reached by the current ad
    private var lastPlayhead: Double? = null
    private var lastQuartile: Int? = null

    /**
     * Subscribing from the constructor means the adapter receives SDK events as soon as it is
     * built, without a separate call.
     */
    init {
        registerListeners()
    }

    /**
     * Rebuilds the string array on every call and then subscribes to each entry; slots left null
     * because their accessor threw are skipped by the let.
     */
    override fun registerListeners() {
        super.registerListeners()
        initializeEventArray()
        for (event: String? in events) {
            event?.let { player?.addEventListener(event, this@FreewheelAdapter) }
        }
    }

    /**
     * Each accessor sits in its own try so that anything thrown, including errors such as a
     * missing method since Throwable is caught, nulls only that slot while the rest still fill.
     */
    private fun initializeEventArray() {
        // One slot per assignment below, indices 0 to 122.
        events = arrayOfNulls(123)

        try { events[0] = fwConstants.EVENT_REQUEST_INITIATED() } catch (t: Throwable) { events[0] = null }
        try { events[1] = fwConstants.EVENT_REQUEST_COMPLETE() } catch (t: Throwable) { events[1] = null }
        try { events[2] = fwConstants.EVENT_REQUEST_CONTENT_VIDEO_PAUSE() } catch (t: Throwable) { events[2] = null }
        try { events[3] = fwConstants.EVENT_REQUEST_CONTENT_VIDEO_RESUME() } catch (t: Throwable) { events[3] = null }
        try { events[4] = fwConstants.EVENT_SLOT_STARTED() } catch (t: Throwable) { events[4] = null }
        try { events[5] = fwConstants.EVENT_SLOT_ENDED() } catch (t: Throwable) { events[5] = null }
        try { events[6] = fwConstants.EVENT_SLOT_PRELOADED() } catch (t: Throwable) { events[6] = null }
        try { events[7] = fwConstants.EVENT_USER_ACTION_NOTIFIED() } catch (t: Throwable) { events[7] = null }
        try { events[8] = fwConstants.EVENT_ACTIVITY_STATE_CHANGED() } catch (t: Throwable) { events[8] = null }
        try { events[9] = fwConstants.EVENT_EXTENSION_LOADED() } catch (t: Throwable) { events[9] = null }
        // From here the entries are ad unit, capability, parameter, info key and error names
        // rather than EVENT_ names; they are subscribed the same way, and the timeout, no-ad and
        // parse error names are matched in run().
        try { events[10] = fwConstants.ADUNIT_PREROLL() } catch (t: Throwable) { events[10] = null }
        try { events[11] = fwConstants.ADUNIT_MIDROLL() } catch (t: Throwable) { events[11] = null }
        try { events[12] = fwConstants.ADUNIT_POSTROLL() } catch (t: Throwable) { events[12] = null }
        try { events[13] = fwConstants.ADUNIT_OVERLAY() } catch (t: Throwable) { events[13] = null }
        try { events[14] = fwConstants.ADUNIT_PAUSE_MIDROLL() } catch (t: Throwable) { events[14] = null }
        try { events[15] = fwConstants.ADUNIT_UNKNOWN() } catch (t: Throwable) { events[15] = null }
        try { events[16] = fwConstants.ADUNIT_STREAM_PREROLL() } catch (t: Throwable) { events[16] = null }
        try { events[17] = fwConstants.ADUNIT_STREAM_POSTROLL() } catch (t: Throwable) { events[17] = null }
        try { events[18] = fwConstants.CAPABILITY_SLOT_TEMPLATE() } catch (t: Throwable) { events[18] = null }
        try { events[19] = fwConstants.CAPABILITY_ADUNIT_IN_MULTIPLE_SLOTS() } catch (t: Throwable) { events[19] = null }
        try { events[20] = fwConstants.CAPABILITY_BYPASS_COMMERCIAL_RATIO_RESTRICTION() } catch (t: Throwable) { events[20] = null }
        try { events[21] = fwConstants.CAPABILITY_CHECK_COMPANION() } catch (t: Throwable) { events[21] = null }
        try { events[22] = fwConstants.CAPABILITY_CHECK_TARGETING() } catch (t: Throwable) { events[22] = null }
        try { events[23] = fwConstants.CAPABILITY_SLOT_CALLBACK() } catch (t: Throwable) { events[23] = null }
        try { events[24] = fwConstants.CAPABILITY_RECORD_VIDEO_VIEW() } catch (t: Throwable) { events[24] = null }
        try { events[25] = fwConstants.CAPABILITY_RESET_EXCLUSIVITY() } catch (t: Throwable) { events[25] = null }
        try { events[26] = fwConstants.CAPABILITY_SYNC_MULTI_REQUESTS() } catch (t: Throwable) { events[26] = null }
        try { events[27] = fwConstants.CAPABILITY_REQUIRES_RENDERER_MANIFEST() } catch (t: Throwable) { events[27] = null }
        try { events[28] = fwConstants.CAPABILITY_MULTIPLE_CREATIVE_RENDITIONS() } catch (t: Throwable) { events[28] = null }
        try { events[29] = fwConstants.EVENT_SLOT_IMPRESSION() } catch (t: Throwable) { events[29] = null }
        try { events[30] = fwConstants.EVENT_AD_PREINIT() } catch (t: Throwable) { events[30] = null }
        try { events[31] = fwConstants.EVENT_AD_IMPRESSION() } catch (t: Throwable) { events[31] = null }
        try { events[32] = fwConstants.EVENT_AD_IMPRESSION_END() } catch (t: Throwable) { events[32] = null }
        try { events[33] = fwConstants.EVENT_AD_QUARTILE() } catch (t: Throwable) { events[33] = null }
        try { events[34] = fwConstants.EVENT_AD_FIRST_QUARTILE() } catch (t: Throwable) { events[34] = null }
        try { events[35] = fwConstants.EVENT_AD_MIDPOINT() } catch (t: Throwable) { events[35] = null }
        try { events[36] = fwConstants.EVENT_AD_THIRD_QUARTILE() } catch (t: Throwable) { events[36] = null }
        try { events[37] = fwConstants.EVENT_AD_COMPLETE() } catch (t: Throwable) { events[37] = null }
        try { events[38] = fwConstants.EVENT_AD_CLICK() } catch (t: Throwable) { events[38] = null }
        try { events[39] = fwConstants.EVENT_AD_MUTE() } catch (t: Throwable) { events[39] = null }
        try { events[40] = fwConstants.EVENT_AD_UNMUTE() } catch (t: Throwable) { events[40] = null }
        try { events[41] = fwConstants.EVENT_AD_COLLAPSE() } catch (t: Throwable) { events[41] = null }
        try { events[42] = fwConstants.EVENT_AD_EXPAND() } catch (t: Throwable) { events[42] = null }
        try { events[43] = fwConstants.EVENT_AD_PAUSE() } catch (t: Throwable) { events[43] = null }
        try { events[44] = fwConstants.EVENT_AD_RESUME() } catch (t: Throwable) { events[44] = null }
        try { events[45] = fwConstants.EVENT_AD_REWIND() } catch (t: Throwable) { events[45] = null }
        try { events[46] = fwConstants.EVENT_AD_ACCEPT_INVITATION() } catch (t: Throwable) { events[46] = null }
        try { events[47] = fwConstants.EVENT_AD_CLOSE() } catch (t: Throwable) { events[47] = null }
        try { events[48] = fwConstants.EVENT_AD_SKIPPED_BY_USER() } catch (t: Throwable) { events[48] = null }
        try { events[49] = fwConstants.EVENT_AD_MINIMIZE() } catch (t: Throwable) { events[49] = null }
        try { events[50] = fwConstants.EVENT_AD_LOADED() } catch (t: Throwable) { events[50] = null }
        try { events[51] = fwConstants.EVENT_AD_STARTED() } catch (t: Throwable) { events[51] = null }
        try { events[52] = fwConstants.EVENT_AD_STOPPED() } catch (t: Throwable) { events[52] = null }
        try { events[53] = fwConstants.EVENT_AD_BUFFERING_START() } catch (t: Throwable) { events[53] = null }
        try { events[54] = fwConstants.EVENT_AD_BUFFERING_END() } catch (t: Throwable) { events[54] = null }
        try { events[55] = fwConstants.EVENT_AD_MEASUREMENT() } catch (t: Throwable) { events[55] = null }
        try { events[56] = fwConstants.EVENT_AD_VOLUME_CHANGED() } catch (t: Throwable) { events[56] = null }
        try { events[57] = fwConstants.EVENT_ERROR() } catch (t: Throwable) { events[57] = null }
        try { events[58] = fwConstants.EVENT_RESELLER_NO_AD() } catch (t: Throwable) { events[58] = null }
        try { events[59] = fwConstants.EVENT_TYPE_CLICK_TRACKING() } catch (t: Throwable) { events[59] = null }
        try { events[60] = fwConstants.EVENT_TYPE_IMPRESSION() } catch (t: Throwable) { events[60] = null }
        try { events[61] = fwConstants.EVENT_TYPE_CLICK() } catch (t: Throwable) { events[61] = null }
        try { events[62] = fwConstants.EVENT_TYPE_STANDARD() } catch (t: Throwable) { events[62] = null }
        try { events[63] = fwConstants.PARAMETER_TRANSPARENT_BACKGROUND() } catch (t: Throwable) { events[63] = null }
        try { events[64] = fwConstants.PARAMETER_NONTEMPORAL_SLOT_VISIBILITY_AUTO_TRACKING() } catch (t: Throwable) { events[64] = null }
        try { events[65] = fwConstants.PARAMETER_VIDEO_AD_SCALING_MODE() } catch (t: Throwable) { events[65] = null }
        try { events[66] = fwConstants.PARAMETER_VIDEO_AD_SCALING_MODE_NONE() } catch (t: Throwable) { events[66] = null }
        try { events[67] = fwConstants.PARAMETER_VIDEO_AD_SCALING_MODE_ASPECT_FIT() } catch (t: Throwable) { events[67] = null }
        try { events[68] = fwConstants.PARAMETER_VIDEO_AD_SCALING_MODE_ASPECT_FILL() } catch (t: Throwable) { events[68] = null }
        try { events[69] = fwConstants.PARAMETER_VIDEO_AD_SCALING_MODE_FILL() } catch (t: Throwable) { events[69] = null }
        try { events[70] = fwConstants.PARAMETER_CLICK_VIEW_WIDTH() } catch (t: Throwable) { events[70] = null }
        try { events[71] = fwConstants.PARAMETER_CLICK_VIEW_HEIGHT() } catch (t: Throwable) { events[71] = null }
        try { events[72] = fwConstants.PARAMETER_DISPLAY_AD_HTML_CONTENT_CLICK_PROCESSING() } catch (t: Throwable) { events[72] = null }
        try { events[73] = fwConstants.PARAMETER_CLICK_DETECTION() } catch (t: Throwable) { events[73] = null }
        try { events[74] = fwConstants.PARAMETER_DOUBLE_DECODE_VPAID_URL() } catch (t: Throwable) { events[74] = null }
        try { events[75] = fwConstants.INFO_KEY_URL() } catch (t: Throwable) { events[75] = null }
        try { events[76] = fwConstants.INFO_KEY_SLOT_CUSTOM_ID() } catch (t: Throwable) { events[76] = null }
        try { events[77] = fwConstants.INFO_KEY_MESSAGE() } catch (t: Throwable) { events[77] = null }
        try { events[78] = fwConstants.INFO_KEY_SUCCESS() } catch (t: Throwable) { events[78] = null }
        try { events[79] = fwConstants.INFO_KEY_EXTRA_INFO() } catch (t: Throwable) { events[79] = null }
        try { events[80] = fwConstants.INFO_KEY_REQUIRED_SDK_VERSION() } catch (t: Throwable) { events[80] = null }
        try { events[81] = fwConstants.INFO_KEY_AD_ID() } catch (t: Throwable) { events[81] = null }
        try { events[82] = fwConstants.INFO_KEY_CREATIVE_ID() } catch (t: Throwable) { events[82] = null }
        try { events[83] = fwConstants.INFO_KEY_ADINSTANCE() } catch (t: Throwable) { events[83] = null }
        try { events[84] = fwConstants.INFO_KEY_CONCRETE_EVENT_ID() } catch (t: Throwable) { events[84] = null }
        try { events[85] = fwConstants.INFO_KEY_USER_TRIGGERED_ACTION() } catch (t: Throwable) { events[85] = null }
        try { events[86] = fwConstants.INFO_KEY_ACTIVITY_STATE() } catch (t: Throwable) { events[86] = null }
        try { events[87] = fwConstants.INFO_KEY_MODULE_TYPE() } catch (t: Throwable) { events[87] = null }
        try { events[88] = fwConstants.INFO_KEY_MODULE_NAME() } catch (t: Throwable) { events[88] = null }
        try { events[89] = fwConstants.INFO_KEY_VAST_ERROR_CODE() } catch (t: Throwable) { events[89] = null }
        try { events[90] = fwConstants.INFO_KEY_ERROR_CODE() } catch (t: Throwable) { events[90] = null }
        try { events[91] = fwConstants.INFO_KEY_ERROR_INFO() } catch (t: Throwable) { events[91] = null }
        try { events[92] = fwConstants.INFO_KEY_VOLUME() } catch (t: Throwable) { events[92] = null }
        try { events[93] = fwConstants.ERROR_IO() } catch (t: Throwable) { events[93] = null }
        try { events[94] = fwConstants.ERROR_TIMEOUT() } catch (t: Throwable) { events[94] = null }
        try { events[95] = fwConstants.ERROR_NULL_ASSET() } catch (t: Throwable) { events[95] = null }
        try { events[96] = fwConstants.ERROR_ADINSTANCE_UNAVAILABLE() } catch (t: Throwable) { events[96] = null }
        try { events[97] = fwConstants.ERROR_UNKNOWN() } catch (t: Throwable) { events[97] = null }
        try { events[98] = fwConstants.ERROR_MISSING_PARAMETER() } catch (t: Throwable) { events[98] = null }
        try { events[99] = fwConstants.ERROR_NO_AD_AVAILABLE() } catch (t: Throwable) { events[99] = null }
        try { events[100] = fwConstants.ERROR_PARSE() } catch (t: Throwable) { events[100] = null }
        try { events[101] = fwConstants.ERROR_INVALID_VALUE() } catch (t: Throwable) { events[101] = null }
        try { events[102] = fwConstants.ERROR_NO_RENDERER() } catch (t: Throwable) { events[102] = null }
        try { events[103] = fwConstants.ERROR_INVALID_SLOT() } catch (t: Throwable) { events[103] = null }
        try { events[104] = fwConstants.ERROR_UNSUPPORTED_3P_FEATURE() } catch (t: Throwable) { events[104] = null }
        try { events[105] = fwConstants.ERROR_RENDERER_INIT() } catch (t: Throwable) { events[105] = null }
        try { events[106] = fwConstants.ERROR_3P_COMPONENT() } catch (t: Throwable) { events[106] = null }
        try { events[107] = fwConstants.INFO_KEY_CUSTOM_EVENT_NAME() } catch (t: Throwable) { events[107] = null }
        try { events[108] = fwConstants.INFO_KEY_SHOW_BROWSER() } catch (t: Throwable) { events[108] = null }
        try { events[109] = fwConstants.PARAMETER_POSTAL_CODE() } catch (t: Throwable) { events[109] = null }
        try { events[110] = fwConstants.PARAMETER_AREA_CODE() } catch (t: Throwable) { events[110] = null }
        try { events[111] = fwConstants.PARAMETER_DATE_OF_BIRTH() } catch (t: Throwable) { events[111] = null }
        try { events[112] = fwConstants.PARAMETER_GENDER() } catch (t: Throwable) { events[112] = null }
        try { events[113] = fwConstants.PARAMETER_KEYWORDS() } catch (t: Throwable) { events[113] = null }
        try { events[114] = fwConstants.PARAMETER_SEARCH_STRING() } catch (t: Throwable) { events[114] = null }
        try { events[115] = fwConstants.PARAMETER_MARITAL() } catch (t: Throwable) { events[115] = null }
        try { events[116] = fwConstants.PARAMETER_ETHNICITY() } catch (t: Throwable) { events[116] = null }
        try { events[117] = fwConstants.PARAMETER_ORIENTATION() } catch (t: Throwable) { events[117] = null }
        try { events[118] = fwConstants.PARAMETER_INCOME() } catch (t: Throwable) { events[118] = null }
        try { events[119] = fwConstants.RENDERER_LOAD_TIMEOUT_VALUE() } catch (t: Throwable) { events[119] = null }
        try { events[120] = fwConstants.PARAMETER_GOOGLE_ADVERTISING_ID() } catch (t: Throwable) { events[120] = null }
        try { events[121] = fwConstants.IAB_SUBJECT_TO_GDPR() } catch (t: Throwable) { events[121] = null }
        try { events[122] = fwConstants.IAB_CONSENT_STRING() } catch (t: Throwable) { events[122] = null }
    }

    /**
     * Removes the listener for every entry of the current array, which is the one built by the
     * last registerListeners call, so the same strings are unsubscribed that were subscribed.
     */
    override fun unregisterListeners() {
        events.forEach { player?.removeEventListener(it, this) }
        super.unregisterListeners()
    }

    /**
     * A null event is ignored. The type string is compared by equality against each constant in
     * order, and the first match wins; types with no branch are only logged.
     */
    override fun run(iEvent: IEvent?) {
        iEvent?.let {
            val event = it.getType()
            val eventData: HashMap<String, Any> = it.getData()

            Log.analytics.debug("Freewheel event: $event")

            when (event) {
                fwConstants.EVENT_SLOT_STARTED() -> {
                    // The slot is found by the custom id carried in the event data and is stored
                    // before the break start fires, so every getter reads the new slot from then
                    // on.
                    currentSlot = player?.getSlotByCustomId(eventData[fwConstants.INFO_KEY_SLOT_CUSTOM_ID()].toString())
                    fireAdBreakStart()
                }
                fwConstants.EVENT_SLOT_ENDED() -> fireAdBreakStop()
                fwConstants.EVENT_AD_IMPRESSION() -> {
                    // Cast to IAdInstance; fireStart then clears the previous ad's pause and
                    // quartile state before join is reported.
                    iAdInstance = eventData[fwConstants.INFO_KEY_ADINSTANCE()] as IAdInstance
                    fireStart()
                    fireJoin()
                }
                fwConstants.EVENT_AD_PAUSE() -> {
                    // Captured before firePause; while it is set, getPlayhead returns this frozen
                    // value instead of reading the SDK.
                    lastPlayhead = getPlayhead()
                    firePause()
                }
                fwConstants.EVENT_AD_RESUME() -> {
                    // Resume reports the value saved at pause, then clearing it makes getPlayhead
                    // read live values again.
                    fireResume(hashMapOf("adPlayhead" to lastPlayhead.toString()))
                    lastPlayhead = null
                }
                fwConstants.EVENT_AD_CLICK() -> fireClick(getUrl())
                fwConstants.EVENT_AD_IMPRESSION_END() -> fireStop()
                fwConstants.EVENT_AD_BUFFERING_START() -> fireBufferBegin()
                fwConstants.EVENT_AD_BUFFERING_END() -> fireBufferEnd()
                fwConstants.EVENT_ERROR() -> {
                    // Errors that arrive before an ad has started are dropped.
                    if (flags.isStarted().get()) {
                        errorHandling(eventData[fwConstants.INFO_KEY_ERROR_CODE()].toString(), eventData)
                    }
                }
                fwConstants.EVENT_AD_FIRST_QUARTILE() -> fireQuartile(1)
                fwConstants.EVENT_AD_MIDPOINT() -> fireQuartile(2)
                fwConstants.EVENT_AD_THIRD_QUARTILE() -> fireQuartile(3)
                fwConstants.ERROR_TIMEOUT() -> fireManifest(AdAdapter.ManifestError.NO_RESPONSE, "Timeout error")
                fwConstants.ERROR_NO_AD_AVAILABLE() -> fireManifest(AdAdapter.ManifestError.EMPTY_RESPONSE, "No ad available")
                fwConstants.ERROR_PARSE() -> fireManifest(AdAdapter.ManifestError.WRONG_RESPONSE, "Parse error")
            }
        }
    }

    /**
     * Maps the current slot's time position class to pre, mid or post; any other class, or no
     * slot, gives UNKNOWN.
     */
    override fun getPosition(): AdPosition {
        return currentSlot?.slotTimePositionClass?.let {
            when (it) {
                IConstants.TimePositionClass.PREROLL -> AdPosition.PRE
                IConstants.TimePositionClass.POSTROLL -> AdPosition.POST
                IConstants.TimePositionClass.MIDROLL -> AdPosition.MID
                else -> AdPosition.UNKNOWN
            }
        } ?: AdPosition.UNKNOWN
    }

    /**
     * Uses the paused value if set. Otherwise it reads the current ad, then the slot; a 0.0 after
     * join is discarded in favour of the duration. A value outside its quartile range, or a
     * missing value, falls back to the viewability delta time divided by 1000. Example: after join
     * with no quartile yet and a 30.0 duration, a 0.0 playhead becomes 30.0, which lies outside
     * 0..15, so the delta time is returned.
     */
    override fun getPlayhead(): Double? {
        val playhead = lastPlayhead ?: run {
            ((iAdInstance ?: currentSlot?.adInstances?.getOrNull(adInstanceCount))?.playheadTime
                ?: currentSlot?.playheadTime)
                ?.takeIf { !(flags.isJoined().get() && it == 0.0) }
                ?: getDuration()
        }
        // The playhead is only accepted while it lies in the range expected for the last quartile reached
        return playhead?.takeIf { current ->
            getDuration()?.let { dur ->
                val quartileSize = dur / 4
                // With a 30.0 duration the quarter is 7.5, so the accepted ranges are: none
                // reached 0..15, first 0..22.5, midpoint 8.5..30, third 16..30. With no known
                // duration any value is accepted.
                when (lastQuartile) {
                    null -> current in 0.0..2 * quartileSize
                    1 -> current in 0.0..3 * quartileSize
                    2 -> current in quartileSize + 1..dur
                    3 -> current in 2 * quartileSize + 1..dur
                    else -> false
                }
            } ?: true
        } ?: adChronos.adViewability.getDeltaTime(catch = false).toDouble() / 1000
    }

    /**
     * Prefers the slot's ad at adInstanceCount, then the impression's instance, then the whole
     * slot's total duration. This order differs from getPlayhead, which prefers the impression's
     * instance.
     */
    override fun getDuration(): Double? = currentSlot?.adInstances?.getOrNull(adInstanceCount)?.duration ?: (iAdInstance?.duration ?: currentSlot?.totalDuration)

    /**
     * Reads the creative id only when the instance is the concrete AdInstance class; otherwise the
     * base adapter answers.
     */
    override fun getAdCreativeId(): String? = if (iAdInstance is AdInstance) (iAdInstance as AdInstance).creative.creativeId.toString() else super.getAdCreativeId()

    /**
     * One entry per temporal slot, holding its time position truncated to whole seconds. With no player
     * or no slots this returns an empty list, never null.
     */
    override fun getBreaksTime(): List<Int>? {
        val slots: List<ISlot>? = player?.temporalSlots
        val breaksTime = mutableListOf<Int>()
        slots?.let {
            for (slot: ISlot in it) {
                breaksTime.add(slot.timePosition.toInt())
            }
        }
        return breaksTime
    }

    override fun getAdProvider(): String? {
        return getPlayerName()
    }

    override fun getTitle(): String? {
        // Kotlin's toString on a null receiver gives the text "null", so before any impression
        // this returns that text rather than null.
        return iAdInstance?.adId.toString()
    }

    override fun getGivenAds(): Int? {
        // Number of ads in the current slot, or null before any slot has started.
        return currentSlot?.adInstances?.size
    }

    override fun getGivenBreaks(): Int? {
        // Number of temporal slots in the context, or null without a player.
        return player?.temporalSlots?.size
    }

    override fun getPlayerName(): String? {
        return "FreeWheel"
    }

    override fun getPlayerVersion(): String? {
        // Built from the player name, giving "FreeWheel-1.0".
        return getPlayerName() + "-1.0"
    }

    override fun getAdapterVersion(): String {
        return "7.3.9"
    }

    /**
     * Adds the current playhead as adPlayhead unless the caller already supplied it or no playhead
     * is available. A supplied map is modified in place, and a null one is replaced by a new map.
     */
    override fun fireStop(params: MutableMap<String, String>?) {
        val newParams = params?: HashMap()
        getPlayhead()?.takeIf { !newParams.containsKey("adPlayhead")} ?.let { playhead ->
            newParams["adPlayhead"] = playhead.toString()
        }
        super.fireStop(newParams)
        // Advanced after the playhead was read, so the stop reports the ending ad, and later
        // getPlayhead and getDuration calls read the next ad of the slot.
        adInstanceCount++
    }

    override fun fireQuartile(quartile: Int?) {
        // Stored before the base call, so the playhead range check uses this quartile from now on.
        lastQuartile = quartile
        super.fireQuartile(quartile)
    }

    override fun fireStart(params: Map<String, String>?) {
        // Cleared before the base start so that a pause or quartile left from the previous ad
        // cannot narrow or freeze the new ad's playhead.
        reset()
        super.fireStart(params)
    }

    override fun fireAdBreakStart(params: Map<String, String>?) {
        // Restarts the index so the first ad of the newly stored slot is read at position 0.
        adInstanceCount = 0
        super.fireAdBreakStart(params)
    }

    /**
     * Clears only the per-ad playhead state; the ad instance, slot and index are kept.
     */
    private fun reset () {
        lastPlayhead = null
        lastQuartile = null
    }

    private fun getUrl(): String?{
        // Null when the instance, its active rendition or its primary asset is missing.
        return iAdInstance?.activeCreativeRendition?.primaryCreativeRenditionAsset?.url
    }

    private fun errorHandling(errorCode: String, eventData: HashMap<String, Any>) {
        // The message is the error-info entry of the event data turned into text, so a missing
        // entry is sent as "null".
        fireError(msg = eventData[fwConstants.INFO_KEY_ERROR_INFO()].toString(), code = errorCode, null)
    }
}
