/*
 * Runs one game for the Deck passed in its intent, hosting GamePlayFragment under frag_root and
 * reacting to GameViewModel's mode. A GAME mode restarts the activity with the same deck and
 * finishes this one, and SCORE_CARD swaps the play fragment for a ScoreCardFragment.
 */
package com.sybera.integritybytes.mobile.game.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.models.Deck

class GameActivity : AppCompatActivity() {


    companion object {

        /**
         * Same key names the intent extra and the fragment's argument entry.
         */
        const val DECK_ARGS = "DECK_ARGS"

        @IdRes
        @JvmField
        val FRAG_VIEW_ID = R.id.frag_root

        fun getIntent(context: Context, deck: Deck): Intent {
            return Intent(context, GameActivity::class.java).apply {
                // The deck travels as a Parcelable extra, which onCreate reads back with
                // getParcelableExtra.
                putExtra(DECK_ARGS, deck)
            }
        }
    }

    private lateinit var deck: Deck


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The deck must be read before createGamePlayFragment, which copies it into the fragment's
        // arguments; without the extra the activity throws.
        if (intent != null && intent.hasExtra(DECK_ARGS)) {
            deck = intent.getParcelableExtra(DECK_ARGS)

        } else {
            throw IllegalArgumentException(
                "Cannot run activity without supplying ${DECK_ARGS} " +
                        "intent argument"
            )
        }

        setContentView(R.layout.activity_game)

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation to avoid stacking two.
        if (null == savedInstanceState) {
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.frag_root,
                    createGamePlayFragment()
                )
                .commit()
        }

        gameViewModel =
            ViewModelProviders.of(this).get(GameViewModel::class.java)

        gameViewModel.gameModeLiveData.observe(this, Observer { gameMode ->

            when (gameMode) {
                GameMode.GAME -> {
                    // Starting a fresh GameActivity with the same deck and finishing this one
                    // begins a new game instead of reusing the current fragments and view model.
                    startActivity(getIntent(this, deck))
                    finish()
                }
                GameMode.SCORE_CARD -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(
                            FRAG_VIEW_ID,
                            ScoreCardFragment()
                        )
                        .commit()
                }

                else -> { //NO-OP
                }
            }

        })

    }

    private fun createGamePlayFragment(): GamePlayFragment {
        return GamePlayFragment().apply {
            arguments = Bundle().apply {
                putParcelable(
                    DECK_ARGS,
                    deck
                )
            }
        }
    }


    private lateinit var gameViewModel: GameViewModel


}
