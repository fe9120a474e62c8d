// Stand-in for the FreeWheel ad SDK's interfaces (an ad service, not served by any registry), with
// only the members that the adapter calls: the ad context, its events and listeners, its slots and
// their ad instances, and the rendition behind an ad's URL. AdContext.kt implements them.
package tv.freewheel.ad.interfaces

interface IAdContext {
    val constants: IConstants
    val temporalSlots: List<ISlot>
    fun addEventListener(type: String, listener: IEventListener)
    fun removeEventListener(type: String?, listener: IEventListener)
    fun getSlotByCustomId(customId: String): ISlot?
}

interface IEvent {
    fun getType(): String
    fun getData(): HashMap<String, Any>
}

interface IEventListener {
    fun run(iEvent: IEvent?)
}

interface ISlot {
    val slotTimePositionClass: IConstants.TimePositionClass
    val adInstances: List<IAdInstance>
    val timePosition: Double
    val playheadTime: Double
    val totalDuration: Double
}

interface IAdInstance {
    val adId: Int
    val duration: Double
    val playheadTime: Double
    val activeCreativeRendition: ICreativeRendition?
}

interface ICreativeRendition {
    val primaryCreativeRenditionAsset: ICreativeRenditionAsset?
}

interface ICreativeRenditionAsset {
    val url: String?
}
