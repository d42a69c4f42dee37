/*
 * Runs one round of a tilt-driven card game on screen, using a GameViewModel shared at activity
 * scope. The deck observer fills phrases and a score slot per phrase, and this must happen before
 * GAME_STARTED because showNextCard reads both. The play-state observer updates the UI for each
 * state. The tilt observer moves PLACE_ON_FOREHEAD to STARTING, and during ACCEPTING_CARD it
 * records correct or pass and advances cards. GameStartingRunnable counts down at one-second steps
 * before setting GAME_STARTED, and a countdown reaching zero ends the game, which builds a
 * ScoreSheet in onGameOver.
 */
package com.sybera.integritybytes.mobile.game.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.game.GamePlayState
import com.sybera.integritybytes.mobile.game.ScoreSheet
import com.sybera.integritybytes.mobile.game.devicePhysics.TiltState
import com.sybera.integritybytes.mobile.models.Deck
import com.sybera.integritybytes.mobile.models.Phrase

class GamePlayFragment : Fragment() {
  private lateinit var phrases: List<Phrase>
  private lateinit var gameViewModel: GameViewModel
  private lateinit var gameTextView: TextView
  private lateinit var gameBackground: View
  private lateinit var gameCountDownTimerText: TextView
  private val gameStartingRunnable = GameStartingRunnable()
  /**
   * One slot per phrase: 0 means not scored, 1 correct, -1 pass; a card shown again after
   * wrap-around overwrites its slot.
   */
  private lateinit var score: IntArray
  /**
   * Starts at -1 so the first showNextCard moves it to index 0.
   */
  private var cardIndex: Int = -1
  /**
   * Holds the last tilt seen, so a held tilt acts only once until it changes.
   */
  private var lastTiltState: TiltState? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The deck must arrive as a Parcelable under DECK_ARGS; a missing or non-Deck value throws
    // here.
    val mDeck = arguments!!.getParcelable<Deck>(GameActivity.DECK_ARGS)!!

    // Scoping to the activity shares this view model, and its state, with anything else in the
    // same activity.
    gameViewModel = ViewModelProviders.of(activity!!).get(GameViewModel::class.java)
    gameViewModel.getGamePhraseDeck(mDeck.id)
        .observe(this, Observer { deck ->
          phrases = deck.phrases
          // Loading or reloading a deck resets every score to 0.
          score = IntArray(phrases.size)
        })

    gameViewModel.gamePlayLiveData.observe(this, Observer { state ->
      when (state) {
        GamePlayState.PLACE_ON_FOREHEAD -> {
          gameTextView.text = resources.getString(R.string.Place_on_Forehead)
        }
        GamePlayState.STARTING -> {
          // The runnable sets GAME_STARTED itself once its count reaches 0.
          gameStartingRunnable.start()
        }
        GamePlayState.GAME_STARTED -> {
          activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          gameViewModel.gameCountdownTime.start()
          // Shows the first card, which also switches the state to TRANSITIONING_CARD.
          showNextCard()
        }
        GamePlayState.ENDED -> {
          activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          gameTextView.text = resources.getString(R.string.Game_Over)
          gameCountDownTimerText.visibility = View.INVISIBLE
          onGameOver()
        }
        GamePlayState.TRANSITIONING_CARD -> {
          //nothing to do while the card is transitioning
        }
        else -> {
          //we don't care about the other states
        }
      }
    })


    gameViewModel.tiltLiveData.observe(this, Observer { tiltState ->
      val currentState = gameViewModel.gamePlayLiveData.value
      if (currentState == GamePlayState.PLACE_ON_FOREHEAD &&
          tiltState == TiltState.FOREHEAD) {
        gameViewModel.setGamePlayState(GamePlayState.STARTING)
      } else if (currentState == GamePlayState.ACCEPTING_CARD) {
        // Repeated emissions of the same tilt are ignored, so CORRECT, CORRECT scores once, while
        // CORRECT, FOREHEAD, CORRECT scores twice.
        if (lastTiltState == null || lastTiltState != tiltState) {
          when (tiltState) {
            TiltState.FOREHEAD -> {
              // Returning to the forehead advances the card, and resource 0 clears the correct or
              // pass colour.
              showNextCard()
              gameBackground.setBackgroundResource(0)
            }
            TiltState.CORRECT -> {
              // Relies on showNextCard having already moved cardIndex to 0 or higher.
              score[cardIndex] = 1
              gameViewModel.gamePlaySounds.playCorrectSound()
              gameBackground.setBackgroundColor(ContextCompat.getColor(context!!, R.color.correct_color))
            }
            TiltState.PASS -> {
              score[cardIndex] = -1
              gameViewModel.gamePlaySounds.playPassSound()
              gameBackground.setBackgroundColor(ContextCompat.getColor(context!!, R.color.pass_color))
            }
            else -> {}
          }
        }
        // Updated even when unchanged, so the next tilt is compared against the latest one.
        lastTiltState = tiltState
      } else if (currentState == GamePlayState.TRANSITIONING_CARD &&
          tiltState == TiltState.FOREHEAD) {
        //remember the forehead position while the next card is being shown
        lastTiltState = tiltState
      }
    })

