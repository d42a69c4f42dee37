/*
 * Checks the tabbed deck picker with two in-game decks and one custom deck stored. It reads the
 * toolbar and tab titles, then waits until the resumed page's ListView has rows. A tap on a name
 * must start GameActivity carrying that deck.
 */
package com.sybera.integritybytes.mobile.game.ui

import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.sybera.integritybytes.mobile.AppTest
import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.models.Deck
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeckPicker2ActivityTest : AppTest() {

    @Test
    fun tabsListTheInGameDecksAndATapStartsTheGame() {
        storeDeck("Animals", listOf("a"), origin = 0)
        storeDeck("Food", listOf("b"), origin = 0)
        storeDeck("Mine", listOf("c"))
        val activity = Robolectric.buildActivity(DeckPicker2Activity::class.java).setup().get()

        assertEquals("Pick a Deck", activity.findViewById<Toolbar>(R.id.toolbar).title)
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("In-Game", "Custom"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // Only the resumed fragment is the visible page. Its view is the ListView, and the lookup
        // yields null until the page is resumed.
        val page = waitFor { activity.supportFragmentManager.fragments.firstOrNull { it.isResumed }?.view as ListView? }
        val names = waitFor { page.adapter?.takeIf { it.count > 0 } }.let { adapter -> (0 until adapter.count).map { adapter.getItem(it) } }
        // The custom deck is absent: only in-game decks are listed, and their order is not
        // checked.
        assertEquals(setOf("Animals", "Food"), names.toSet())

        // The position is looked up by name because the order is not asserted.
        page.performItemClick(null, names.indexOf("Food"), 0)
        val game = shadowOf(activity).nextStartedActivity
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertEquals("Food", game.getParcelableExtra<Deck>(GameActivity.DECK_ARGS)!!.name)
    }
}
