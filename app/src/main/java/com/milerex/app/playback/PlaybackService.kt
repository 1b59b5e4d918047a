/*
 * Hosts playback as a Media3 session service: onCreate builds an ExoPlayer that loads media
 * through MediaCache and wraps it in a PlaybackRuntime driven by main-looper clocks. It then
 * publishes a MediaSession whose callback offers the PlaybackSessionProtocol custom commands.
 * Standard player commands go through PlaybackPlayerCommandGate. Custom commands become runtime
 * calls, answered with Bundles built by the protocol helpers. PLAY is the one command answered
 * later: its future waits in pendingPlay until the runtime reports that playback started. Runtime
 * events flow back out as EVENT broadcasts to every connected controller, and onDestroy tears
 * everything down once.
 */
package com.milerex.app.playback

import android.os.Handler
import android.os.Looper
import android.os.Bundle
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.milerex.app.PlaybackEventSubscription
import com.milerex.app.R
import com.milerex.bridge.IntensityTier

class PlaybackService : MediaSessionService() {
    /**
     * Exposed read-only inside the module; assigned once in onCreate and released in onDestroy.
     */
    internal lateinit var player: ExoPlayer
        private set
    internal lateinit var mediaSession: MediaSession
        private set
    private lateinit var runtime: PlaybackRuntime
    /**
     * The single outstanding PLAY reply, if any. It is completed by playingSink on start, or
     * failed by a newer PLAY, the debug reset or onDestroy.
     */
    private var pendingPlay: SettableFuture<SessionResult>? = null
    /**
     * Makes the onDestroy teardown run at most once.
     */
    private var released = false

