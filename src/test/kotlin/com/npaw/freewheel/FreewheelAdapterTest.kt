/*
 * Each test builds a fresh context with four slots (a two-ad preroll, a one-ad midroll, an empty
 * postroll and a display slot), attaches the adapter through createFreewheelAdapter, raises events
 * with dispatch as the ad SDK would, and checks the events collected in the adapter's reported
 * list. JUnit 5 makes a new instance per test, so neither listeners nor playheads carry over
 * between tests. Every reported parameter is compared as a string, because report stores each
 * value through toString.
 */
package com.npaw.freewheel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tv.freewheel.ad.AdContext
import tv.freewheel.ad.AdInstance
import tv.freewheel.ad.Slot
import tv.freewheel.ad.interfaces.IConstants
import tv.freewheel.ad.interfaces.IConstants.TimePositionClass

class FreewheelAdapterTest {
    /**
     * The first ad lasts 20.0 and the second 10.0; these durations are what the duration, quartile
     * and playhead tests trace against.
     */
    private val first = AdInstance(101, 20.0, 9001, "https://ads.test/101")
    private val second = AdInstance(102, 10.0, 9002, "https://ads.test/102")
    private val preroll = Slot("pre", TimePositionClass.PREROLL, listOf(first, second))
    private val midroll = Slot("mid", TimePositionClass.MIDROLL, listOf(AdInstance(201, 30.0, 9003, "u")), 600.0)
    /**
     * The postroll's 1800.5 is expected back as 1800 in the breaks time, so the fraction is
     * dropped.
     */
    private val postroll = Slot("post", TimePositionClass.POSTROLL, emptyList(), 1800.5)
    /**
     * A DISPLAY slot is left out of temporalSlots, so it never counts as a break, and its slot
     * start is expected to report position UNKNOWN.
     */
    private val display = Slot("display", TimePositionClass.DISPLAY, emptyList())
    private val context = AdContext(listOf(preroll, midroll, postroll, display))
    private val c = context.constants
    private val adapter = createFreewheelAdapter(context)

    private fun slotStarted(slot: Slot) = context.dispatch(c.EVENT_SLOT_STARTED(), hashMapOf(c.INFO_KEY_SLOT_CUSTOM_ID() to slot.customId))
    private fun impression(ad: AdInstance) = context.dispatch(c.EVENT_AD_IMPRESSION(), hashMapOf(c.INFO_KEY_ADINSTANCE() to ad))
    /**
     * Only the first ad's playhead moves here; tests that need the second ad's playhead set it
     * directly.
     */
    private fun at(playhead: Double, type: String) {
        first.playheadTime = playhead
        context.dispatch(type)
    }
    private fun startFirstAd() {
        slotStarted(preroll)
        impression(first)
    }
    private fun last() = adapter.reported.last()

    @Test
    fun `the start registers the adapter for every event type, and unregistering removes it`() {
        // One key per event type the adapter registers for; since each constant getter returns its
        // own name, no two types share a key.
        assertEquals(123, context.listeners.size)
        // Every list holds the adapter exactly once, so no type is registered twice.
        assertTrue(context.listeners.values.all { it == listOf(adapter) })
        adapter.unregisterListeners()
        // removeEventListener empties each list but keeps its key, so emptiness is checked rather
        // than the map's size.
        assertTrue(context.listeners.values.all { it.isEmpty() })
    }

    @Test
    fun `a constant getter that throws leaves only its own type unregistered`() {
        // Delegation forwards every getter to the name-returning constants except EVENT_AD_MUTE,
        // which throws.
        val constants = object : IConstants by c {
            override fun EVENT_AD_MUTE(): String = error("unavailable")
        }
        val partial = AdContext(emptyList(), constants)
        createFreewheelAdapter(partial)
        // One key fewer than the full 123, so the failure skips only that type and registration
        // goes on for the others.
        assertEquals(122, partial.listeners.size)
        assertTrue(c.EVENT_AD_MUTE() !in partial.listeners)
    }

