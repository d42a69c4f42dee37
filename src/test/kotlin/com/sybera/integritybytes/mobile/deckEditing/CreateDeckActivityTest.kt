/*
 * Drives the deck editor the way a user reaches it. A DeckPickerActivity is built, and a menu item
 * or a row's edit button makes it start the editor for a result; that intent then builds the
 * CreateDeckActivity. Saving waits for the editor to finish and hands its result code back to the
 * picker, so the picker's reload can be checked. The editor's list holds the title row at position
 * 0, phrase rows after it and the add row last. Tests reach these through rows(), which lays the
 * list out tall enough to bind every row.
 */
package com.sybera.integritybytes.mobile.deckEditing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.sybera.integritybytes.mobile.AppTest
import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.game.ui.DeckPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CreateDeckActivityTest : AppTest() {

    private lateinit var picker: DeckPickerActivity
    private lateinit var editor: CreateDeckActivity
    private val list get() = editor.findViewById<RecyclerView>(android.R.id.list)

    private lateinit var editorIntent: Intent

    private fun openPicker() {
        picker = Robolectric.buildActivity(DeckPickerActivity::class.java).setup().get()
    }

    /**
     * Maps each shown deck title to that row's edit button. Before the picker's adapter is set it
     * yields an empty map, which keeps waitFor polling.
     */
    private fun pickerRows() = picker.findViewById<RecyclerView>(android.R.id.list).takeIf { it.adapter != null }?.let { rows(it) }.orEmpty()
        .associate { it.findViewById<TextView>(android.R.id.text1).text.toString() to it.findViewById<View>(R.id.editDeck) }

    private fun openEditor() {
        // The intent is kept so that save() can answer the picker's request with the editor's
        // result, and so that later editors can be rebuilt from it.
        editorIntent = shadowOf(picker).nextStartedActivityForResult.intent
        editor = Robolectric.buildActivity(CreateDeckActivity::class.java, editorIntent).setup().get()
    }

    /**
     * Phrase rows start at position 1; position 0 is the title.
     */
    private fun phraseRow(position: Int) = rows(list)[position].findViewById<EditText>(R.id.text)

    private fun save(): Int {
        shadowOf(editor).clickMenuItem(R.id.save)
        // Finishing can follow background work, so the flag is polled rather than read once.
        waitFor { editor.isFinishing.takeIf { it } }
        shadowOf(picker).receiveResult(editorIntent, shadowOf(editor).resultCode, null)
        return shadowOf(editor).resultCode
    }

    @Test
    fun createRefusesMissingTitleAndBlankPhrasesThenStoresTheDeck() {
        // An in-game deck (origin 0) is stored first, so the edit buttons of both origins can be
        // compared at the end.
        storeDeck("In game", listOf("x"), origin = 0)
        openPicker()
        shadowOf(picker).clickMenuItem(R.id.create_new_deck)
        openEditor()

        shadowOf(editor).clickMenuItem(R.id.save)
        assertEquals("Add a title to save", ShadowToast.getTextOfLatestToast())
        (rows(list)[0] as EditText).setText("Party")
        shadowOf(editor).clickMenuItem(R.id.save)
        assertEquals("Unable to save deck due to all phrases being blank", ShadowToast.getTextOfLatestToast())
        assertFalse(editor.isFinishing)
        // Neither refused save stored anything: only the seeded deck is in the database.
        assertEquals(1, dao { it.getDecks() }.size)

        // Each pass fills the last blank phrase row and taps the add row. After four passes there
        // are five phrase rows, and the last one is blank.
        for ((position, phrase) in listOf("one", "two", "three", "four").withIndex()) {
            phraseRow(position + 1).setText(phrase)
            rows(list).last().performClick()
        }
        // View types: 0 for the title, 1 for each of the five phrase rows, 2 for the add row.
        assertEquals(listOf(0, 1, 1, 1, 1, 1, 2), (0 until 7).map { list.adapter!!.getItemViewType(it) })
        // Deleting row 2 removes "two", leaving one, three, four and a blank. Moving position 3
        // (four) onto position 1 then puts it first.
        rows(list)[2].findViewById<View>(R.id.delete).performClick()
        SwipeAndDragHelper(editor.adapter).onMove(list, list.findViewHolderForAdapterPosition(3)!!, list.findViewHolderForAdapterPosition(1)!!)
        assertEquals(listOf("four", "one", "three", ""), (1..4).map { phraseRow(it).text.toString() })

        assertEquals(Activity.RESULT_OK, save())
        val deck = dao { it.getDecks() }.single { it.name == "Party" }
        assertEquals(2, deck.origin)
        // The blank phrase is dropped on save, and the custom deck is stored with origin 2 in the
        // edited order.
        assertEquals(listOf("four", "one", "three"), deck.phrases.map { it.value })
        // Only the custom deck shows an edit button in the picker.
        waitFor { pickerRows().takeIf { it.size == 2 } }.let { rows ->
            assertTrue(rows.getValue("Party").isShown)
            assertFalse(rows.getValue("In game").isShown)
        }
    }

    @Test
    fun editReplacesPhrasesCloseChangesNothingAndDeleteRemovesTheDeck() {
        val deck = storeDeck("Old", listOf("a", "b"))
        openPicker()
        // The stored deck has the default custom origin, so its row's edit button can be clicked
        // to open the editor on it.
        waitFor { pickerRows()["Old"] }.performClick()
        openEditor()
        // deckToEdit fills in after a load, so the rows are read only once it is non-null.
        waitFor { editor.deckToEdit }
        assertEquals("Old", (rows(list)[0] as EditText).text.toString())
        assertTrue(editor.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.delete).isVisible)
        (rows(list)[0] as EditText).setText("New")
        phraseRow(1).setText("c")
        assertEquals(Activity.RESULT_OK, save())
        assertEquals("New", dao { it.loadDeck(deck.id) }.name)
        // Editing replaces the first phrase in place and keeps the second, in order.
        assertEquals(listOf("c", "b"), dao { it.getDeckPhrases(deck.id) }.map { it.value })

        // The same intent opens the editor twice more. The home button closes it and leaves the
        // deck unchanged; then the delete item removes the deck and its phrases with an OK result.
        for (item in listOf(android.R.id.home, R.id.delete)) {
            editor = Robolectric.buildActivity(CreateDeckActivity::class.java, editorIntent).setup().get()
            waitFor { editor.deckToEdit }
            shadowOf(editor).clickMenuItem(item)
            waitFor { editor.isFinishing.takeIf { it } }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals(emptyList<Any>(), dao { it.getDecks() })
        assertEquals(emptyList<Any>(), dao { it.getDeckPhrases(deck.id) })
    }

    @Test
    fun aPhraseScrolledOffAndBackStillRecordsItsEdit() {
        val deck = storeDeck("Long", (1..30).map { "p$it" })
        openPicker()
        waitFor { pickerRows()["Long"] }.performClick()
        openEditor()
        waitFor { editor.deckToEdit }
        layOut(list, 800)
        // Scrolling one pixel past the top of row 2 takes row 1 fully off screen, so its holder is
        // recycled, as the null check confirms. Scrolling back binds a holder again before the
        // edit is typed.
        val offScreen = list.findViewHolderForAdapterPosition(2)!!.itemView.top + 1
        list.scrollBy(0, offScreen)
        assertNull(list.findViewHolderForAdapterPosition(1))
        list.scrollBy(0, -offScreen)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<EditText>(R.id.text).setText("changed")
        assertEquals(Activity.RESULT_OK, save())
        assertEquals("changed", dao { it.getDeckPhrases(deck.id) }.first().value)
    }

    @Test
    fun onlyPhraseRowsCanBeDraggedOrDroppedOn() {
        openPicker()
        shadowOf(picker).clickMenuItem(R.id.create_new_deck)
        openEditor()
        val helper = SwipeAndDragHelper(editor.adapter)
        // Movement flags for the title, the single phrase row and the add row: only the phrase row
        // may be dragged, up or down, and no row may be swiped.
        val flags = (0..2).map { helper.getMovementFlags(list, list.findViewHolderForAdapterPosition(it)!!) }
        val drag = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        assertEquals(listOf(0, drag, 0), flags)

        phraseRow(1).setText("first")
        rows(list).last().performClick()
        // Dropping a phrase row on the title (0) or on the add row (3) is refused and leaves the
        // phrases as they were.
        for (target in listOf(0, 3)) {
            assertFalse(helper.onMove(list, list.findViewHolderForAdapterPosition(1)!!, list.findViewHolderForAdapterPosition(target)!!))
        }
        assertEquals(listOf("first", ""), editor.adapter.phrases)
    }
}
