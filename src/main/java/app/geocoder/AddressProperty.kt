package app.geocoder

import android.location.Address
import api.GeocoderState
import errors.Failures
import io.flutter.plugin.common.BasicMessageChannel
import results.ListUtils2
import java.util.Locale

// Answers a request for one property of an Address; kind picks the property.
class AddressProperty(
    val state: GeocoderState,
    val kind: Int
) : BasicMessageChannel.MessageHandler<Any?> {
    /**
     * Every branch reads the Address from position 0 of the argument list. Those casts run before
     * the try, so a malformed argument throws out of invoke instead of completing with a wrapped
     * error. Only failures from the Address call itself are wrapped.
     */
    override fun onMessage(argument: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        reply.reply(
            when (kind) {
                0 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    // The index arrives as a Long and toInt keeps only the low 32 bits, so
                    // 4294967297 becomes 1.
                    val index = args[1] as Long
                    // A negative index makes getAddressLine throw, which comes back as a wrapped
                    // error. An index past the last line yields null.
                    try {
                        ListUtils2.wrapResult(addr.getAddressLine(index.toInt()))
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                1 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        // Lets a caller check first, since kind 9 throws when no longitude was
                        // set.
                        ListUtils2.wrapResult(addr.hasLongitude())
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                2 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.adminArea)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                3 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.countryCode)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                4 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.countryName)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                5 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.featureName)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                6 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        // getLatitude throws IllegalStateException when no latitude was assigned,
                        // and the catch turns that into a wrapped error. Kind 1 and the default
                        // branch report whether a coordinate is present.
                        ListUtils2.wrapResult(addr.latitude)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                7 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        // The explicit non-null type makes Kotlin check the platform value here. A
                        // null locale therefore becomes a wrapped NullPointerException rather than
                        // a null result.
                        val locale: Locale = addr.locale
                        ListUtils2.wrapResult(locale)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                8 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.locality)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                9 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.longitude)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                10 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        // Widened to Long to match the Long index that kind 0 accepts. It is -1
                        // when the Address has no lines, so valid indexes run from 0 through this
                        // value.
                        ListUtils2.wrapResult(addr.maxAddressLineIndex.toLong())
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                11 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.phone)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                12 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.postalCode)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                13 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.premises)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                14 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.subAdminArea)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                15 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.subLocality)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                16 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.subThoroughfare)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                17 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.thoroughfare)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                18 -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.url)
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }

                else -> {
                    // Any kind other than 0 through 18 lands here, including negative kinds, and
                    // reports hasLatitude.
                    @Suppress("UNCHECKED_CAST")
                    val args = argument as List<Any?>
                    val addr = args[0] as Address
                    try {
                        ListUtils2.wrapResult(addr.hasLatitude())
                    } catch (e: Throwable) {
                        Failures.wrapError(e)
                    }
                }
            }
        )
    }
}