    @Test
    fun `slot start reports the break's position and ads, slot end its stop`() {
        // The given-ads count is the slot's own ad count as a string, for example "2" for the
        // preroll and "0" for the empty postroll.
        for ((slot, position) in listOf(preroll to "PRE", midroll to "MID", postroll to "POST", display to "UNKNOWN")) {
            slotStarted(slot)
            assertEquals("adBreakStart", last().name)
            assertEquals(position, last().params["position"])
            assertEquals(slot.adInstances.size.toString(), last().params["givenAds"])
        }
        // The slot end carries no slot id in its data.
        context.dispatch(c.EVENT_SLOT_ENDED())
        assertEquals("adBreakStop", last().name)
    }

    @Test
    fun `an impression reports start then join with that ad's title, duration and creative id`() {
        startFirstAd()
        at(7.0, c.EVENT_AD_PAUSE())
        // The second ad's playhead is set before its impression, and the start event (the one
        // before the join) is expected to report 2.0, the new ad's playhead.
        second.playheadTime = 2.0
        impression(second)
        assertEquals("2.0", adapter.reported.takeLast(2).first().params["adPlayhead"])
        impression(first)
        val (start, join) = adapter.reported.takeLast(2)
        assertEquals(listOf("start", "join"), listOf(start.name, join.name))
        assertEquals("101", start.params["title"])
        assertEquals("20.0", start.params["adDuration"])
        assertEquals("9001", start.params["creativeId"])
    }

    @Test
    fun `resume carries the playhead saved at pause, then the live playhead is read again`() {
        startFirstAd()
        at(7.0, c.EVENT_AD_PAUSE())
        assertEquals("7.0", last().params["adPlayhead"])
        at(9.0, c.EVENT_AD_RESUME())
        // Resuming at a live 9.0 still reports the 7.0 saved at pause; only afterwards does
        // getPlayhead return the live 9.0.
        assertEquals("resume" to "7.0", last().name to last().params["adPlayhead"])
        assertEquals(9.0, adapter.getPlayhead())
    }

    @Test
    fun `the quartile events report 1, 2 and 3`() {
        startFirstAd()
        at(5.0, c.EVENT_AD_FIRST_QUARTILE())
        at(10.0, c.EVENT_AD_MIDPOINT())
        at(15.0, c.EVENT_AD_THIRD_QUARTILE())
        val quartiles = adapter.reported.filter { it.name == "quartile" }
        assertEquals(listOf("1", "2", "3"), quartiles.map { it.params["quartile"] })
        // For the 20.0 ad, the first quartile, midpoint and third quartile at 5.0, 10.0 and 15.0
        // report quartiles 1, 2 and 3 with those playheads.
        assertEquals(listOf("5.0", "10.0", "15.0"), quartiles.map { it.params["adPlayhead"] })
    }

    @Test
    fun `stop reports the playhead, moves on to the next ad's duration, and a new break starts over`() {
        startFirstAd()
        at(8.0, c.EVENT_AD_IMPRESSION_END())
        assertEquals("stop" to "8.0", last().name to last().params["adPlayhead"])
        // After the first ad stops, the duration is the second ad's 10.0; a new start of the same
        // slot goes back to the first ad's 20.0.
        assertEquals(10.0, adapter.getDuration())
        slotStarted(preroll)
        assertEquals(20.0, adapter.getDuration())
        // A caller-given adPlayhead is expected to be kept, not replaced.
        adapter.fireStop(mutableMapOf("adPlayhead" to "3.5"))
        assertEquals("3.5", last().params["adPlayhead"])
    }

    @Test
    fun `buffering start and end are reported`() {
        startFirstAd()
        context.dispatch(c.EVENT_AD_BUFFERING_START())
        context.dispatch(c.EVENT_AD_BUFFERING_END())
        assertEquals(listOf("bufferBegin", "bufferEnd"), adapter.reported.takeLast(2).map { it.name })
    }

