/*
 * Routes Flutter channel traffic for several unrelated features through one handler, where the
 * integer type picks the branch and how target is cast. Method calls cover four areas: payment,
 * image picking, handing over a pending link, and a listening controller that imports packages,
 * tracks external-file sessions and runs time-limited playback, with the default branch sharing to
 * and signing in through the WX open SDK. Calls that finish later park their MethodChannel.Result
 * in a slot on the target, and that slot doubles as a busy flag until it is cleared. reply turns
 * replies to outgoing basic messages into PlatformError deliveries or a key-event handled flag.
 * onMessage registers geocoder objects with an instance manager, and onComplete and onFailure
 * answer location-settings and location tasks.
 */
package app.channel

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log

import io.flutter.plugin.common.MethodCall
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.brateno.app.ListeningPlaybackService
import com.brateno.app.MainActivity
import geolocator.ErrorCodes
import geocoding.PigeonUtils
import geocoder.GeocoderCallback
import api.GeocoderState
import geocoding.LocationBounds
import geocoding.InstanceManager
import geocoding.NewInstanceReply
import geocoding.ReleaseReply
import geocoding.NewInstanceResults
import geocoding.PlatformError
import geolocator.GeolocatorCallback
import io.flutter.embedding.android.KeyboardManager
import links.PendingRequest
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import playback.PlaybackLauncher
import runnables.DelayedRunnable
import storage.PackageFiles
import geolocator.LocationServiceListener
import work.MessageTask

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

/**
 * Which role this object plays depends on type, and target is cast to a different class for each
 * type. In onMethodCall, 0 and 1 expect ExecutorChannel, 2 PendingRequest, 3 ListeningController, and any
 * other value WechatLoginChannel. Pairing a type with the wrong target throws ClassCastException
 * on the first call.
 */
