// Plays the host app's part: builds an ad context with a pre-roll of two ads and a mid-roll of one,
// attaches the adapter through its public start, and raises what the ad SDK would during playback.
import com.npaw.freewheel.createFreewheelAdapter
import tv.freewheel.ad.AdContext
import tv.freewheel.ad.AdInstance
import tv.freewheel.ad.Slot
import tv.freewheel.ad.interfaces.IConstants.TimePositionClass

fun main() {
    val first = AdInstance(101, 20.0, 9001, "https://ads.example/click/101")
    val second = AdInstance(102, 10.0, 9002, "https://ads.example/click/102")
    val mid = AdInstance(201, 30.0, 9003, "https://ads.example/click/201")
    val preroll = Slot("preroll", TimePositionClass.PREROLL, listOf(first, second))
    val midroll = Slot("midroll", TimePositionClass.MIDROLL, listOf(mid), timePosition = 600.0)
    val context = AdContext(listOf(preroll, midroll))
    val c = context.constants
    val adapter = createFreewheelAdapter(context)

    // Slot events carry only the slot's custom id, the value that getSlotByCustomId matches on.
    fun slot(type: String, slot: Slot) = context.dispatch(type, hashMapOf(c.INFO_KEY_SLOT_CUSTOM_ID() to slot.customId))
    fun impression(ad: AdInstance) = context.dispatch(c.EVENT_AD_IMPRESSION(), hashMapOf(c.INFO_KEY_ADINSTANCE() to ad))
    // The playhead is set before the dispatch, so listeners that read the ad's playheadTime during
    // the event see the new value.
    fun at(ad: AdInstance, playhead: Double, type: String) {
        ad.playheadTime = playhead
        context.dispatch(type)
    }

    slot(c.EVENT_SLOT_STARTED(), preroll)
    impression(first)
    // The quartile playheads 5, 10 and 15 fall at a quarter, half and three quarters of the first
    // ad's 20-second duration.
    at(first, 5.0, c.EVENT_AD_FIRST_QUARTILE())
    at(first, 7.0, c.EVENT_AD_PAUSE())
    at(first, 7.0, c.EVENT_AD_RESUME())
    at(first, 8.0, c.EVENT_AD_BUFFERING_START())
    at(first, 8.0, c.EVENT_AD_BUFFERING_END())
    at(first, 10.0, c.EVENT_AD_MIDPOINT())
    at(first, 12.0, c.EVENT_AD_CLICK())
    at(first, 15.0, c.EVENT_AD_THIRD_QUARTILE())
    at(first, 20.0, c.EVENT_AD_IMPRESSION_END())
    impression(second)
    at(second, 2.5, c.EVENT_AD_FIRST_QUARTILE())
    at(second, 5.0, c.EVENT_AD_MIDPOINT())
    at(second, 7.5, c.EVENT_AD_THIRD_QUARTILE())
    at(second, 10.0, c.EVENT_AD_IMPRESSION_END())
    slot(c.EVENT_SLOT_ENDED(), preroll)

    slot(c.EVENT_SLOT_STARTED(), midroll)
    impression(mid)
    // The playhead is set directly because the error event below carries only its code and
    // message, not the ad.
    mid.playheadTime = 3.0
    context.dispatch(c.EVENT_ERROR(), hashMapOf(c.INFO_KEY_ERROR_CODE() to c.ERROR_IO(), c.INFO_KEY_ERROR_INFO() to "Stream lost"))
    context.dispatch(c.EVENT_AD_IMPRESSION_END())
    slot(c.EVENT_SLOT_ENDED(), midroll)
    context.dispatch(c.ERROR_TIMEOUT())

    // Emptied lists stay in the map after removal, so the printed count sums the list sizes rather
    // than counting event types.
    adapter.unregisterListeners()
    println("listeners left: ${context.listeners.values.sumOf { it.size }}")
}
