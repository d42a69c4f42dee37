/*
 * Plays the game screen under Robolectric with simulated sensors. Accelerometer readings stand for
 * tilting the phone, and the main looper's clock is advanced to run the countdowns. The SoundPool
 * inside the view model's sounds object is read by reflection so its playbacks can be counted.
 * Phrases are stored through the DAO with their viewed flags set beforehand, and the database is
 * read again to see which flags the game sets or resets. A last test checks the roll-degree
 * boundaries between tilt states directly.
 */
package com.sybera.integritybytes.mobile.game.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.SoundPool
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.sybera.integritybytes.mobile.AppTest
import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.game.GamePlaySounds
import com.sybera.integritybytes.mobile.game.devicePhysics.TiltLiveData.Companion.convertRollDegreeToTiltState
import com.sybera.integritybytes.mobile.game.devicePhysics.TiltState
import com.sybera.integritybytes.mobile.models.Deck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class GameActivityTest : AppTest() {

    private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
    private lateinit var game: GameActivity
    private lateinit var sounds: SoundPool

    @Before
    fun addSensors() {
        // Both sensors are registered with the shadow manager so the game finds them and the
        // events sent later reach its listener.
        shadowOf(sensorManager).addSensor(accelerometer)
        shadowOf(sensorManager).addSensor(magnetometer)
    }

    /** Gravity along x gives a roll of -90° (forehead), along z 0° (pass), along -z 180° (correct). */
    private fun tilt(x: Float, z: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, 0f, z)).build())
        // Runs what the sensor event posted to the main looper without moving the clock.
        idleFor(0.0)
    }
    private fun forehead() = tilt(9.8f, 0f)
    private fun pass() = tilt(0f, 9.8f)
    private fun correct() = tilt(0f, -9.8f)

    private fun text(id: Int) = game.findViewById<TextView>(id).text.toString()
    private fun plays(sound: Int) = shadowOf(sounds).getResourcePlaybacks(sound).size
    /**
     * Null while no answer colour is set on the background view.
     */
    private fun background() = (game.findViewById<android.view.View>(R.id.bg).background as ColorDrawable?)?.color

    private fun startGame(deck: Deck) {
        game = Robolectric.buildActivity(GameActivity::class.java, GameActivity.getIntent(app, deck)).setup().get()
        val viewModel = ViewModelProvider(game).get(GameViewModel::class.java)
        // The pool is private inside GamePlaySounds, so reflection fetches it to count playbacks
        // per sound resource.
        sounds = GamePlaySounds::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(viewModel.gamePlaySounds) as SoundPool
        // Waits for the deck's phrases to load before any tilt. It then sends one magnetometer
        // reading, since tilt() sends only accelerometer readings.
        waitFor { viewModel.getGamePhraseDeck(deck.id).value }
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, floatArrayOf(0f, 30f, -30f)).build())
    }

    @Test
    fun aRoundScoresTiltsAndEndsOnTheScoreCard() {
        val deck = storeDeck("Round", listOf("seen 1", "seen 2", "new 1", "new 2"))
        // The first two phrases are marked viewed, so the round is expected to show the two
        // unviewed ones first.
        dao { dao -> dao.loadPhrasesForDeckId(deck.id).take(2).forEach { it.hasUserViewed = 1; dao.updatePhrase(it) } }
        startGame(deck)
        assertEquals("Place on forehead", text(R.id.instruction))

        forehead()
        assertEquals("Get Ready", text(R.id.instruction))
        // After the forehead tilt the instruction shows 3, 2 and 1 a second apart, with the
        // countdown sound each time. One more second starts the 60-second round with the first
        // card.
        for (step in listOf("3", "2", "1")) {
            idleFor(1.0)
            assertEquals(step, text(R.id.instruction))
        }
        assertEquals(3, plays(R.raw.countdown))
        idleFor(1.0)
        assertEquals("60", text(R.id.countdown_time))
        val firstCard = text(R.id.instruction)
        idleFor(0.5)

        correct()
        // A second correct tilt in a row neither scores nor plays again, so the sound plays once.
        correct()
        assertEquals(1, plays(R.raw.correct))
        assertEquals(ContextCompat.getColor(app, R.color.correct_color), background())
        // Returning to the forehead clears the answer colour and shows the next card.
        forehead()
        assertNull(background())
        val secondCard = text(R.id.instruction)
        assertEquals(setOf("new 1", "new 2"), setOf(firstCard, secondCard))
        idleFor(0.5)
        pass()
        assertEquals(1, plays(R.raw.pass))
        assertEquals(ContextCompat.getColor(app, R.color.pass_color), background())
        forehead()
        // With both unviewed phrases used, the next card comes from the ones already viewed.
        assertTrue(text(R.id.instruction).startsWith("seen"))
        // Shown cards are marked viewed in the database: the two new ones plus the two seeded as
        // viewed make four.
        waitFor { dao { it.loadPhrasesForDeckId(deck.id) }.filter { it.hasUserViewed == 1 }.size.takeIf { it == 4 } }

        // Running out the 60 seconds plays the ending countdown 10 times and the game-over sound
        // once.
        idleFor(60.0)
        assertEquals(10, plays(R.raw.ending_countdown))
        assertEquals(1, plays(R.raw.game_over))
        // The score card lists only the two answered cards. One correct answer gives 1 point, and
        // the passed card is drawn struck through.
        val list = waitFor { game.findViewById<RecyclerView?>(R.id.recyclerView)?.takeIf { it.adapter?.itemCount == 2 } }
        assertEquals("1", text(R.id.points))
        val struck = rows(list).map { it as TextView }.associate { it.text.toString() to (it.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0) }
        assertEquals(mapOf(firstCard to false, secondCard to true), struck)

        // Back on screen after the round, the ended countdown stays at 0.
        val countdown = ViewModelProvider(game).get(GameViewModel::class.java).gameCountdownTime
        countdown.observeForever { }
        idleFor(1.0)
        assertEquals(0, countdown.value)
    }

    @Test
    fun scoreCardPlaysAgainOnTheSameDeckOrClosesTheGame() {
        val deck = storeDeck("Again", listOf("a", "b"))
        // Each button is checked on a fresh game on the same deck. 65 seconds covers the 4-second
        // lead-in and the 60-second round, so the score card is up.
        for (button in listOf(R.id.playAgain, R.id.pickNewDeck)) {
            startGame(deck)
            forehead()
            idleFor(65.0)
            waitFor { game.findViewById<android.view.View?>(button) }.performClick()
            idleFor(0.0)
            assertTrue(game.isFinishing)
            val next = shadowOf(game).nextStartedActivity
            // Play again finishes this screen and starts a new game on the same deck; pick new
            // deck only finishes it.
            if (button == R.id.playAgain) {
                assertEquals(deck.id, next.getParcelableExtra<Deck>(GameActivity.DECK_ARGS)!!.id)
            } else {
                assertNull(next)
            }
        }
    }

    @Test
    fun aUsedUpDeckIsUnviewedWhenItIsLoaded() {
        val deck = storeDeck("Used", listOf("a", "b"))
        dao { dao -> dao.loadPhrasesForDeckId(deck.id).forEach { it.hasUserViewed = 1; dao.updatePhrase(it) } }
        // The view model is built directly, without an activity. Loading a deck whose phrases are
        // all viewed resets every flag to 0.
        val viewModel = GameViewModel(app)
        waitFor { viewModel.getGamePhraseDeck(deck.id).value }
        assertEquals(listOf(0, 0), dao { it.loadPhrasesForDeckId(deck.id) }.map { it.hasUserViewed })
    }

    @Test
    fun rollRangesMapToTilts() {
        // Boundary pairs: -180 to -160 and 145 to 180 count as correct, -120 to -73 as forehead
        // and -20 to 35 as pass. The degrees between these bands count as unknown.
        val expected = mapOf(
            -180 to TiltState.CORRECT, -160 to TiltState.CORRECT, -159 to TiltState.UNKNOWN,
            -121 to TiltState.UNKNOWN, -120 to TiltState.FOREHEAD, -73 to TiltState.FOREHEAD, -72 to TiltState.UNKNOWN,
            -21 to TiltState.UNKNOWN, -20 to TiltState.PASS, 35 to TiltState.PASS, 36 to TiltState.UNKNOWN,
            144 to TiltState.UNKNOWN, 145 to TiltState.CORRECT, 180 to TiltState.CORRECT
        )
        assertEquals(expected, expected.mapValues { convertRollDegreeToTiltState(it.key) })
    }
}
