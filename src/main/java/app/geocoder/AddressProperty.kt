/*
 * Serves reads of android.location.Address fields over a Flutter BasicMessageChannel. Each
 * instance is fixed to one kind when it is built, and onMessage dispatches on that kind to a
 * single Address getter. Every branch expects the message to be a list whose first element is the
 * Address. It passes the getter's value through PigeonUtils.wrapResult, or passes the throwable
 * through PigeonUtils.wrapError when the getter throws. Kinds 0 to 18 map to specific getters,
 * every other kind falls to hasLatitude, and only kind 0 reads a second list element, the line
 * index.
 */
package app.geocoder

import android.location.Address
import api.GeocoderState
import geocoding.PigeonUtils
import io.flutter.plugin.common.BasicMessageChannel
import java.util.Locale

// Answers a request for one property of an Address; kind picks the property.
class AddressProperty(
    val state: GeocoderState,
    val kind: Int
) : BasicMessageChannel.MessageHandler<Any?> {
    /**
     * The when is an expression, so the value of the chosen branch, always a wrap call, becomes
     * the payload, and reply.reply runs once per message, before onMessage returns.
     */
    override fun onMessage(argument: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        reply.reply(
            when (kind) {
                0 -> {
                    // The casts sit before the try in every branch, so a message that is not a
                    // list, or holds other types, throws out of onMessage instead of becoming an
                    // error reply.
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    val index = args[1] as Long
                    try {
                        PigeonUtils.wrapResult(addr.getAddressLine(index.toInt()))
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                // Kind 1 tells a caller whether a longitude was set before it asks for kind 9.
                1 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.hasLongitude())
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                // Kinds 2 to 5, 8 and 11 to 18 pass nullable String getters straight through, so
                // an unset field gives a null result, not an error.
                2 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.adminArea)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                3 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.countryCode)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                4 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.countryName)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                5 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.featureName)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                6 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        // Address throws IllegalStateException from getLatitude when no latitude
                        // was assigned. The catch turns that into an error reply, and the else
                        // branch (hasLatitude) lets a caller check first.
                        PigeonUtils.wrapResult(addr.latitude)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                7 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        // Declaring locale as the non-null type Locale makes Kotlin null-check the
                        // platform value. A null locale therefore throws NullPointerException
                        // inside the try and is sent as an error, not as a null result.
                        val locale: Locale = addr.locale
                        PigeonUtils.wrapResult(locale)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                8 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.locality)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                9 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        // Like kind 6, an unset longitude throws here and becomes an error reply,
                        // which kind 1 lets a caller avoid.
                        PigeonUtils.wrapResult(addr.longitude)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                10 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.maxAddressLineIndex.toLong())
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                11 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.phone)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                12 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.postalCode)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                13 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.premises)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                14 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.subAdminArea)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                15 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.subLocality)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                16 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.subThoroughfare)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                17 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.thoroughfare)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                18 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.url)
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }

                else -> {
                    // Every kind outside 0 to 18, negatives included, lands here. A new getter
                    // therefore needs its own numbered branch, or it is answered with this
                    // boolean.
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        PigeonUtils.wrapResult(addr.hasLatitude())
                    } catch (e: Throwable) {
                        PigeonUtils.wrapError(e)
                    }
                }
            }
        )
    }
}
