/*
 * Shows the results of a finished game from the activity-scoped GameViewModel. Views are bound in
 * onCreateView, and the observer registered in onCreate writes to them; LiveData only delivers
 * once the fragment is started, by which point those views exist. Each answered phrase becomes one
 * cell in a two-column grid, struck through unless it was answered correctly, and the points text
 * shows the count of correct phrases. The play-again button sends GameMode.GAME through the view
 * model's single event, and the pick-new-deck button finishes the whole activity.
 */
package com.sybera.integritybytes.mobile.game.ui

import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.game.ScoreSheet

/**
 * Simply displays the [ScoreSheet]
 */
class ScoreCardFragment : Fragment(), View.OnClickListener {

    private lateinit var gameViewModel: GameViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this is the same instance that GamePlayFragment uses.
        // activity is non-null once onCreate runs.
        gameViewModel = ViewModelProviders.of(activity!!).get(GameViewModel::class.java)
        gameViewModel.scoreSheetLiveData.observe(this, Observer {
            // A null sheet is ignored, so the previous adapter and score stay on screen.
            if (it == null) return@Observer
            // A new adapter is built for each emitted sheet instead of updating the existing one.
            list.adapter = PhraseAdapter(it)
            finalScorePoints.text = it.correctPhrasesCount.toString()
        })
    }

    private lateinit var list: RecyclerView
    private lateinit var finalScorePoints: TextView
    private lateinit var playAgain: View
    private lateinit var pickNewDeck: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_score_card, container, false).apply {

            list = findViewById(R.id.recyclerView)
            // With two columns, phrases fill the grid left to right, two per row.
            list.layoutManager = GridLayoutManager(this@ScoreCardFragment.context, 2)

            finalScorePoints = findViewById(R.id.points)

            playAgain = findViewById(R.id.playAgain)
            playAgain.setOnClickListener(this@ScoreCardFragment)

            pickNewDeck = findViewById(R.id.pickNewDeck)
            pickNewDeck.setOnClickListener(this@ScoreCardFragment)

        }
    }

    /**
     * The clicked view is matched by reference against the stored buttons; any other view does
     * nothing.
     */
    override fun onClick(v: View?) {
        when (v) {
            playAgain -> gameViewModel.gameModeLiveData.value = GameMode.GAME
            pickNewDeck -> activity!!.finish()
        }
    }

    inner class PhraseAdapter(private val scoreSheet: ScoreSheet) :
        RecyclerView.Adapter<PhraseViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhraseViewHolder {
            return PhraseViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    android.R.layout.simple_list_item_1,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount() = scoreSheet.answeredPhrases.size

        override fun onBindViewHolder(holder: PhraseViewHolder, position: Int) {
            // Each entry is a pair: first is the phrase text, second is whether it was answered
            // correctly.
            val textAndCompletion = scoreSheet.answeredPhrases.get(position)
            val text = textAndCompletion.first
            holder.text.apply {
                this.text = text
                gravity = Gravity.CENTER_HORIZONTAL
                //unless the user's answered correctly (True), strike it out
                if (textAndCompletion.second) {
                    // The strike flag is cleared explicitly because RecyclerView reuses holders,
                    // so a cell that was struck through for a missed phrase would otherwise keep
                    // the line.
                    this.paintFlags = this.paintFlags.and(Paint.STRIKE_THRU_TEXT_FLAG.inv())
                } else this.paintFlags = this.paintFlags.or(Paint.STRIKE_THRU_TEXT_FLAG)
            }
        }

    }

    inner class PhraseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(android.R.id.text1)
    }
}