    gameViewModel.gameCountdownTime.observe(this, Observer { remainingTime ->
      if (remainingTime != null) {
        gameCountDownTimerText.visibility = View.VISIBLE
        gameCountDownTimerText.text = resources.getString(R.string.countdown_duration, remainingTime)
        // From 10 down to 1 a sound plays each tick; above 10 the time is only displayed.
        if (remainingTime in 1..10) {
          gameViewModel.gamePlaySounds.playEndCountdownSound()
        } else if (remainingTime == 0){
          gameViewModel.gamePlaySounds.playGameOverSound()
          // Reaching 0 leads to ENDED, which runs onGameOver through the play-state observer.
          gameViewModel.setGamePlayState(GamePlayState.ENDED)
        }
      }
    })
  }

  override fun onCreateView(inflater: LayoutInflater,
      container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val gamePlay = inflater.inflate(R.layout.frag_game_play, container, false)
    gameTextView = gamePlay.findViewById(R.id.instruction)
    gameBackground = gamePlay.findViewById(R.id.bg)
    gameCountDownTimerText = gamePlay.findViewById(R.id.countdown_time)
    return gamePlay
  }

  override fun onDestroy() {
    super.onDestroy()
    // A start countdown still pending must not touch this fragment or the shared view model.
    gameStartingRunnable.stop()
  }

  private fun showNextCard() {
    // Wraps around, so with 3 phrases index 2 goes to 3 and then back to 0, and the deck repeats.
    cardIndex++
    if (cardIndex >= phrases.size) {
      cardIndex = 0
    }
    val nextPhrase = phrases[cardIndex]
    gameViewModel.markPhrasesAsViewed(nextPhrase)
    gameTextView.text = nextPhrase.value

    gameViewModel.setGamePlayState(GamePlayState.TRANSITIONING_CARD)
  }

  private fun onGameOver() {
    val haveSeen = mutableListOf<Int>()
    // Only scored cards count, so cards shown but never tilted are left out of the sheet.
    for (i in score.indices) {
      if (score[i] != 0) {
        haveSeen.add(i)
      }
    }
    val cardScores = mutableListOf<Pair<String, Boolean>>()
    var correctCount = 0
    haveSeen.forEach {
      val card = phrases[it].value
      val isCorrect = score[it] == 1
      cardScores.add(Pair(card, isCorrect))
      if (isCorrect) {
        correctCount++
      }
    }
    val scoreSheet = ScoreSheet(cardScores, correctCount)
    gameViewModel.setScoreSheet(scoreSheet)
    // Switching the mode to SCORE_CARD is done after the sheet is set, so the scores are already
    // in place.
    gameViewModel.gameModeLiveData.value = GameMode.SCORE_CARD
    Toast.makeText(context, "You got $correctCount cards", Toast.LENGTH_LONG).show()
  }

  private inner class GameStartingRunnable : Runnable {
    /**
     * 4 shows the get-ready text, 3 to 1 show digits, 0 starts the game, and the value then
     * becomes -1.
     */
    private var state = 4
    private val handler: Handler = Handler()

    fun start() {
      state = 4;
      run();
    }

    fun stop() {
      // Drops any pending post of this runnable, so no further step runs.
      handler.removeCallbacks(this)
    }

    override fun run() {
      // After step 0 the state is -1, so a stray call does nothing until start resets it.
      if (state > 4 || state < 0) {
        return
      }
      when (state) {
        4 -> {
          gameTextView.text = resources.getString(R.string.Get_Ready)
          handler.postDelayed(this, 1000)
        }
        3, 2, 1 -> {
          gameTextView.text = "$state"
          handler.postDelayed(this, 1000)
          gameViewModel.gamePlaySounds.playStartCountdownSound()
        }
        0 -> {
          gameViewModel.setGamePlayState(GamePlayState.GAME_STARTED)
        }
      }
      // The next post runs a second later and reads this decremented value, for example 4 then 3.
      state--
    }
  }
}