class CallHandler(val type: Int, val target: Any): MethodChannel.MethodCallHandler, BasicMessageChannel.Reply<Any?>, BasicMessageChannel.MessageHandler<Any?>,
    OnCompleteListener<LocationSettingsResponse>, OnFailureListener {

    /**
     * Dispatches on type first and on method name second, so the same name means different things
     * per type. Each path either answers result right away or hands it to a task, an activity
     * launch or a stored slot that answers it later.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result){
        when (type) {
            0 -> {
                val payment = target as ExecutorChannel
                // The method name is checked before the busy slot, so an unknown method gets
                // notImplemented even while a payment is in flight.
                if (call.method != "pay") {
                    result.notImplemented()
                    return
                }
                // A non-null pendingResult means an earlier pay call is still unanswered. A second
                // call is refused instead of overwriting the stored Result, which would leave the
                // first caller waiting with no answer.
                if (payment.pendingResult != null) {
                    result.error("payment_busy", "\u8bf7\u5148\u5b8c\u6210\u5f53\u524d\u652f\u4ed8", null)
                    return
                }
                // The order must be non-blank and at most 32,768 characters. For example, a
                // missing argument or "   " fails isNullOrBlank, and a 40,000-character string
                // fails the length check.
                val order = call.argument("orderString") as String?
                if (order.isNullOrBlank() || order.length > 32_768) {
                    result.error("invalid_order", "\u652f\u4ed8\u8ba2\u5355\u53c2\u6570\u65e0\u6548", null)
                    return
                }
                // The Result is parked before the task is queued, so from here on further pay
                // calls get payment_busy until something clears pendingResult.
                payment.pendingResult = result
                (payment.executor as ExecutorService).execute(MessageTask(4, payment, order))
            }
            1 -> {
                val picker = target as ExecutorChannel
                if (call.method != "pickImage") {
                    result.notImplemented()
                    return
                }
                // Uses the same one-at-a-time rule as pay, with its own pendingResult slot on the
                // picker target.
                if (picker.pendingResult != null) {
                    result.error("picker_busy", "\u8bf7\u5148\u5b8c\u6210\u5f53\u524d\u56fe\u7247\u9009\u62e9", null)
                    return
                }
                // Both launches below use request code 6127, so whoever receives the activity
                // result cannot tell the photo picker from the gallery fallback.
                picker.pendingResult = result
                val activity: Activity = picker.activity as MainActivity
                try {
                    // On API 33 and later the system photo picker is tried first. If no activity
                    // handles it, the ActivityNotFoundException is swallowed and the ACTION_PICK
                    // gallery intent below runs instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        try {
                            @Suppress("DEPRECATION")
                            activity.startActivityForResult(
                                Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"),
                                6127
                            )
                            // Returning here skips the fallback launch once the photo picker has
                            // started.
                            return
                        } catch (e: ActivityNotFoundException) {
                            // Fall back to the gallery pick intent below.
                        }
                    }
                    // The fallback picks from external image storage and adds a read-URI grant for
                    // the returned item.
                    @Suppress("DEPRECATION")
                    activity.startActivityForResult(
                        Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        ).setType("image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        6127
                    )
                } catch (e: Exception) {
                    // A failed launch clears the slot first, so the next pickImage is not refused
                    // as busy for a picker that never opened.
                    picker.pendingResult = null
                    result.error("gallery_unavailable", "\u65e0\u6cd5\u6253\u5f00\u76f8\u518c\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u662f\u5426\u5b89\u88c5\u76f8\u518c\u5e94\u7528", null)
                }
            }
            2 -> {
                val request = target as PendingRequest
                // takePending hands out the stored link once. It answers before clearing, then
                // drops the link and the stored intent's data, so a second call gets null.
                if (call.method == "takePending") {
                    result.success(request.pendingLink as String?)
                    request.pendingLink = null
                    (request.pendingIntent as Intent?)?.data = null
                    request.pendingIntent = null
                } else result.notImplemented()
            }
            3 -> {
                val controller = target as ListeningController
                when (call.method) {
                    "pickAndImport" -> {
                        // A non-null pendingImport blocks a new file pick until the earlier one is
                        // resolved.
                        if (controller.pendingImport != null) {
                            result.error("import_busy", "\u8bf7\u5148\u5b8c\u6210\u5f53\u524d\u6587\u4ef6\u9009\u62e9", null)
                        } else {
                            // Captures language (empty if missing), the approved map (empty if
                            // missing) and the Result. All three are held until the picker
                            // launched with request code 4132 returns.
                            controller.pendingImport = PendingImport(
                                call.argument("language") as String? ?: "",
                                (call.argument("approved") as Map<String, String>?) ?: emptyMap(),
                                result
                            )
                            // The picker asks for any openable document of any MIME type and
                            // grants read access to it.
                            try {
                                val picker = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                                    type = "*/*"
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                @Suppress("DEPRECATION")
                                controller.activity.startActivityForResult(picker, 4132)
                            } catch (e: Exception) {
                                // Clears the pending import on launch failure so later
                                // pickAndImport calls are not rejected as busy.
                                controller.pendingImport = null
                                result.error("picker_unavailable", "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u6587\u4ef6\u9009\u62e9\u5668", null)
                            }
                        }
                    }
                    "importExternal" -> {
                        // The token must equal sessionId and a source URI must be present. A null
                        // token matches only while sessionId is also null.
                        val source = controller.sourceUri
                        if (call.argument<String>("token") != controller.sessionId || source == null) {
                            result.error("external_expired", "\u6587\u4ef6\u63a5\u6536\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00", null)
                        } else {
                            // The session is consumed before the task is queued. A second
                            // importExternal with the same token therefore gets external_expired
                            // instead of importing the same source twice.
                            controller.sourceUri = null
                            controller.sessionId = null
                            val language = call.argument("language") as String? ?: ""
                            val approved = (call.argument("approved") as Map<String, String>?) ?: emptyMap()
                            // Passes a null file and reads through a StreamOpener in mode 1 over
                            // the external source; the task receives result and answers through
                            // it.
                            controller.executor.execute(PackageImportTask(
                                language,
                                approved,
                                controller,
                                null,
                                StreamOpener(controller, source, 1),
                                result
                            ))
                        }
                    }
                    "externalInfo" -> {
                        val token = call.argument("token") as String?
                        val source = controller.sourceUri
                        // Unlike importExternal, externalInfo leaves the session in place, so it
                        // can be called repeatedly before importing.
                        if (token != controller.sessionId || source == null) {
                            result.error("external_expired", "\u6587\u4ef6\u63a5\u6536\u5df2\u5931\u6548\uff0c\u8bf7\u4ece\u5fae\u4fe1\u91cd\u65b0\u6253\u5f00", null)
                        } else controller.executor.execute(TaskRunnable(controller, source, result))
                    }
                    "externalPending" -> result.success(controller.sessionId)
                    "externalDismiss" -> {
                        // Clears the session only when the token matches and always answers null,
                        // so a stale dismiss is a harmless no-op.
                        if (call.argument<String>("token") == controller.sessionId) {
                            controller.sessionId = null
                            controller.sourceUri = null
                        }
                        result.success(null)
                    }
                    "deletePackages" -> {
                        try {
                            // A missing ids list becomes empty, and distinct drops duplicates; for
                            // example ["a","a","b"] becomes ["a","b"].
                            val ids = call.argument("ids") as List<String>?
                            val requested = (ids ?: emptyList()).distinct()
                            // Deletion runs on the calling thread, and only the follow-up work
                            // with its outcome goes to the executor as a kind-5 TaskRunnable.
                            val deleted = PackageFiles.deletePackages(controller.storageDir, requested)
                            // If the loaded package is among the requested ids, playback is
                            // stopped with state cleared so it cannot keep reading a deleted
                            // package.
                            if (requested.contains(controller.packageId)) controller.stopPlayback(true)
                            controller.executor.execute(TaskRunnable(deleted, controller, result, 5))
                        } catch (e: Exception) {
                            // Any failure, including a bad cast of ids or an error from
                            // deletePackages, is reported as one error code.
                            result.error(
                                "package_delete_invalid",
                                "\u65e0\u6cd5\u5220\u9664\u6b64\u97f3\u9891\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5",
                                null
                            )
                        }
                    }
                    "packages" -> controller.executor.execute(MessageTask(8, controller, result))
                    "import" -> {
                        // A missing path becomes "", and File("") is still handed to the import
                        // task, which receives result and answers through it.
                        val path = call.argument("path") as String? ?: ""
                        val language = call.argument("language") as String? ?: ""
                        val approved = (call.argument("approved") as Map<String, String>?) ?: emptyMap()
                        val file = File(path)
                        controller.executor.execute(PackageImportTask(
                            language,
                            approved,
                            controller,
                            file,
                            ServiceLookup(1, file),
                            result
                        ))
                    }
                    "play" -> {
                        // Current playback is stopped first, and generation is read afterwards, so
                        // the loader carries the value that holds after that stop.
                        controller.stopPlayback(true)
                        val generation = controller.generation
                        // Missing arguments fall back to 0 for validForMs and number and to "" for
                        // the strings; the loader receives them as they are.
                        controller.executor.execute(TrackChunkLoader(
                            (call.argument("validForMs") as Number?)?.toLong() ?: 0L,
                            controller,
                            call.argument("packageId") as String? ?: "",
                            call.argument("manifestSha256") as String? ?: "",
                            call.argument("key") as String? ?: "",
                            call.argument("number") as Int? ?: 0,
                            generation,
                            result
                        ))
                    }
                    "renew" -> {
                        try {
                        // Renewal is accepted only for the package and track number currently
                        // loaded. Any mismatch falls into the catch, which stops playback with
                        // state cleared.
                        require(controller.packageId == call.argument("packageId") && controller.trackNumber == call.argument("number") as Int?)
                        // Decodes the hex key with 32 as the length argument. Any decoding failure
                        // lands in the catch below like every other renewal error.
                        val key = ListeningController.hexToBytes(32, call.argument("key") as String? ?: "")
                        val ms = (call.argument("validForMs") as Number?)?.toLong() ?: 0L
                        // The window must be 1 to 90,000 ms. For example, 0 or 120,000 fails, and
                        // a missing value becomes 0 and fails too.
                        require(ms in 1..90_000)
                        // Without a reader, requireNotNull throws IllegalArgumentException, which
                        // the catch turns into renew_failed with playback stopped.
                        requireNotNull(controller.reader).authorize(key, ms)
                        // Wipe the key bytes once they have been handed over.
                        key.fill(0)

                        // The deadline is measured on elapsedRealtime, which is monotonic and
                        // counts sleep, so wall-clock changes cannot stretch it. Example:
                        // 5,000,000 + 60,000 gives 5,060,000.
                        controller.playbackDeadline = SystemClock.elapsedRealtime() + ms
                        // Removes every pending callback and message on this handler, including
                        // the previous expiry runnable, so only the expiry for the new window
                        // remains.
                        controller.mainHandler.removeCallbacksAndMessages(null)
                        // Runs when the granted playback window runs out.
                        controller.mainHandler.postDelayed(DelayedRunnable(2, controller), ms)

                        result.success(null)
                        } catch (e: Exception) {
                            // Any failed check or call ends playback, so a rejected renewal never
                            // leaves the old authorization running.
                            controller.stopPlayback(true)
                            result.error("renew_failed", "\u64ad\u653e\u6388\u6743\u5df2\u5931\u6548", null)
                        }
                    }
                    "status" -> {
                        try {
                            // Reads a snapshot of the player. A null player reports inactive with
                            // zeros, and playing uses == true so a null player counts as not
                            // playing.
                            val player = controller.player
                            result.success(mapOf(
                                "playing" to (player?.isPlaying == true),
                                "active" to (player != null),
                                "positionMs" to (player?.currentPosition ?: 0),
                                "durationMs" to (player?.duration ?: 0)
                            ))
                        } catch (e: Exception) {
                            // If a player call throws, the snapshot is reported as inactive with
                            // zero position and duration instead of as an error.
                            result.success(mapOf(
                                "active" to false,
                                "playing" to false,
                                "positionMs" to 0,
                                "durationMs" to 0
                            ))
                        }
                    }
                    "seek" -> {
                        try {
                            // A missing position seeks to 0, and a null player makes the call a
                            // no-op. If seekTo throws, playback is stopped, and the call still
                            // succeeds.
                            controller.player?.seekTo((call.argument("positionMs") as Int?) ?: 0)
                        } catch (e: Exception) {
                            controller.stopPlayback(true)
                        }
                        result.success(null)
                    }
                    "pause" -> {
                        // Pauses the current item, then asks the playback service to refresh if an
                        // instance exists; both are skipped on null.
                        controller.currentItem?.pause()
                        ListeningPlaybackService.instance?.refreshPlayback()
                        result.success(null)
                    }
                    "resume" -> {
                        try {
                            val media = controller.currentItem
                            if (media != null) {
                                // Resumes only when there is a current item; otherwise the call
                                // succeeds without doing anything.
                                PlaybackLauncher.start(controller.activity, media)
                            }
                        } catch (e: Exception) {
                            controller.stopPlayback(true)
                        }
                        result.success(null)
                    }
                    "stop" -> {
                        controller.stopPlayback(true)
                        result.success(null)
                    }
                    "acceptanceConfig" -> {
                        // Enabled only for a debuggable build whose package name ends with
                        // ".listeningtest". Everywhere else the method answers notImplemented, as
                        // if it did not exist.
                        val enabled = (controller.activity.applicationInfo.flags and
                            ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
                            controller.activity.packageName.endsWith(".listeningtest")
                        if (!enabled) result.notImplemented()
                        else try {
                            // A missing file, malformed JSON, or a missing baseUrl or controlToken
                            // key all end in acceptance_not_ready.
                            val config = JSONObject(File(controller.activity.filesDir, "listening-acceptance.json").readText())
                            result.success(mapOf(
                                "baseUrl" to config.getString("baseUrl"),
                                "controlToken" to config.getString("controlToken")
                            ))
                        } catch (e: Exception) {
                            result.error("acceptance_not_ready", "\u672c\u5730\u9a8c\u6536\u670d\u52a1\u5c1a\u672a\u51c6\u5907\u597d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                val wechat = target as WechatLoginChannel
                when (call.method) {
                    "shareWebpage" -> {
                        val appId = call.argument("appId") as String? ?: ""
                        val url = call.argument("url") as String?
                        val validAppId = Pattern.compile("wx[a-fA-F0-9]{16}").matcher(appId).matches()
                        if (!validAppId || url != "https://app.example/") {
                            result.error("INVALID", "\u5fae\u4fe1\u5206\u4eab\u914d\u7f6e\u65e0\u6548", null)
                            return
                        }
                        // Sharing is refused while a login is pending, because both flows write
                        // the shared static appId.
                        if (WechatLoginChannel.pendingCallback != null) {
                            result.error("BUSY", "\u5fae\u4fe1\u6388\u6743\u6b63\u5728\u8fdb\u884c", null)
                            return
                        }
                        try {
                            val api = WXAPIFactory.createWXAPI(wechat.activity, appId, true)
                            if (!api.isWXAppInstalled) {
                                result.error("NOT_INSTALLED", "\u8fd9\u53f0\u624b\u673a\u672a\u5b89\u88c5\u5fae\u4fe1", null)
                                return
                            }
                            // A failed registerApp is answered as success(false), not as an error,
                            // unlike the not-installed case above.
                            if (!api.registerApp(appId)) {
                                result.success(false)
                                return
                            }
                            val webpage = WXWebpageObject().apply { webpageUrl = url }
                            val message = WXMediaMessage(webpage).apply {
                                title = "\u4e94\u65f6\u63d0\u9192"
                                description = "\u8fd9\u6b3e\u4e94\u756a\u63d0\u9192\u95f9\u94c3\u5f88\u597d\u7528\uff0c\u4f60\u4e5f\u5feb\u8bd5\u8bd5~"
                                // The thumbnail bytes come from captureAppIconPng on the login
                                // channel.
                                thumbData = wechat.captureAppIconPng()
                            }
                            val request = SendMessageToWX.Req().apply {
                                scene = SendMessageToWX.Req.WXSceneSession
                                // nanoTime gives each share request its own transaction string.
                                transaction = "friend-share-${System.nanoTime()}"
                                this.message = message
                            }
                            // The static appId is set only after the message is fully built, and
                            // the call answers with the boolean that sendReq returns.
                            WechatLoginChannel.appId = appId
                            result.success(api.sendReq(request))
                        } catch (e: Exception) {
                            result.error("WECHAT_SHARE", "\u65e0\u6cd5\u6253\u5f00\u5fae\u4fe1", null)
                        }
                    }
                    "authorize" -> {
                        val appId = call.argument("appId") as String? ?: ""
                        val nonce = call.argument("state") as String? ?: ""
                        // The busy check runs before validation, so a pending login makes even
                        // malformed calls answer BUSY.
                        if (WechatLoginChannel.pendingCallback != null) {
                            result.error("BUSY", "\u5fae\u4fe1\u6388\u6743\u6b63\u5728\u8fdb\u884c", null)
                            return
                        }
                        val validAppId = Pattern.compile("wx[a-fA-F0-9]{16}").matcher(appId).matches()
                        // The state must be exactly 48 lowercase hex digits; for example, a
                        // 47-digit or uppercase value fails.
                        val validState = Pattern.compile("[a-f0-9]{48}").matcher(nonce).matches()
                        if (!validAppId || !validState) {
                            result.error("INVALID", "\u5fae\u4fe1\u767b\u5f55\u914d\u7f6e\u65e0\u6548", null)
                            return
                        }
                        val api = WXAPIFactory.createWXAPI(wechat.activity, appId, true)
                        if (!api.isWXAppInstalled) {
                            result.error("NOT_INSTALLED", "\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1\uff0c\u6216\u4f7f\u7528\u624b\u673a\u53f7\u767b\u5f55", null)
                            return
                        }
                        // Setting pendingCallback here makes later share and authorize calls
                        // answer BUSY until something clears it.
                        WechatLoginChannel.appId = appId
                        WechatLoginChannel.state = nonce
                        WechatLoginChannel.pendingCallback = result
                        // Here the result of registerApp is ignored, unlike in shareWebpage.
                        api.registerApp(appId)
                        val request = SendAuth.Req().apply {
                            scope = "snsapi_userinfo"
                            state = nonce
                        }
                        // If the request cannot be sent, the flow ends at once through
                        // finishWechatAuth with a null first argument. Otherwise a timeout task is
                        // posted for 120,000 ms, which is two minutes.
                        if (!api.sendReq(request)) {
                            WechatAuthFinisher.finishWechatAuth(null, "\u65e0\u6cd5\u6253\u5f00\u5fae\u4fe1\uff0c\u8bf7\u4f7f\u7528\u624b\u673a\u53f7\u767b\u5f55")
                        } else WechatLoginChannel.mainHandler.postDelayed(WechatLoginChannel.timeoutTask, 120_000L)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * Types 6, 7, 8, 10, 11 and 13 handle replies in the same way. A list with more than one
     * element is read as an error, with its code, message and details taken from indexes 0, 1 and
     * 2. A shorter list leads to no action, and a non-list reply becomes a channel-error.
     */
    override fun reply(message: Any?) {
        when (type) {
            6 -> {
                val client = target as ReleaseReply
                val identifier = client.identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        // Logs that the strong reference could not be removed, using the
                        // identifier read from the ReleaseReply target.
                        Result.failure<Unit>(PlatformError(message[0] as String, message[1] as String, message[2] as String?))
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                    }
                } else {
                    // A non-list reply, such as null, is treated as a connection failure on the
                    // removeStrongReference channel.
                    Result.failure<Unit>(PlatformError("channel-error", "Unable to establish connection on channel: '${"dev.flutter.pigeon.geocoding_android.PigeonInternalInstanceManager.removeStrongReference"}'.", ""))
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
            7 -> {
                val instance = target as NewInstanceReply
                if (message is List<*>) {
                    // Delivers the failure to the stored callback under the label "Address"; the
                    // branches below differ only in the label and channel name.
                    if (message.size > 1) NewInstanceResults.deliver("Address", instance.callback, Result.failure(PlatformError(message[0] as String, message[1] as String, message[2] as String?)))
                } else NewInstanceResults.deliver("Address", instance.callback, Result.failure(PlatformError("channel-error", "Unable to establish connection on channel: '${"dev.flutter.pigeon.geocoding_android.Address.pigeon_newInstance"}'.", "")))
            }
            8 -> {
                val instance = target as NewInstanceReply
                if (message is List<*>) {
                    if (message.size > 1) NewInstanceResults.deliver("Build", instance.callback, Result.failure(PlatformError(message[0] as String, message[1] as String, message[2] as String?)))
                } else NewInstanceResults.deliver("Build", instance.callback, Result.failure(PlatformError("channel-error", "Unable to establish connection on channel: '${"dev.flutter.pigeon.geocoding_android.Build.pigeon_newInstance"}'.", "")))
            }
            10 -> {
                val instance = target as NewInstanceReply
                if (message is List<*>) {
                    if (message.size > 1) NewInstanceResults.deliver("Geocoder", instance.callback, Result.failure(PlatformError(message[0] as String, message[1] as String, message[2] as String?)))
                } else NewInstanceResults.deliver("Geocoder", instance.callback, Result.failure(PlatformError("channel-error", "Unable to establish connection on channel: '${"dev.flutter.pigeon.geocoding_android.Geocoder.pigeon_newInstance"}'.", "")))
            }
            11 -> {
                val instance = target as NewInstanceReply
                if (message is List<*>) {
                    if (message.size > 1) NewInstanceResults.deliver("GeographicBounds", instance.callback, Result.failure(PlatformError(message[0] as String, message[1] as String, message[2] as String?)))
                } else NewInstanceResults.deliver("GeographicBounds", instance.callback, Result.failure(PlatformError("channel-error", "Unable to establish connection on channel: '${"dev.flutter.pigeon.geocoding_android.GeographicBounds.pigeon_newInstance"}'.", "")))
            }
            13 -> {
                val instance = target as NewInstanceReply
                if (message is List<*>) {
                    if (message.size > 1) NewInstanceResults.deliver("Locale", instance.callback, Result.failure(PlatformError(message[0] as String, message[1] as String, message[2] as String?)))
                } else NewInstanceResults.deliver("Locale", instance.callback, Result.failure(PlatformError("channel-error", "Unable to establish connection on channel: '${"dev.flutter.pigeon.geocoding_android.Locale.pigeon_newInstance"}'.", "")))
            }
            else -> {
                // handled starts as false, so a null message or a JSON unpacking failure still
                // leads to a callback call with false. The callback is the target of the nested
                // CallHandler held in target.
                var handled = false
                if (message != null) {
                    try {
                        handled = (message as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                ((target as CallHandler).target as KeyboardManager.Responder.OnKeyEventHandledCallback).onKeyEventHandled(handled)
            }
        }
    }

    /**
     * Type 9 registers a GeocoderCallback under the given identifier, and any other type registers
     * a LocationBounds. The argument casts run before the try, so only failures from prepare and
     * addInstance are wrapped into the error reply.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (type) {
            9 -> {
                val state = target as GeocoderState
                val args = message as List<Any?>
                val geocoderId = args[0] as Long
                val result = try {
                    val geocoder = state.registrar.instanceManager
                    val callback = GeocoderCallback(state)
                    // prepare runs on the instance manager before addInstance in both branches.
                    geocoder.prepare()
                    geocoder.addInstance(callback, geocoderId)
                    PigeonUtils.wrapResult(null)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
                // Answers with either the wrapped null success or the wrapped error.
                reply.reply(result)
            }
            else -> {
                val state = target as GeocoderState
                val args = message as List<Any?>
                val geocoderId = args[0] as Long
                val swLatitudeArg = args[1] as Double
                val swLongitudeArg = args[2] as Double
                val neLatitudeArg = args[3] as Double
                val neLongitudeArg = args[4] as Double
                val result = try {
                    val geocoder = state.registrar.instanceManager
                    // Arguments 1 to 4 map to south-west latitude, south-west longitude,
                    // north-east latitude and north-east longitude, in that order.
                    val bounds = LocationBounds(swLatitudeArg, swLongitudeArg, neLatitudeArg, neLongitudeArg)
                    geocoder.prepare()
                    geocoder.addInstance(bounds, geocoderId)
                    PigeonUtils.wrapResult(null)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
                reply.reply(result)
            }
        }
    }

    /**
     * An unsuccessful task or a null response both answer error code 3. Otherwise the answer is
     * whether GPS or network location is usable.
     */
    override fun onComplete(task: Task<LocationSettingsResponse>) {
        val callback = target as LocationServiceListener
        if (!task.isSuccessful) {
            (callback.result as MethodChannel.Result).error(ErrorCodes.errorCode(3), ErrorCodes.errorMessage(3), null)
            return
        }
        val location: LocationSettingsResponse? = task.result
        if (location == null) {
            (callback.result as MethodChannel.Result).error(ErrorCodes.errorCode(3), ErrorCodes.errorMessage(3), null)
            return
        }
        val permissions = location.locationSettingsStates
        // For example, GPS off with network on gives true, while missing settings states give
        // false.
        val hasLocationAccess = permissions?.let { it.isGpsUsable || it.isNetworkLocationUsable } ?: false
        (callback.result as MethodChannel.Result).success(hasLocationAccess)
    }

    /**
     * Casts target to GeolocatorCallback, while onComplete casts it to LocationServiceListener, so
     * a given instance can serve only one of these two callbacks. The failure is reported through
     * onError with code 2.
     */
    override fun onFailure(exception: Exception) {
        Log.e("Geolocator", "Error trying to get last the last known GPS location")
        val callback = target as GeolocatorCallback
        callback.onError(2)
    }
}
