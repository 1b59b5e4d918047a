package com.milerex.app.playback

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToneGenerator

internal class PlayerJobsTest : PlaybackTest() {
    private fun JsonObject.napState() = result()["napSession"]!!.jsonObject.string("state")

    @Test
    fun loadPlayPauseSeekStopAndPlayToTheEnd() {
        // The handshake in setup leaves exactly one bridge.ready, reporting a media session, and
        // one idle state event.
        assertEquals(listOf("true"), port.events("bridge.ready").map { it.string("mediaSession") })
        assertEquals(listOf("idle"), states())
        val loaded = load(wav(5)).result()["state"]!!.jsonObject
        assertEquals("cnt_00000001", loaded.string("contentId"))
        assertEquals("content", loaded.string("playbackType"))
        assertNotNull(loaded.string("playSessionId"))

        assertTrue(request("player.play").containsKey("result"))
        assertEquals("playing", states().last())
        pump(1_000)
        assertTrue(port.events("player.position").isNotEmpty())
        request("player.pause")
        assertEquals("user_paused", state().string("state"))
        request("player.seek", """{"positionMs":2000}""")
        assertEquals(2_000L, state().long("positionMs"))

        request("player.play")
        // Resumed at 2000 ms, another 3500 ms passes the 5 s end.
        pump(3_500)
        assertEquals("completed", state().string("state"))
        assertEquals(listOf("natural"), port.events("player.ended").map { it.string("reason") })

        request("player.stop")
        assertEquals("stopped", state().string("state"))
    }

    @Test
    fun aLoadWhilePlayingWaitsForThePagesPlay() {
        load(wav(5))
        request("player.play")
        pump(500)
        // A load during playback replaces the item but does not resume it. The page must play
        // again.
        load(wav(5, name = "next.wav"), contentId = "cnt_00000002")
        pump(600)
        val loaded = state()
        assertEquals("cnt_00000002", loaded.string("contentId"))
        assertTrue(loaded.string("state") != "playing")
        assertTrue(request("player.play").containsKey("result"))
        assertEquals("playing", state().string("state"))
    }

    @Test
    fun aSceneLoadIsASceneAndAMissingFileEndsInError() {
        assertEquals("scene", load(wav(5), playbackType = "scene").result()["state"]!!.jsonObject.string("playbackType"))

        load("file:///nowhere/missing.wav", contentId = "cnt_00000002")
        // The loader retries a failed read a few times before the player gives up.
        pumpUntil(30_000) { port.events("player.error").isNotEmpty() }
        assertEquals("error", state().string("state"))
        assertEquals(listOf("PLAYBACK_FAILED"), port.events("player.error").map { it.string("code") })
    }

    @Test
    fun anAfterRuleFadesThenStopsAndNoneRestoresTheVolume() {
        // 3000 ms with a 2000 ms fade means the fade begins 1000 ms after the rule starts, so it
        // is under way at 2000 ms.
        val after = """{"rule":{"kind":"after","durationMs":3000,"fadeOutMs":2000}}"""
        load(wav(20))
        assertEquals("after", request("player.setStopRule", after).result()["userStopRule"]!!.jsonObject.string("kind"))
        request("player.play")
        pump(2_000)
        assertTrue(volume < 1f)
        assertEquals("timer_fading", state().string("state"))
        // Clearing the rule mid-fade restores full volume and the playing state.
        request("player.setStopRule", """{"rule":{"kind":"none"}}""")
        pump(2_500)
        assertEquals(1f, volume)
        assertEquals("playing", state().string("state"))

        // The rule counts from when it is set. The 20 s piece is only about 8 s in when it stops.
        request("player.setStopRule", after)
        pump(2_000)
        assertTrue(volume < 1f)
        pump(1_500)
        assertEquals("timer_stopped", state().string("state"))
        assertTrue(port.events("timer.updated").isNotEmpty())
        // timer.completed fires once, for the second rule; the cleared rule never completes.
        assertEquals(1, port.events("timer.completed").size)
        assertEquals(1f, volume)
    }

