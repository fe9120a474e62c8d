// Stand-in for the FreeWheel ad SDK's concrete ad context, slots and ad instances (an ad service,
// not served by any registry). The host builds them with its own values, moves the playheads, and
// dispatches each event that the SDK would raise to the listeners registered for its type.
package tv.freewheel.ad

import java.lang.reflect.Proxy
import tv.freewheel.ad.interfaces.IAdContext
import tv.freewheel.ad.interfaces.IAdInstance
import tv.freewheel.ad.interfaces.IConstants
import tv.freewheel.ad.interfaces.ICreativeRendition
import tv.freewheel.ad.interfaces.ICreativeRenditionAsset
import tv.freewheel.ad.interfaces.IEvent
import tv.freewheel.ad.interfaces.IEventListener
import tv.freewheel.ad.interfaces.ISlot

/** Constants whose every getter returns its own name. */
private val constantNames = Proxy.newProxyInstance(IConstants::class.java.classLoader, arrayOf(IConstants::class.java)) { _, method, _ ->
    method.name
} as IConstants

class AdContext(private val slots: List<Slot>, override val constants: IConstants = constantNames) : IAdContext {
    /** The listeners registered for each event type. */
    val listeners = HashMap<String, MutableList<IEventListener>>()

    override val temporalSlots: List<ISlot>
        get() = slots.filter { it.slotTimePositionClass != IConstants.TimePositionClass.DISPLAY }

    override fun addEventListener(type: String, listener: IEventListener) {
        listeners.getOrPut(type) { mutableListOf() }.add(listener)
    }

    override fun removeEventListener(type: String?, listener: IEventListener) {
        listeners[type]?.remove(listener)
    }

    override fun getSlotByCustomId(customId: String): ISlot? = slots.find { it.customId == customId }

    /** Raises an event of the given type, with its data, to the listeners registered for that type. */
    fun dispatch(type: String, data: HashMap<String, Any> = HashMap()) {
        val event = object : IEvent {
            override fun getType() = type
            override fun getData() = data
        }
        listeners[type]?.toList()?.forEach { it.run(event) }
    }
}

class Slot(
    val customId: String,
    override val slotTimePositionClass: IConstants.TimePositionClass,
    override val adInstances: List<IAdInstance>,
    override val timePosition: Double = 0.0,
) : ISlot {
    override var playheadTime = 0.0
    override val totalDuration: Double
        get() = adInstances.sumOf { it.duration }
}

class AdInstance(override val adId: Int, override val duration: Double, creativeId: Int, url: String) : IAdInstance {
    val creative = Creative(creativeId)
    override var playheadTime = 0.0
    override val activeCreativeRendition = CreativeRendition(CreativeRenditionAsset(url))
}

class Creative(val creativeId: Int)

class CreativeRendition(override val primaryCreativeRenditionAsset: ICreativeRenditionAsset?) : ICreativeRendition

class CreativeRenditionAsset(override val url: String?) : ICreativeRenditionAsset
