/*
 * Runs android.location.Geocoder operations for a Flutter BasicMessageChannel, with the operation
 * fixed by kind at construction. Kind 0 builds a Geocoder and registers it with the registrar's
 * instance manager, and kinds 1 to 4 receive such a Geocoder back in the message and geocode with
 * it. Kinds 1 and 3 reply null at once and deliver addresses through the GeocodeListener sent in
 * the message, while kinds 2 and 4 block and put the address list in the reply. Every other kind
 * only asks whether a geocoder is present.
 */
package app.geocoder

import android.content.Context
import android.location.Geocoder
import api.GeocoderState
import geocoding.PigeonUtils
import geocoding.LocationBounds
import io.flutter.plugin.common.BasicMessageChannel
import java.util.Locale

// Answers a Geocoder request; kind picks the operation.
class GeocoderTask(
    val state: GeocoderState,
    val kind: Int
) : BasicMessageChannel.MessageHandler<Any?> {
    /**
     * The expression body means reply.reply receives the value of the when, so each branch must
     * end in a wrap call.
     */
    override fun onMessage(input: Any?, reply: BasicMessageChannel.Reply<Any?>) = reply.reply(
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val args = input as List<Any?>
                val maxResults = args[0] as Long
                // A null locale selects the one-argument constructor, which uses the default
                // locale.
                val locale = args[1] as Locale?
                try {
                    val registrar = state.registrar
                    val worker = registrar.instanceManager
                    // The context cast is inside the try, so a wrong registrar context becomes an
                    // error reply rather than an exception out of onMessage.
                    val context = registrar.context as Context
                    val geocoder = if (locale != null) Geocoder(context, locale)
                    else Geocoder(context)

                    // The Geocoder is built before prepare, so a constructor failure leaves the
                    // worker untouched. On success the reply is null, and no addresses are
                    // returned in it.
                    worker.prepare()
                    worker.addInstance(geocoder, maxResults)
                    PigeonUtils.wrapResult(null)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
            }

            1 -> {
                @Suppress("UNCHECKED_CAST")
                val args = input as List<Any?>
                val geocoder = args[0] as Geocoder
                val latitude = args[1] as Double
                val longitude = args[2] as Double
                val maxResults = args[3] as Long
                // Kind 1 uses the listener overload. The null reply only confirms that the request
                // was issued, and addresses or failures reach the listener later.
                val listener = args[4] as Geocoder.GeocodeListener
                try {
                    geocoder.getFromLocation(
                        latitude,
                        longitude,
                        maxResults.toInt(),
                        listener
                    )
                    PigeonUtils.wrapResult(null)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
            }

            2 -> {
                @Suppress("UNCHECKED_CAST")
                val args = input as List<Any?>
                val geocoder = args[0] as Geocoder
                val latitude = args[1] as Double
                val longitude = args[2] as Double
                val maxResults = args[3] as Long
                try {
                    // Kind 2 uses the blocking overload, so this thread waits for the lookup and
                    // the returned list is the payload. maxResults.toInt() turns 5L into 5.
                    PigeonUtils.wrapResult(geocoder.getFromLocation(latitude, longitude, maxResults.toInt()))
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
            }

            3 -> {
                @Suppress("UNCHECKED_CAST")
                val args = input as List<Any?>
                val geocoder = args[0] as Geocoder
                val locationName = args[1] as String
                val maxResults = args[2] as Long
                val listener = args[3] as Geocoder.GeocodeListener
                // A present box restricts the search to the rectangle between its lower-left and
                // upper-right corners, for example (40.0, -75.0) to (41.0, -73.0). When it is
                // null, the unbounded overload is used.
                val boundingBox = args[4] as LocationBounds?
                try {
                    if (boundingBox != null) geocoder.getFromLocationName(
                        locationName,
                        maxResults.toInt(),
                        boundingBox.lowerLeftLatitude,
                        boundingBox.lowerLeftLongitude,
                        boundingBox.upperRightLatitude,
                        boundingBox.upperRightLongitude,
                        listener
                    ) else geocoder.getFromLocationName(
                        locationName,
                        maxResults.toInt(),
                        listener
                    )
                    // As in kind 1, this null reply arrives before any results, which come through
                    // the listener.
                    PigeonUtils.wrapResult(null)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
            }

            4 -> {
                @Suppress("UNCHECKED_CAST")
                val args = input as List<Any?>
                val geocoder = args[0] as Geocoder
                val locationName = args[1] as String
                val maxResults = args[2] as Long
                val boundingBox = args[3] as LocationBounds?
                try {
                    // Kind 4 is the blocking form of kind 3 without a listener, and the list from
                    // the chosen overload becomes the result.
                    PigeonUtils.wrapResult(
                        if (boundingBox != null) geocoder.getFromLocationName(
                            locationName,
                            maxResults.toInt(),
                            boundingBox.lowerLeftLatitude,
                            boundingBox.lowerLeftLongitude,
                            boundingBox.upperRightLatitude,
                            boundingBox.upperRightLongitude,
                        ) else geocoder.getFromLocationName(locationName, maxResults.toInt())
                    )
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
            }

            else -> try {
                // Kinds outside 0 to 4 ignore the message entirely, so input may be null here.
                PigeonUtils.wrapResult(Geocoder.isPresent())
            } catch (e: Throwable) {
                PigeonUtils.wrapError(e)
            }
        }
    )
}
