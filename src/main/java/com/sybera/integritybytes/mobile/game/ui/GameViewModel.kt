package com.sybera.integritybytes.mobile.game.ui

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sybera.integritybytes.mobile.App
import com.sybera.integritybytes.mobile.arch.SingleLiveEvent
import com.sybera.integritybytes.mobile.db.AppDatabase
import com.sybera.integritybytes.mobile.game.GamePlaySounds
import com.sybera.integritybytes.mobile.game.GamePlayState
import com.sybera.integritybytes.mobile.game.ScoreSheet
import com.sybera.integritybytes.mobile.game.devicePhysics.TiltLiveData
import com.sybera.integritybytes.mobile.game.devicePhysics.TiltState
import com.sybera.integritybytes.mobile.models.Deck
import com.sybera.integritybytes.mobile.models.Phrase

/**
 * The shared view model between the [GamePlayFragment] and
 * [ScoreCardFragment]. This will hold onto game data like the score, phrases
 * answered correctly and incorrectly and how much time is left.
 *
 * This also instantiates and holds onto the [GamePlaySounds] instance and the
 * [TiltLiveData].
 */
class GameViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This constant sets how long the [GamePlayState.TRANSITIONING_CARD] state
     * lasts before the game switches back to [GamePlayState.ACCEPTING_CARD]
     */
    companion object {
        const val TRANSITION_CARD_DURATION = 500L
    }

    val tiltLiveData: LiveData<TiltState> = TiltLiveData(application)

    /**
     * @see GamePlayState
     */

    private val mutableGamePlayLiveData = MutableLiveData<GamePlayState>()
    val gamePlayLiveData: LiveData<GamePlayState> = mutableGamePlayLiveData

    /**
     * Sets the current [GamePlayState].
     *
     * A delayed event is executed so that after a certain amount of time the
     * app auto-advances back to the [GamePlayState.ACCEPTING_CARD]
     */
    fun setGamePlayState(state: GamePlayState) {
        // Each call with this state queues its own callback and none is ever removed, so every one
        // fires 500 ms after its own call.
        if (state == GamePlayState.TRANSITIONING_CARD) {
            handler.postDelayed({
                setGamePlayState(GamePlayState.ACCEPTING_CARD)
            }, TRANSITION_CARD_DURATION)
        }
        // setValue must run on the main thread. The delayed callback qualifies because the handler
        // uses the main looper.
        mutableGamePlayLiveData.value = state
    }

    /**
     * This function simply fetches the [Deck] for the specified [deckId] and
     * separate phrases that:
     *
     * 1. Have never been viewed
     * 2. Have all been viewed.
     *
     * Case 2 will trigger and update on all the phrases for that deck so they
     * are unviewed once again
     */
    fun getGamePhraseDeck(deckId: String): LiveData<Deck> {
        // Only the first call starts a load. Later calls return the same LiveData even when they
        // pass a different deckId.
        if (!this::gamePhraseDeck.isInitialized) {
            gamePhraseDeck = MutableLiveData()
            // The database read and update run off the main thread, so the result is delivered
            // with postValue.
            Thread {
                AppDatabase.getAppDatabase(App.INST).deckDao().let { dao ->
                    val deck = dao.getDeckWithPhrases(deckId)
                    val neverViewedPhrases = arrayListOf<Phrase>()
                    val viewedPhrases = arrayListOf<Phrase>()
                    val sortedPhrases = arrayListOf<Phrase>()

                    /**
                     * A simple switch filter
                     */
                    deck.phrases.forEach { phrase ->
                        if (phrase.hasUserViewed == 1) {
                            viewedPhrases.add(phrase)
                        } else {
                            neverViewedPhrases.add(phrase)
                        }
                    }

                    // Unviewed phrases always come first. Each group is shuffled separately, so
                    // viewed phrases only appear after every unviewed one.
                    sortedPhrases.addAll(neverViewedPhrases.shuffled())
                    sortedPhrases.addAll(viewedPhrases.shuffled())

                    /**
                     * If [neverViewedPhrases] is empty then that means we
                     * went through the [Deck], so we need to run a quick query
                     * on the deck DAO to mark all the phrases for that [Deck]
                     * as unviewed again
                     */
                    if (neverViewedPhrases.size == 0) {
                        // This also runs for a deck with no phrases. Only the stored rows are
                        // reset; the phrases in this deck object keep hasUserViewed == 1.
                        dao.unviewAllPhrasesForDeckWithId(deck.id)
                    }

                    deck.phrases = sortedPhrases

                    gamePhraseDeck.postValue(deck)
                }

            }.start()
        }
        return gamePhraseDeck
    }

    private lateinit var gamePhraseDeck: MutableLiveData<Deck>

    /**
     * Holds the [ScoreSheet]: the answered phrases and whether each was
     * answered correctly.
     */

    private val mutableScoreSheetLiveData = MutableLiveData<ScoreSheet>()
    val scoreSheetLiveData: LiveData<ScoreSheet> = mutableScoreSheetLiveData
    fun setScoreSheet(scoreSheet: ScoreSheet) {
        // postValue may be called from any thread. The value reaches observers later, so reading
        // it right after this call can still give the old sheet.
        mutableScoreSheetLiveData.postValue(scoreSheet)
    }

    /**
     * Handles scheduling
     *
     * 1. UI post events to [mutableGamePlayLiveData]
     */

    private val handler = Handler(Looper.getMainLooper())

    val gamePlaySounds = GamePlaySounds(application)

    override fun onCleared() {
        super.onCleared()
        // Releases the sounds when the activity scope that owns this model ends.
        gamePlaySounds.release()
    }

    val gameCountdownTime = CountdownLiveData(60)

    /**
     * This [SingleLiveEvent] holds the [GameMode] state so other Views can
     * accept the event
     */

    val gameModeLiveData = SingleLiveEvent<GameMode>()

    init {
        // Runs after the properties above are initialised, so every new game starts in this state.
        mutableGamePlayLiveData.value = GamePlayState.PLACE_ON_FOREHEAD
    }

    fun markPhrasesAsViewed(phrase: Phrase) {
        // The flag is set in memory at once, so callers see it before the background write
        // finishes.
        phrase.hasUserViewed = 1
        Thread { AppDatabase.getAppDatabase(App.INST).deckDao().updatePhrase(phrase) }.start()
    }
}