    @Test
    fun aPreviewEndsAtItsLimitClampsSeeksAndBlocksPlay() {
        // A 64 s piece under a 60 s limit, so the preview ends playback, not the file. The 5000 ms
        // fade starts at 55000 ms.
        load(wav(64), grant = """{"kind":"preview","limitMs":60000,"fadeOutMs":5000}""")
        request("player.play")
        // Half-second steps cut the number of passes over a minute of pumping. At 57000 ms the
        // fade is under way.
        pump(57_000, stepMs = 500)
        assertTrue(volume < 1f)
        // 61000 ms is past the limit.
        pump(4_000, stepMs = 500)
        assertEquals("preview_ended", state().string("state"))
        val ended = port.events("player.previewEnded").single()
        assertEquals(60_000L, ended.long("previewLimitMs"))
        assertEquals("grt_00000001", ended.string("grantId"))

        // A seek past the limit is clamped to it, and play after the preview has ended is refused.
        request("player.seek", """{"positionMs":63000}""")
        assertEquals(60_000L, state().long("positionMs"))
        assertEquals("PLAYBACK_FAILED", request("player.play").errorCode())
    }

    @Test
    fun intensityLevelsSetThePlayerVolume() {
        load(wav(5))
        // weak and medium lower the gain and list intensity_level as an attenuation. strong is
        // full volume with none.
        for ((level, gain) in listOf("weak" to 0.4f, "medium" to 0.7f, "strong" to 1.0f)) {
            assertEquals(level, request("player.setIntensity", """{"level":"$level"}""").result().string("intensity"))
            assertEquals(gain, volume)
            val state = state()["volume"]!!.jsonObject
            // The level is reported as a decimal string and must parse to the same float.
            assertEquals(gain, state.string("level")!!.toFloat())
            val attenuations = state["activeAttenuations"]!!.jsonArray.map { it.jsonPrimitive.content }
            assertEquals(if (gain < 1f) listOf("intensity_level") else emptyList<String>(), attenuations)
        }
    }

    @Test
    fun aNapMovesThroughItsStatesAndRingsTheAlarmAtItsEnd() {
        val start = """{"durationMs":300000,"alarmSoundId":"alarm_1","clearUserStopRule":true}"""
        // A 90000 ms nap and an unknown alarm id are each refused. 300000 ms with alarm_1 is
        // accepted.
        assertEquals("INVALID_REQUEST", request("nap.start", """{"durationMs":90000,"alarmSoundId":"alarm_1","clearUserStopRule":true}""").errorCode())
        assertEquals("INVALID_REQUEST", request("nap.start", """{"durationMs":300000,"alarmSoundId":"alarm_9","clearUserStopRule":true}""").errorCode())
        assertEquals("running", request("nap.start", start).napState())
        // Pause and resume keep the same nap. Cancel ends it in the cancelled state.
        assertEquals("paused", request("nap.pause", """{"pauseLinkedPlayback":true}""").napState())
        assertEquals("running", request("nap.resume").napState())
        assertEquals("running", request("nap.getState").napState())
        assertEquals("cancelled", request("nap.cancel").napState())

        // One piece longer than the nap: a loop's next period is prepared on a real thread and could be buffering at the nap's end.
        load(wav(310))
        request("player.play")
        request("nap.start", start)
        // 301 s covers the 300 s nap, in 1 s steps.
        pump(301_000, stepMs = 1_000)
        assertEquals("completed", port.events("nap.state").last()["napSession"]!!.jsonObject.string("state"))
        // At the nap's end the player is left paused, not stopped, and exactly one tone has
        // played. Its type is checked as given.
        assertEquals("user_paused", state().string("state"))
        assertEquals(93, ShadowToneGenerator.getPlayedTones().single().type())
    }
}
