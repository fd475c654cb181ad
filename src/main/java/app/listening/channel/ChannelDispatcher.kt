/*
 * Handles platform-channel traffic for several unrelated features in one class. The integer caseId
 * picks the branch, and owner is cast to whatever type that branch needs. handleResult and onError
 * serve location-permission and last-location lookups. dispatchReply turns replies from the Dart
 * side into pigeon errors or key-event outcomes, and handleMessage registers native objects under
 * identifiers sent from Dart. onMethodCall serves payment, image picking, listening import and
 * playback, and the WeChat SDK's share and login. Several branches keep one pending result on
 * their owner and answer busy until it is cleared, so a wrong caseId/owner pairing fails with
 * ClassCastException at the first cast.
 */
package app.listening.channel

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import builtin.BuiltinListening
import calls.ChannelCall
import com.google.crypto.tink.shaded.protobuf.o0_2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.brateno.app.ListeningPlaybackService
import com.brateno.app.MainActivity
import errors.Messages
import geocoding.Bounds
import geocoding.InstanceManager
import geocoding.InstanceRegistry
import geocoding.NewInstanceCall
import geocoding.PigeonError
import geocoding.StrongReferenceRemoval
import geocodingapi.DeviceApiHost
import geocodingapi.DeviceCallback
import geolocator.GeolocatorCallback
import keyevents.KeyEventHandled
import location.LocationFetcher
import messaging.CallHandler
import messaging.MessageHandler
import messaging.ReplyHandler
import org.json.JSONException
import org.json.JSONObject
import outcome.Outcome
import pigeon.PigeonWrap
import replies.ReplyLists
import results.ChannelResult
import scheduling.DelayedTask
import services.ServiceStarter
import settings.LocationResponse
import store.PackageStore
import support.ReplyListener
import tasks.AsyncResult
import tasks.CompleteListener
import tasks.FailureListener
import text.StringChecks
import util.ByteArrays
import util.ListUtils
import work.ChannelTask
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.regex.Pattern

/**
 * One instance serves exactly one role: caseId selects the branch inside each override, and owner
 * must be the object that branch casts it to (LocationFetcher, GeolocatorCallback,
 * StrongReferenceRemoval, NewInstanceCall, DeviceApiHost, ChannelHost, ListeningController,
 * WeChatBridge, or another ChannelDispatcher for key events); the unchecked-cast suppression
 * covers the List and Map casts of channel arguments.
 */