    @Test
    fun `a click reports the primary rendition asset's URL`() {
        startFirstAd()
        context.dispatch(c.EVENT_AD_CLICK())
        // The URL comes from the ad's active rendition's primary asset, which holds the string the
        // AdInstance was built with.
        assertEquals("click" to "https://ads.test/101", last().name to last().params["url"])
    }

    @Test
    fun `an ad error is reported with its code and message once the ad has started, and dropped before`() {
        val error = hashMapOf<String, Any>(c.INFO_KEY_ERROR_CODE() to c.ERROR_IO(), c.INFO_KEY_ERROR_INFO() to "lost")
        slotStarted(preroll)
        context.dispatch(c.EVENT_ERROR(), error)
        // Before the impression the started flag is still false, so an ad error raised then
        // produces no error event.
        assertTrue(adapter.reported.none { it.name == "error" })
        impression(first)
        context.dispatch(c.EVENT_ERROR(), error)
        // The params hold only msg and code; the code is the ERROR_IO constant's value.
        assertEquals(mapOf("msg" to "lost", "code" to c.ERROR_IO()), last().params)
    }

    @Test
    fun `request errors are reported as manifest errors`() {
        context.dispatch(c.ERROR_TIMEOUT())
        context.dispatch(c.ERROR_NO_AD_AVAILABLE())
        context.dispatch(c.ERROR_PARSE())
        // No slot has started, so the three manifest events are the only ones reported, in
        // dispatch order.
        assertEquals(
            listOf(
                mapOf("error" to "NO_RESPONSE", "message" to "Timeout error"),
                mapOf("error" to "EMPTY_RESPONSE", "message" to "No ad available"),
                mapOf("error" to "WRONG_RESPONSE", "message" to "Parse error"),
            ),
            adapter.reported.map { it.params },
        )
    }

    @Test
    fun `the playhead is accepted only in the last quartile's range, else the viewability time is used`() {
        assertEquals(0.0, adapter.getPlayhead())
        // Taken before the join, so the time elapsed since this moment bounds the viewability time
        // from above.
        val joinedAfter = System.currentTimeMillis()
        startFirstAd()
        // The 20 ms sleep gives the lower bound of 0.02 seconds checked below.
        Thread.sleep(20)
        fun playhead(value: Double): Double? {
            first.playheadTime = value
            return adapter.getPlayhead()
        }
        fun assertRejected(value: Double) {
            val viewability = playhead(value)!!
            assertTrue(viewability in 0.02..(System.currentTimeMillis() - joinedAfter) / 1000.0, "$value gave $viewability")
        }
        // With no quartile passed, 10.0 is accepted and 10.5 is not; after the first quartile at
        // 5.0, 15.0 is accepted and 15.5 is not; after the third quartile at 15.0, 11.0 is
        // accepted and 10.5 is not.
        assertEquals(10.0, playhead(10.0))
        assertRejected(10.5)
        at(5.0, c.EVENT_AD_FIRST_QUARTILE())
        assertEquals(15.0, playhead(15.0))
        assertRejected(15.5)
        at(10.0, c.EVENT_AD_MIDPOINT())
        assertEquals(6.0, playhead(6.0))
        assertRejected(5.5)
        assertEquals(20.0, playhead(0.0))
        at(15.0, c.EVENT_AD_THIRD_QUARTILE())
        assertEquals(11.0, playhead(11.0))
        assertRejected(10.5)
    }

    @Test
    fun `breaks time, given breaks and given ads come from the context's slots`() {
        // Moving the midroll's playhead leaves the breaks time unchanged, so the break times come
        // from each slot's time position.
        midroll.playheadTime = 12.0
        // The values come from the positions 0.0, 600.0 and 1800.5, with the display slot
        // excluded, so there are three breaks.
        assertEquals(listOf(0, 600, 1800), adapter.getBreaksTime())
        assertEquals(3, adapter.getGivenBreaks())
        slotStarted(preroll)
        assertEquals(2, adapter.getGivenAds())
        // A context with no slots is expected to give an empty list, not null.
        assertEquals(emptyList<Int>(), createFreewheelAdapter(AdContext(emptyList())).getBreaksTime())
    }
}
