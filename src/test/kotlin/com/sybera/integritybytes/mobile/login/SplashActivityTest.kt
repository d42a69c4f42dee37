/*
 * Robolectric tests of the splash screen's first run. A shared helper launches SplashActivity,
 * waits for the activity it starts next and checks that the splash finishes. One test checks the
 * timing, the move to DeckPickerActivity, that the decks from the decks.json asset were stored,
 * and that the picker lists them. The other checks that a second launch stores nothing new.
 */
package com.sybera.integritybytes.mobile.login

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.sybera.integritybytes.mobile.AppTest
import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.game.ui.DeckPickerActivity
import com.sybera.integritybytes.mobile.models.DecksJSON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : AppTest() {

    /**
     * Returns the intent the splash started, so callers can assert on its target or launch it.
     */
    private fun start() = Robolectric.buildActivity(SplashActivity::class.java).setup().get().let { splash ->
        val next = waitFor { shadowOf(splash).nextStartedActivity }
        assertTrue(splash.isFinishing)
        next
    }

    @Test
    fun firstStartSeedsTheInGameDecksAndOpensThePicker() {
        val startTime = System.currentTimeMillis()
        val next = start()
        // The splash must stay up for at least 2000 ms before it hands over.
        assertTrue(System.currentTimeMillis() - startTime >= 2000)
        assertEquals(DeckPickerActivity::class.java.name, next.component!!.className)

        val json = Gson().fromJson(app.assets.open("decks.json").reader(), DecksJSON::class.java)
        val stored = dao { it.getDecks() }
        // Compared as sets of title-to-phrases pairs, so the order of storage doesn't matter.
        assertEquals(json.decks.map { it.title to it.phrases }.toSet(), stored.map { deck -> deck.name to deck.phrases.map { it.value } }.toSet())
        assertTrue(stored.all { it.origin == 0 })

        val picker = Robolectric.buildActivity(DeckPickerActivity::class.java, next).setup().get()
        val list = picker.findViewById<RecyclerView>(android.R.id.list)
        // Rows are read only once the adapter holds one item per deck in the asset.
        waitFor { list.adapter?.takeIf { it.itemCount == json.decks.size } }
        val rows = rows(list)
        assertEquals(json.decks.map { it.title }.toSet(), rows.map { it.findViewById<TextView>(android.R.id.text1).text.toString() }.toSet())
        assertTrue(rows.none { it.findViewById<android.view.View>(R.id.editDeck).isShown })
    }

    @Test
    fun secondStartSeedsNothingAgain() {
        start()
        val first = dao { it.getDecks() }.map { it.id }
        start()
        // The same ids in the same order mean the second launch neither added nor dropped decks.
        assertEquals(first, dao { it.getDecks() }.map { it.id })
    }
}