    override fun onCreate() {
        super.onCreate()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).build().apply {
                setSmallIcon(R.drawable.ic_notification_shengxijian)
            },
        )
        // Every media item is resolved through the MediaCache data source factory rather than a
        // plain network source.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(MediaCache.dataSourceFactory(this)))
            .build()
            .apply {
                // The second argument lets ExoPlayer manage audio focus itself for these
                // media/music attributes.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    true,
                )
                // Pauses automatically when audio output becomes noisy, such as when headphones
                // are unplugged.
                setHandleAudioBecomingNoisy(true)
            }
        // The clocks use a main-looper Handler, so runtime-scheduled work runs on the same thread
        // that the session callbacks assert below.
        val clocks = createPlaybackClocks(Handler(Looper.getMainLooper()))
        bindPlaybackDebugVolumeReader { player.volume }
        // The runtime owns the playback rules; the service supplies sinks so that runtime can stop
        // the service when idle, resolve PLAY replies and ring nap alarms.
        runtime = PlaybackRuntime(
            player = ExoPlaybackRuntimePlayer(player),
            scheduler = clocks.scheduler,
            monotonicNowMs = clocks.monotonicNowMs,
            wallNowMs = clocks.wallNowMs,
            idleSink = ::stopSelf,
            playingSink = { started ->
                if (started) {
                    // Only a true start resolves the pending PLAY; a false report leaves the
                    // future waiting.
                    pendingPlay?.set(SessionResult(SessionResult.RESULT_SUCCESS))
                    pendingPlay = null
                }
            },
            alarmSink = NapAlarmToneRinger()::ring,
        )
        // Debug reset fails any waiting PLAY before resetting the runtime, so no controller is
        // left with a future that can never complete.
        bindPlaybackDebugReset {
            pendingPlay?.set(SessionResult(SessionResult.RESULT_ERROR_INVALID_STATE))
            pendingPlay = null
            runtime.resetForTest()
        }
        // The gate is handed runtime::markUserPauseRequested as its pause callback, so gated pause
        // commands can be recorded by the runtime.
        val gatedPlayer = PlaybackPlayerCommandGate(
            runtime = runtime,
            onPauseRequested = runtime::markUserPauseRequested,
        )
        mediaSession = MediaSession.Builder(this, player)
            .setBitmapLoader(MeditationAssetBitmapLoader(this))
            .setCallback(object : MediaSession.Callback {
            override fun onConnect(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
            ): MediaSession.ConnectionResult {
                // 向每个已连接的 controller 开放全部私有 session 协议命令。
                val commands = SessionCommands.Builder().apply {
                    // Registers every action listed in the protocol, so any controller may send
                    // all of them.
                    PlaybackSessionProtocol.customActions.forEach { add(PlaybackSessionProtocol.command(it)) }
                }.build()
                return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(commands)
                    .build()
            }

            override fun onPlayerCommandRequest(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                playerCommand: Int,
            ): Int {
                // check throws IllegalStateException if the callback arrives off the main thread,
                // where runtime state would be read unsynchronised.
                check(Looper.myLooper() == Looper.getMainLooper())
                return gatedPlayer.request(playerCommand)
            }

            override fun onCustomCommand(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                customCommand: SessionCommand,
                args: Bundle,
            ): ListenableFuture<SessionResult> {
                // 读取共享运行时状态之前，确认处于主线程。
                check(Looper.myLooper() == Looper.getMainLooper()) { "Playback authority must run on main looper" }
                // PLAY is handled outside runCatching because its reply is deferred rather than
                // computed now.
                if (customCommand.customAction == PlaybackSessionProtocol.PLAY) {
                    // A blocked preview is refused at once, and any earlier pending PLAY is left
                    // untouched.
                    if (runtime.isPreviewBlocked()) {
                        return Futures.immediateFuture(
                            SessionResult(SessionResult.RESULT_ERROR_INVALID_STATE),
                        )
                    }
                    // Only one PLAY may wait at a time: an earlier one is failed with
                    // INVALID_STATE before being replaced.
                    pendingPlay?.set(SessionResult(SessionResult.RESULT_ERROR_INVALID_STATE))
                    // 这个 future 不预先 complete：等播放真正开始后由 onPlaybackStarted 回调 set(SUCCESS)。
                    val future = SettableFuture.create<SessionResult>()
                    pendingPlay = future
                    // If the runtime refuses to start, the future is unregistered and failed at
                    // once, so playingSink cannot later mark it successful.
                    if (!runtime.requestPlay()) {
                        pendingPlay = null
                        future.set(SessionResult(SessionResult.RESULT_ERROR_INVALID_STATE))
                    }
                    return future
                }
                // Every other action completes immediately. Any exception thrown while reading
                // args or calling the runtime is logged and becomes RESULT_ERROR_BAD_VALUE.
                return Futures.immediateFuture(
                    runCatching {
                        when (customCommand.customAction) {
                            PlaybackSessionProtocol.LOAD -> SessionResult(
                                SessionResult.RESULT_SUCCESS,
                                PlaybackSessionProtocol.snapshotBundle(
                                    runtime.load(PlaybackSessionProtocol.readLoad(args)),
                                ),
                            )
                            PlaybackSessionProtocol.PAUSE -> {
                                runtime.requestUserPause()
                                SessionResult(SessionResult.RESULT_SUCCESS)
                            }
                            PlaybackSessionProtocol.SEEK -> {
                                // A missing positionMs reads as 0L, and the runtime clamps the
                                // target before the player seeks directly.
                                player.seekTo(runtime.constrainSeek(args.getLong("positionMs")))
                                SessionResult(SessionResult.RESULT_SUCCESS)
                            }
                            PlaybackSessionProtocol.STOP -> {
                                runtime.stop()
                                SessionResult(SessionResult.RESULT_SUCCESS)
                            }
                            PlaybackSessionProtocol.SET_RULE -> {
                                runtime.setRule(
                                    PlaybackSessionProtocol.readRule(args),
                                )
                                // The request args are echoed back as the reply extras.
                                SessionResult(SessionResult.RESULT_SUCCESS, args)
                            }
                            PlaybackSessionProtocol.SET_INTENSITY -> {
                                // If no tier's wire value equals the level string, including a
                                // null level, first throws and the request ends as BAD_VALUE.
                                val tier = IntensityTier.entries.first { it.wire == args.getString("level") }
                                runtime.setIntensity(tier.gain)
                                SessionResult(SessionResult.RESULT_SUCCESS, args)
                            }
                            // A missing alarmSoundId becomes an empty string; a missing durationMs
                            // reads as 0L.
                            PlaybackSessionProtocol.NAP_START -> SessionResult(
                                SessionResult.RESULT_SUCCESS,
                                PlaybackSessionProtocol.napSessionBundle(
                                    runtime.napStart(
                                        durationMs = args.getLong("durationMs"),
                                        alarmSoundId = args.getString("alarmSoundId").orEmpty(),
                                    ),
                                ),
                            )
                            PlaybackSessionProtocol.NAP_PAUSE -> {
                                // When the flag is absent, linked playback is paused by default.
                                runtime.napPause(args.getBoolean("pauseLinkedPlayback", true))
                                SessionResult(SessionResult.RESULT_SUCCESS, PlaybackSessionProtocol.napSessionBundle(runtime.napState()))
                            }
                            PlaybackSessionProtocol.NAP_RESUME -> {
                                runtime.napResume()
                                SessionResult(SessionResult.RESULT_SUCCESS, PlaybackSessionProtocol.napSessionBundle(runtime.napState()))
                            }
                            PlaybackSessionProtocol.NAP_CANCEL -> {
                                runtime.napCancel()
                                SessionResult(SessionResult.RESULT_SUCCESS, PlaybackSessionProtocol.napSessionBundle(runtime.napState()))
                            }
                            PlaybackSessionProtocol.NAP_GET_STATE -> {
                                SessionResult(SessionResult.RESULT_SUCCESS, PlaybackSessionProtocol.napSessionBundle(runtime.napState()))
                            }
                            PlaybackSessionProtocol.GET_STATE -> {
                                SessionResult(SessionResult.RESULT_SUCCESS, PlaybackSessionProtocol.snapshotBundle(runtime.snapshot()))
                            }
                            else -> SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED)
                        }
                    }.getOrElse { throwable ->
                        Log.e(TAG, "custom command failed: ${customCommand.customAction}", throwable)
                        SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE)
                    },
                )
            }
            }).build()
        // Each runtime event is forwarded to all connected controllers as the EVENT command;
        // runCatching keeps a failed broadcast from propagating back into the runtime.
        eventSubscription = runtime.subscribe { name, data ->
            runCatching { mediaSession.broadcastCustomCommand(PlaybackSessionProtocol.command(PlaybackSessionProtocol.EVENT), PlaybackSessionProtocol.eventBundle(name, data)) }
        }
    }

    private var eventSubscription: PlaybackEventSubscription? = null

    /**
     * Every controller gets the same session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = mediaSession

    /**
     * Teardown order: the waiting PLAY is failed first, and event forwarding is detached before
     * the session it broadcasts through is released; the player is released last.
     */
    override fun onDestroy() {
        if (!released) {
            released = true
            pendingPlay?.set(SessionResult(SessionResult.RESULT_ERROR_SESSION_DISCONNECTED))
            pendingPlay = null
            eventSubscription?.unsubscribe()
            eventSubscription = null
            runtime.destroy()
            mediaSession.release()
            player.release()
        }
        super.onDestroy()
    }

    private companion object {
        const val TAG = "MeditationPlayback"
    }
}