@Suppress("UNCHECKED_CAST")
class ChannelDispatcher(
    @JvmField val caseId: Int,
    @JvmField val owner: Any?,
) : CallHandler, ReplyHandler, MessageHandler, CompleteListener, FailureListener, ReplyListener {
    /**
     * Answers the fetcher's pending ChannelResult with a Boolean saying whether either fine or
     * coarse location is granted, or with the error pair Messages gives for index 3 when the
     * lookup failed or produced no response.
     */
    override fun handleResult(
        result: AsyncResult<*>,
    ) {
        // A failed AsyncResult and a successful one carrying null both end in the same error
        // reply, so the Dart side cannot tell them apart.
        val succeeded = result.isSuccess
        // The cast happens before the success check, so a wrong owner throws even for failed
        // results.
        val fetcher = owner as LocationFetcher
        if (!succeeded) {
            val errorCode: String = Messages.code(3)
            val errorMessage: String = Messages.message(3)
            (fetcher.result as ChannelResult).error(errorCode, errorMessage, null)
        } else {
            // The nullable cast lets a null value reach the else branch at the bottom instead of
            // throwing here.
            val response = result.value as LocationResponse?
            if (response != null) {
                // A missing permissionStatus counts as not granted rather than as an error.
                val permissionStatus = response.position.permissionStatus
                val isFineLocationGranted = permissionStatus != null && permissionStatus.isFineLocationGranted
                val isCoarseLocationGranted = permissionStatus != null && permissionStatus.isCoarseLocationGranted
                // Either grant is enough: fine=false and coarse=true gives success(true); a null
                // permissionStatus gives success(false).
                val isPermissionGranted: Boolean =
                    isFineLocationGranted || isCoarseLocationGranted
                (fetcher.result as ChannelResult).success(isPermissionGranted)
            } else {
                val errorCode: String = Messages.code(3)
                val errorMessage: String = Messages.message(3)
                (fetcher.result as ChannelResult).error(errorCode, errorMessage, null)
            }
        }
    }

    /**
     * Failure path for the last-known-location request: it logs and reports code 2 to the owning
     * GeolocatorCallback, which then decides how to surface it.
     */
    override fun onError(
        e: Exception,
    ) {
        Log.e("Geolocator", "Error trying to get last the last known GPS location")
        (owner as GeolocatorCallback).onFailure(2)
    }

    /**
     * Receives the reply Dart sends back for a call made from the native side; for the pigeon
     * cases a List is the normal reply shape and anything else, including null, means the channel
     * itself could not be reached.
     */
    override fun dispatchReply(message: Any?) {
        when (caseId) {
            // Reply to a removeStrongReference request; failures are only reported and logged,
            // since there is no caller waiting on a result.
            5 -> {
                // The identifier is read first so both failure paths can name it in the log.
                val identifier = (owner as StrongReferenceRemoval).identifier
                // A list longer than one element is read as an error triple of code, message and
                // optional details.
                if (message is List<*>) {
                    if (message.size > 1) {
                        val error = PigeonError(
                            message[0] as String,
                            message[1] as String,
                            message[2] as String?,
                        )
                        o0_2.i(error)
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier",
                        )
                    }
                } else {
                    val error = PigeonError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.PigeonInternalInstanceManager.removeStrongReference'.",
                        "",
                    )
                    o0_2.i(error)
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: $identifier",
                    )
                }
            }
            // Reply to creating an Address instance on the Dart side; errors are delivered to the
            // waiting callback as a failed Outcome.
            6 -> {
                val callback = (owner as NewInstanceCall).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val error = PigeonError(
                            message[0] as String,
                            message[1] as String,
                            message[2] as String?,
                        )
                        // InstanceRegistry.create receives the type label, the callback that
                        // started the call, and the failed Outcome built from the Dart error.
                        InstanceRegistry.create("Address", callback, Outcome.of(o0_2.i(error)))
                    }
                } else {
                    val error = PigeonError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.Address.pigeon_newInstance'.",
                        "",
                    )
                    InstanceRegistry.create("Address", callback, Outcome.of(o0_2.i(error)))
                }
            }
            // Same handling as the Address case, for Build instances; only the type label and
            // channel name differ.
            7 -> {
                val callback = (owner as NewInstanceCall).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val error = PigeonError(
                            message[0] as String,
                            message[1] as String,
                            message[2] as String?,
                        )
                        InstanceRegistry.create("Build", callback, Outcome.of(o0_2.i(error)))
                    }
                } else {
                    val error = PigeonError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.Build.pigeon_newInstance'.",
                        "",
                    )
                    InstanceRegistry.create("Build", callback, Outcome.of(o0_2.i(error)))
                }
            }
            // Same handling as the Address case, for Geocoder instances.
            9 -> {
                val callback = (owner as NewInstanceCall).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val error = PigeonError(
                            message[0] as String,
                            message[1] as String,
                            message[2] as String?,
                        )
                        InstanceRegistry.create("Geocoder", callback, Outcome.of(o0_2.i(error)))
                    }
                } else {
                    val error = PigeonError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.Geocoder.pigeon_newInstance'.",
                        "",
                    )
                    InstanceRegistry.create("Geocoder", callback, Outcome.of(o0_2.i(error)))
                }
            }
            // Same handling as the Address case, for GeographicBounds instances.
            10 -> {
                val callback = (owner as NewInstanceCall).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val error = PigeonError(
                            message[0] as String,
                            message[1] as String,
                            message[2] as String?,
                        )
                        InstanceRegistry.create("GeographicBounds", callback, Outcome.of(o0_2.i(error)))
                    }
                } else {
                    val error = PigeonError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.GeographicBounds.pigeon_newInstance'.",
                        "",
                    )
                    InstanceRegistry.create("GeographicBounds", callback, Outcome.of(o0_2.i(error)))
                }
            }
            // Same handling as the Address case, for Locale instances.
            12 -> {
                val callback = (owner as NewInstanceCall).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val error = PigeonError(
                            message[0] as String,
                            message[1] as String,
                            message[2] as String?,
                        )
                        InstanceRegistry.create("Locale", callback, Outcome.of(o0_2.i(error)))
                    }
                } else {
                    val error = PigeonError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.Locale.pigeon_newInstance'.",
                        "",
                    )
                    InstanceRegistry.create("Locale", callback, Outcome.of(o0_2.i(error)))
                }
            }
            else -> {
                // Defaults to not handled, so a null reply or an unreadable one both report false.
                var success = false
                if (message != null) {
                    // Only JSONException is caught: a JSONObject without a "handled" key logs and
                    // stays false, e.g. {"handled":true} gives true and {} gives false.
                    try {
                        success = (message as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                // In this case the owner is itself a ChannelDispatcher, and the key-event callback
                // sits one level further in, as that dispatcher's owner.
                val pendingResult = (owner as ChannelDispatcher).owner as KeyEventHandled
                pendingResult.onHandled(success)
            }
        }
    }

    /**
     * Handles calls from Dart that ask the native side to create an object and store it in the
     * instance manager under an identifier Dart has already chosen; the reply is an empty
     * list-wrapped null on success or a wrapped error.
     */
    override fun handleMessage(message: Any?, reply: ChannelCall) {
        when (caseId) {
            // Case 8 registers a DeviceCallback wrapping the host under the identifier given by
            // Dart.
            8 -> {
                val callback = owner as DeviceApiHost
                // These casts sit outside the try, so a malformed message (not a list, or a first
                // element that is not a Long) throws out of handleMessage instead of becoming an
                // error reply.
                val identifiersArg = message as List<Any?>
                val identifierArg = identifiersArg[0] as Long
                // Inside the try any Throwable, including one from prepare or addInstance, is
                // turned by PigeonWrap.error into an error reply, so Dart always gets an answer.
                val wrapped: List<*> =
                    try {
                        val manager = callback.api().instanceManager as InstanceManager
                        val deviceCallback = DeviceCallback(callback)
                        // prepare is called on the manager before every addInstance, in both
                        // cases.
                        manager.prepare()
                        manager.addInstance(deviceCallback, identifierArg)
                        ReplyLists.of(null)
                    } catch (exception: Throwable) {
                        PigeonWrap.error(exception)
                    }
                reply.reply(wrapped)
            }
            else -> {
                // Default case builds a Bounds from five positional arguments, e.g. [7L, 31.2,
                // 121.5, 10.0, 5.0] gives identifier 7 with latitude 31.2, longitude 121.5 and
                // accuracies 10.0 and 5.0.
                val callback = owner as DeviceApiHost
                val identifiersArg = message as List<Any?>
                // As in case 8, these argument casts run before the try, so wrong types or a list
                // shorter than five throw rather than reply.
                val identifierArg = identifiersArg[0] as Long
                val latitudeArg = identifiersArg[1] as Double
                val longitudeArg = identifiersArg[2] as Double
                val locationAccuracyMetersArg = identifiersArg[3] as Double
                val nsAccuracyMetersArg = identifiersArg[4] as Double
                val wrapped: List<*> =
                    try {
                        // This case takes the instance manager from pigeonRegistrar, while case 8
                        // takes it from api().
                        val manager = callback.pigeonRegistrar.instanceManager as InstanceManager
                        val bounds = Bounds(
                            latitudeArg,
                            longitudeArg,
                            locationAccuracyMetersArg,
                            nsAccuracyMetersArg,
                        )
                        manager.prepare()
                        manager.addInstance(bounds, identifierArg)
                        ReplyLists.of(null)
                    } catch (exception: Throwable) {
                        PigeonWrap.error(exception)
                    }
                reply.reply(wrapped)
            }
        }
    }

    /**
     * Entry point for method calls from Dart; each caseId serves one channel, and each branch must
     * end by answering result now, handing it to a task, or storing it as pending for a later
     * callback.
     */
    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        when (caseId) {
            // Payment channel: only the "pay" method exists, and at most one payment can be in
            // flight.
            0 -> {
                if (call.method as String? != "pay") {
                    result.notImplemented()
                    return
                }
                val callback = owner as ChannelHost
                // pendingResult acts as the lock: while it is set, every further pay call is
                // answered with payment_busy and the stored result is left alone.
                if (callback.pendingResult != null) {
                    result.error(
                        "payment_busy",
                        "请先完成当前支付",
                        null,
                    )
                    return
                }
                // An order string is rejected if it is missing, blank, or longer than 32768
                // characters; a 40000-character string, for example, gets invalid_order without
                // touching pendingResult.
                val orderString = call.argument("orderString") as String?
                if (
                    orderString == null ||
                    StringChecks.isBlank(orderString) ||
                    orderString.length > 32768
                ) {
                    result.error("invalid_order", "支付订单参数无效", null)
                    return
                }
                // The result is stored before the task is queued, so a second call arriving while
                // the task runs already sees the busy state; the payment answer is sent later, not
                // from this method.
                callback.pendingResult = result
                (callback.executor as ExecutorService).execute(
                    ChannelTask(4, callback, orderString),
                )
            }
            // Image-picker channel: only "pickImage" exists, sharing the one-pending-result rule
            // used for payments.
            1 -> {
                if (call.method as String? != "pickImage") {
                    result.notImplemented()
                    return
                }
                val callback = owner as ChannelHost
                if (callback.pendingResult != null) {
                    result.error(
                        "picker_busy",
                        "请先完成当前图片选择",
                        null,
                    )
                    return
                }
                // Stored before launching, because the picked image comes back through the
                // activity's result callback with request code 6127, not through this call.
                callback.pendingResult = result
                // API level 33 and above try the system photo picker intent first.
                val sdkInt = Build.VERSION.SDK_INT
                val activity: Activity = callback.activity as MainActivity
                try {
                    // Android 13+ offers the system photo picker; otherwise use ACTION_PICK.
                    if (sdkInt >= 33) {
                        // If no activity handles the photo picker action, the legacy ACTION_PICK
                        // gallery intent is tried with the same request code.
                        try {
                            activity.startActivityForResult(
                                Intent("android.provider.action.PICK_IMAGES")
                                    .setType("image/*"),
                                6127,
                            )
                            // Each successful launch returns early, so only failures reach the
                            // error reply below.
                            return
                        } catch (e: ActivityNotFoundException) {
                            // An exception other than ActivityNotFoundException thrown here falls
                            // to the outer catch.
                            activity.startActivityForResult(
                                Intent(
                                    Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                )
                                    .setType("image/*")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                6127,
                            )
                            return
                        }
                    }
                    // Below API 33 this is the only intent tried.
                    activity.startActivityForResult(
                        Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        )
                            .setType("image/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        6127,
                    )
                    return
                } catch (e: Exception) {
                    // Falls through to the gallery_unavailable reply below.
                }
                // Cleared before replying so the next pickImage call is not rejected as busy.
                callback.pendingResult = null
                result.error(
                    "gallery_unavailable",
                    "无法打开相册，请检查手机是否安装相册应用",
                    null,
                )
            }
            // Listening channel: dispatches on the method name against a ListeningController that
            // holds import, external-file and playback state.
            2 -> {
                val callback = owner as ListeningController
                when (call.method as String?) {
                    "pickAndImport" -> {
                        // Only one document-picker import may be pending; a second call gets
                        // import_busy.
                        if (callback.pendingImport != null) {
                            result.error(
                                "import_busy",
                                "请先完成当前文件选择",
                                null,
                            )
                            return
                        }
                        // Missing language defaults to an empty string and missing approvals to an
                        // empty map, so the import request never holds nulls.
                        val language = call.argument("language") as String? ?: ""
                        val approvedBra =
                            call.argument("approved") as Map<String, Any?>? ?: emptyMap()
                        // The request keeps the language, approvals and result until the picker
                        // returns with request code 4132.
                        callback.pendingImport =
                            ImportRequest(
                                language,
                                approvedBra,
                                result,
                            )
                        // The picker allows any MIME type but only openable documents, with read
                        // permission on the returned URI.
                        try {
                            callback.activity.startActivityForResult(
                                Intent(
                                    Intent.ACTION_OPEN_DOCUMENT,
                                )
                                    .apply {
                                        type = "*/*"
                                        addCategory(
                                            Intent.CATEGORY_OPENABLE,
                                        )
                                        addFlags(
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION,
                                        )
                                    },
                                4132,
                            )
                        } catch (error: Exception) {
                            // If no activity can open the picker, the pending import is cleared
                            // first so later calls are not refused as busy.
                            callback.pendingImport = null
                            result.error(
                                "picker_unavailable",
                                "无法打开系统文件选择器",
                                null,
                            )
                        }
                    }
                    "externalPending" -> result.success(callback.externalToken)
                    "externalInfo" -> {
                        // externalInfo checks the token but does not consume it, so it can be
                        // called repeatedly before importExternal.
                        val token = call.argument("token") as String?
                        val uri = callback.externalUri
                        // A wrong token, or a matching one with no stored URI, yields
                        // external_expired; both null (no token passed, none stored) also fails
                        // here because the URI is null.
                        if (token != callback.externalToken || uri == null) {
                            result.error(
                                "external_expired",
                                "文件接收已失效，请从微信重新打开",
                                null,
                            )
                            return
                        }
                        // Reading the file's details runs on the controller's executor, and
                        // ControllerTask answers result.
                        callback.executor.execute(
                            ControllerTask(
                                callback,
                                uri,
                                result,
                            ),
                        )
                    }
                    "importExternal" -> {
                        // Same token-and-URI check as externalInfo, but the token here is compared
                        // without a String cast.
                        val uri = callback.externalUri
                        if (call.argument("token") != callback.externalToken || uri == null) {
                            result.error(
                                "external_expired",
                                "文件接收已失效，请重新打开",
                                null,
                            )
                            return
                        }
                        // Clearing both fields consumes the external file: a second importExternal
                        // with the same token gets external_expired.
                        callback.externalUri = null
                        callback.externalToken = null
                        val language = call.argument("language") as String? ?: ""
                        val approved =
                            call.argument("approved") as Map<String, Any?>? ?: emptyMap()
                        // The import reads through a UriOpener for the stored URI, and ImportTask
                        // gets no File for this source.
                        val opener = UriOpener(callback, uri, 1)
                        callback.executor.execute(
                            ImportTask(
                                language,
                                approved,
                                callback,
                                null,
                                opener,
                                result,
                            ),
                        )
                    }
                    "import" -> {
                        // Imports a file by path; unlike the external flow there is no token
                        // check, and ImportTask gets both the File and a FileOpener for it.
                        val path = call.argument("path") as String? ?: ""
                        val language = call.argument("language") as String? ?: ""
                        val approved =
                            call.argument("approved") as Map<String, Any?>? ?: emptyMap()
                        val file = File(path)
                        val opener = FileOpener(1, file)
                        callback.executor.execute(
                            ImportTask(
                                language,
                                approved,
                                callback,
                                file,
                                opener,
                                result,
                            ),
                        )
                    }
                    "externalDismiss" -> {
                        // Dismissal only clears state when the token matches, yet it always
                        // succeeds, so a stale dismiss cannot drop a newer external file.
                        if (call.argument("token") == callback.externalToken) {
                            callback.externalToken = null
                            callback.externalUri = null
                        }
                        result.success(null)
                    }
                    "status" -> {
                        // Reports playback state as a map; with no player all four values are
                        // false or 0.
                        try {
                            val p = callback.player
                            result.success(
                                mapOf(
                                    "playing" to (p != null && p.isPlaying),
                                    "active" to (p != null),
                                    "positionMs" to (p?.currentPosition ?: 0),
                                    "durationMs" to (p?.duration ?: 0),
                                ),
                            )
                        } catch (error: Exception) {
                            // MediaPlayer queries can throw in some player states; any such
                            // exception is reported as an inactive player instead of an error.
                            result.success(
                                mapOf(
                                    "active" to false,
                                    "playing" to false,
                                    "positionMs" to 0,
                                    "durationMs" to 0,
                                ),
                            )
                        }
                    }
                    "pause" -> {
                        // Pauses both the session and the foreground playback service if either
                        // exists; the reply is always success.
                        callback.session?.pause()
                        ListeningPlaybackService.instance?.pausePlayback()
                        result.success(null)
                    }
                    "resume" -> {
                        // Resumes by starting the playback service with the current session; with
                        // no session nothing happens, and any failure tears playback down while
                        // still replying success.
                        try {
                            val token = callback.session
                            if (token != null) {
                                ListeningPlaybackService.pendingSession
                                ServiceStarter.start(callback.activity, token)
                            }
                        } catch (error: Exception) {
                            callback.stopPlayback(true)
                        }
                        result.success(null)
                    }
                    "seek" -> {
                        // A missing positionMs seeks to 0; a failing seek stops playback, but the
                        // caller still gets success.
                        try {
                            callback.player?.seekTo(
                                call.argument("positionMs") as Int? ?: 0,
                            )
                        } catch (error: Exception) {
                            callback.stopPlayback(true)
                        }
                        result.success(null)
                    }
                    "stop" -> {
                        // stopPlayback(true) is also the common teardown used by the failure paths
                        // in this branch.
                        callback.stopPlayback(true)
                        result.success(null)
                    }
                    "play" -> {
                        // Any current playback is stopped first, and the generation is read after
                        // stopping, so the queued task carries the value current for this play
                        // request.
                        callback.stopPlayback(true)
                        val obligationRenewal = callback.playbackGeneration
                        val packageId = call.argument("packageId") as String? ?: ""
                        val manifestSha256 = call.argument("manifestSha256") as String? ?: ""
                        val number = call.argument("number") as Int? ?: 0
                        val key = call.argument("key") as String? ?: ""
                        // validForMs arrives as any Number (Int or Long over the channel) and is
                        // widened to Long, e.g. Int 60000 becomes 60000L; missing means 0.
                        val validForMs = (call.argument("validForMs") as Number?)?.toLong() ?: 0L
                        // Resolving and starting the package runs on the executor, and
                        // ReplyCallback answers result.
                        callback.executor.execute(
                            ReplyCallback(
                                validForMs,
                                callback,
                                packageId,
                                manifestSha256,
                                key,
                                number,
                                obligationRenewal,
                                result,
                            ),
                        )
                    }
                    "playBuiltin" -> {
                        // Built-in playback also stops whatever was playing before building a new
                        // player.
                        callback.stopPlayback(true)
                        try {
                            val language = call.argument("language") as String? ?: ""
                            val number = call.argument("number") as Int? ?: 0
                            // The asset path is derived from the number and language, e.g. number
                            // 3 with language "en" asks BuiltinListening for that pair.
                            val assetPath = BuiltinListening.assetPath(
                                number,
                                language,
                            )
                            val mediaPlayer = MediaPlayer()
                            // Player and package state are set before preparing, so the prepared,
                            // error and completion listeners find them on the controller.
                            callback.player = mediaPlayer
                            callback.pendingResult = result
                            callback.currentPackageId = "builtin-listening-$language-v1"
                            callback.currentNumber = number
                            mediaPlayer.setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(
                                        AudioAttributes.CONTENT_TYPE_MUSIC,
                                    )
                                    .build(),
                            )
                            // The asset descriptor is closed by use once setDataSource has been
                            // given its offset and length.
                            callback.activity.assets.openFd(assetPath).use { descriptor ->
                                mediaPlayer.setDataSource(
                                    descriptor.fileDescriptor,
                                    descriptor.startOffset,
                                    descriptor.length,
                                )
                            }
                            mediaPlayer.setOnPreparedListener(
                                BuiltinPreparedListener(callback, language, number),
                            )
                            mediaPlayer.setOnErrorListener(PlayerErrorListener(callback, 0))
                            mediaPlayer.setOnCompletionListener(PlayerCompletionListener(callback, 0))
                            // Preparation is asynchronous, so this call returns with result still
                            // stored in pendingResult rather than answered.
                            mediaPlayer.prepareAsync()
                        } catch (error: Exception) {
                            // On any setup failure the stored result is cleared before teardown
                            // and replaced by a builtin_play_failed error.
                            callback.pendingResult = null
                            callback.stopPlayback(true)
                            result.error(
                                "builtin_play_failed",
                                "内置音频无法播放，请重新安装最新版本",
                                null,
                            )
                        }
                    }
                    "packages" -> {
                        // Listing packages runs on the executor and ChannelTask answers result.
                        callback.executor.execute(
                            ChannelTask(
                                8,
                                callback,
                                result,
                            ),
                        )
                    }
                    "deletePackages" -> {
                        try {
                            // A missing ids list becomes an empty copy, so the removal task and
                            // the contains check below see the same values.
                            val ids = ListUtils.copyOf(
                                call.argument("ids") as List<*>?
                                    ?: emptyList<Any?>(),
                            )
                            val deleteTask =
                                PackageStore.remove(
                                    callback.packageStore,
                                    ids,
                                )
                            // If the package now playing is among those removed, playback stops
                            // right away, before the removal task is queued.
                            if (ids.contains(callback.currentPackageId)) {
                                callback.stopPlayback(true)
                            }
                            // ControllerTask carries out the removal and answers result.
                            callback.executor.execute(
                                ControllerTask(
                                    deleteTask,
                                    callback,
                                    result,
                                    5,
                                ),
                            )
                        } catch (error: Exception) {
                            // Errors while preparing the removal are answered as
                            // package_delete_invalid without stopping playback.
                            result.error(
                                "package_delete_invalid",
                                "无法删除此音频，内置试听会保留",
                                null,
                            )
                        }
                    }
                    "renew" -> {
                        // A renewal only applies to what is playing now: both packageId and number
                        // must match the controller, otherwise the explicit throw below sends it
                        // to the failure path.
                        try {
                            if (callback.currentPackageId == call.argument("packageId")) {
                                val currentNumber = callback.currentNumber
                                val number = call.argument("number") as Int?
                                if (number != null && currentNumber == number) {
                                    // The key string is decoded with the length argument 32, and a
                                    // missing key is passed as an empty string.
                                    val key =
                                        ListeningController.decodeKey(
                                            32,
                                            call.argument("key") as String? ?: "",
                                        )
                                    val validForMs =
                                        (call.argument("validForMs") as Number?)
                                            ?.toLong()
                                            ?: 0L
                                    // Validity must be 1 to 90000 ms: 60000 passes, while 0 (also
                                    // the value when missing) or 120000 throws and ends playback
                                    // with renew_failed.
                                    require(validForMs in 1L..90_000L)
                                    // A missing key store also throws here and is handled the same
                                    // way as a failed requirement.
                                    val bra = requireNotNull(callback.keyStore)
                                    bra.update(key, validForMs)
                                    // The key bytes are no longer needed once handed over.
                                    ByteArrays.wipe(key)
                                    // Expiry uses elapsedRealtime, which is monotonic and not
                                    // moved by clock changes; renewing at 1,000,000 ms with 60000
                                    // sets it to 1,060,000.
                                    callback.keyExpiresAt =
                                        SystemClock.elapsedRealtime() +
                                        validForMs
                                    val handler = callback.handler
                                    // Removing every callback and message on this handler ensures
                                    // only the new expiry timer is left, replacing the one from
                                    // the earlier grant.
                                    handler.removeCallbacksAndMessages(null)
                                    handler.postDelayed(
                                        DelayedTask(2, callback),
                                        validForMs,
                                    )
                                    result.success(null)
                                    return
                                }
                            }
                            // Reached when packageId or number does not match; the catch then
                            // stops playback and reports renew_failed.
                            throw IllegalArgumentException("Failed requirement.")
                        } catch (error: Exception) {
                            callback.stopPlayback(true)
                            result.error(
                                "renew_failed",
                                "播放授权已失效",
                                null,
                            )
                        }
                    }
                    "acceptanceConfig" -> {
                        // The acceptance settings are only served by a debuggable build whose
                        // package name ends with ".listeningtest"; any other build answers
                        // notImplemented.
                        val isTest =
                            callback.activity.applicationInfo.flags and
                                android.content.pm.ApplicationInfo
                                    .FLAG_DEBUGGABLE != 0 &&
                                callback.activity.packageName.endsWith(
                                    ".listeningtest",
                                )
                        if (!isTest) {
                            result.notImplemented()
                            return
                        }
                        try {
                            // Reads listening-acceptance.json from the app's files directory; a
                            // missing file, bad JSON or a missing baseUrl or controlToken all give
                            // acceptance_not_ready.
                            val json = JSONObject(
                                File(
                                    callback.activity.filesDir,
                                    "listening-acceptance.json",
                                ).readText(),
                            )
                            result.success(
                                mapOf(
                                    "baseUrl" to json.getString("baseUrl"),
                                    "controlToken" to
                                        json.getString("controlToken"),
                                ),
                            )
                        } catch (error: Exception) {
                            result.error(
                                "acceptance_not_ready",
                                "本地验收服务尚未准备好，请稍后重试",
                                null,
                            )
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                // WeChat channel: supports "shareWebpage" and "authorize", and both refuse to
                // start while an authorization is pending.
                val method = call.method as String?
                val bridge = owner as WeChatBridge
                if (method == "shareWebpage") {
                    // The appId must be "wx" followed by exactly 16 hex digits, e.g.
                    // "wx0123456789abcdef", and the url must equal the single value compared here;
                    // anything else gets INVALID.
                    val appId = call.argument("appId") as String? ?: ""
                    val url = call.argument("url") as String?
                    val pattern = Pattern.compile("wx[a-fA-F0-9]{16}")
                    if (!pattern.matcher(appId).matches() || url != "https://reminder.example/") {
                        result.error("INVALID", "微信分享配置无效", null)
                        return
                    }
                    // A share would interfere with a login in progress, so it gets BUSY while
                    // pendingAuth is set.
                    if (WeChatBridge.pendingAuth != null) {
                        result.error("BUSY", "微信授权正在进行", null)
                        return
                    }
                    try {
                        // Every SDK call is inside the try, so any exception from it becomes
                        // WECHAT_SHARE.
                        val api = WXAPIFactory.createWXAPI(bridge.context, appId, true)
                        if (!api.isWXAppInstalled) {
                            result.error("NOT_INSTALLED", "这台手机未安装微信", null)
                        } else if (!api.registerApp(appId)) {
                            result.success(false)
                        } else {
                            val webpage = WXWebpageObject()
                            webpage.webpageUrl = url
                            val message = WXMediaMessage(webpage)
                            message.title = "五时提醒"
                            message.description = "这款五番提醒闹铃很好用，你也快试试~"
                            // The thumbnail bytes come from the bridge.
                            message.thumbData = bridge.thumbnail()
                            val req = SendMessageToWX.Req()
                            req.scene = 0
                            // The transaction string is made unique per share by appending
                            // System.nanoTime().
                            req.transaction = "friend-share-" + System.nanoTime()
                            req.message = message
                            // The appId is stored statically before sending, and the Boolean from
                            // sendReq becomes the reply.
                            WeChatBridge.appId = appId
                            result.success(api.sendReq(req))
                        }
                    } catch (error: Exception) {
                        result.error("WECHAT_SHARE", "无法打开微信", null)
                    }
                } else if (method != "authorize") {
                    result.notImplemented()
                } else {
                    val appId = call.argument("appId") as String? ?: ""
                    val state = call.argument("state") as String? ?: ""
                    // Only one authorization may run at a time; pendingAuth acts as the lock.
                    if (WeChatBridge.pendingAuth != null) {
                        result.error("BUSY", "微信授权正在进行", null)
                        return
                    }
                    val pattern = Pattern.compile("wx[a-fA-F0-9]{16}")
                    // The state must be exactly 48 lowercase hex characters; an invalid appId or
                    // state falls through to the INVALID reply at the end.
                    if (pattern.matcher(appId).matches()) {
                        val statePattern = Pattern.compile("[a-f0-9]{48}")
                        if (statePattern.matcher(state).matches()) {
                            val api = WXAPIFactory.createWXAPI(bridge.context, appId, true)
                            if (!api.isWXAppInstalled) {
                                result.error(
                                    "NOT_INSTALLED",
                                    "请先安装微信，或使用手机号登录",
                                    null,
                                )
                                return
                            }
                            // appId, state and the pending result are stored before the request is
                            // sent, so the answer can be matched to this call and completed later.
                            WeChatBridge.appId = appId
                            WeChatBridge.authState = state
                            WeChatBridge.pendingAuth = result
                            api.registerApp(appId)
                            val req = SendAuth.Req()
                            req.scope = "snsapi_userinfo"
                            req.state = state
                            // If the request cannot be sent, AuthCallbacks.complete is called with
                            // null and a message, ending the pending authorization at once.
                            if (!api.sendReq(req)) {
                                AuthCallbacks.complete(
                                    null,
                                    "无法打开微信，请使用手机号登录",
                                )
                                return
                            }
                            // Give up on the authorization if no answer arrives within two minutes.
                            WeChatBridge.timeoutHandler.postDelayed(WeChatBridge.authTimeout, 120000L)
                            return
                        }
                    }
                    // Reached only when appId or state fails its pattern, since every valid path
                    // returns earlier.
                    result.error("INVALID", "微信登录配置无效", null)
                }
            }
        }
    }
}
