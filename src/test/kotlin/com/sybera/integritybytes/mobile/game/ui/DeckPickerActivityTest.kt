/*
 * Checks that the picker's create and import items start their screens for a result. It also
 * checks that the picker reloads its list from the database only when such a screen answers with
 * an OK result.
 */
package com.sybera.integritybytes.mobile.game.ui

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.sybera.integritybytes.mobile.AppTest
import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.deckEditing.CreateDeckActivity
import com.sybera.integritybytes.mobile.login.GoogleAuthSignInActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeckPickerActivityTest : AppTest() {

    @Test
    fun menuItemsStartTheirScreensAndOnlyAnOkResultReloads() {
        storeDeck("Mine", listOf("a"))
        val picker = Robolectric.buildActivity(DeckPickerActivity::class.java).setup().get()
        val list = picker.findViewById<RecyclerView>(android.R.id.list)
        waitFor { list.adapter?.takeIf { it.itemCount == 1 } }

        for ((item, screen) in listOf(R.id.create_new_deck to CreateDeckActivity::class.java, R.id.import_deck to GoogleAuthSignInActivity::class.java)) {
            shadowOf(picker).clickMenuItem(item)
            val started = shadowOf(picker).nextStartedActivityForResult
            assertEquals(screen.name, started.intent.component!!.className)

            // A deck is added without the picker knowing, so any reload would show it.
            storeDeck("New $item", listOf("b"))
            shadowOf(picker).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            // The pause lets any background reload run and the looper deliver it. A count still
            // one short then shows that the cancelled result reloaded nothing.
            Thread.sleep(200)
            idleFor(0.1)
            assertEquals(list.adapter!!.itemCount, dao { it.getDecks() }.size - 1)

            shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, null)
            // An OK result reloads, and the count then matches the database, which grows by one
            // deck each pass.
            waitFor { list.adapter?.takeIf { it.itemCount == dao { dao -> dao.getDecks() }.size } }
        }
    }
}
