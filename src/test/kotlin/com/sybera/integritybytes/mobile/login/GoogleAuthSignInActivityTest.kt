/*
 * Runs the sheet import end to end against a local stub server. Each test writes sheet files into
 * a temp directory that DriveSheetsServer serves, points the view model at it through a system
 * property and imports from the deck picker's menu. The sign-in screen is answered with an account
 * when it asks, its status texts are collected from the view model, and its result is handed back
 * to the picker. Imported decks are read back from the database as origin 1, next to an in-game
 * deck seeded before each test.
 */
package com.sybera.integritybytes.mobile.login

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.sybera.integritybytes.mobile.AppTest
import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.game.ui.DeckPickerActivity
import com.sybera.integritybytes.mobile.models.Deck
import com.sybera.integritybytes.mobile.stubs.DriveSheetsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class GoogleAuthSignInActivityTest : AppTest() {

    private val sheets: File = Files.createTempDirectory("sheets").toFile()
    private val server = DriveSheetsServer(sheets)
    private lateinit var picker: DeckPickerActivity
    private lateinit var signIn: GoogleAuthSignInActivity
    private val texts = mutableListOf<String>()
    /**
     * Fixed modification time for sheets. A rewrite stamped with the current time is newer than
     * it.
     */
    private val beforeFirstStart = 1_600_000_000_000L

    @Before
    fun openPicker() {
        // Set before the picker is built, so the import reads from the stub server.
        System.setProperty(GoogleAuthSignInViewModel.ROOT_URL_PROPERTY, server.rootUrl)
        dao { it.insertDeckWithPhrases(Deck(listOf("x"), "seeded", "Seeded", 0, System.currentTimeMillis())) }
        picker = Robolectric.buildActivity(DeckPickerActivity::class.java).setup().get()
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty(GoogleAuthSignInViewModel.ROOT_URL_PROPERTY)
    }

    /**
     * Writes the rows one per line; an empty vararg leaves an empty file.
     */
    private fun sheet(name: String, vararg rows: String, modified: Long = beforeFirstStart) =
        File(sheets, name).apply { writeText(rows.joinToString("\n")) }.setLastModified(modified)

    /** Import from the picker's menu; the sign-in screen, if asked, is answered with the account. */
    private fun import(account: String? = "player@example.com") {
        shadowOf(picker).clickMenuItem(R.id.import_deck)
        val request = shadowOf(picker).nextStartedActivityForResult
        // The activity is only created at first, so the status observer is attached before start
        // and resume produce any text.
        val controller = Robolectric.buildActivity(GoogleAuthSignInActivity::class.java, request.intent).create()
        signIn = controller.get()
        ViewModelProvider(signIn).get(GoogleAuthSignInViewModel::class.java).loadingTextLiveData.observeForever { texts += it }
        controller.start().postCreate(null).resume().visible()
        // The screen is answered only when it asked for sign-in. The answer is OK with the account
        // name, which is null in the signed-out case.
        shadowOf(signIn).nextStartedActivityForResult?.let { started ->
            assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.action)
            shadowOf(signIn).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account))
        }
        // An import ends in one of three ways: the screen finishing, the no-deck dialog, or a
        // status reporting no network or a failed load.
        waitFor { signIn.isFinishing.takeIf { it } ?: signIn.supportFragmentManager.findFragmentByTag("NoDeckAvailableDialog") ?: status().takeIf { it.startsWith("No network") || it.startsWith("Unable") } }
        // The picker gets the sign-in screen's result, so an OK result reloads its list.
        shadowOf(picker).receiveResult(request.intent, shadowOf(signIn).resultCode, null)
    }

    private fun sheetDecks() = dao { it.getDecks() }.filter { it.origin == 1 }.associate { deck -> deck.name to deck.phrases.map { it.value } }

    private fun status() = signIn.findViewById<TextView>(R.id.status).text.toString()

    @Test
    fun importStoresEveryNonEmptySheetNamedWith60AndReplacesChangedOnes() {
        // Only names starting with 60 are imported, stored without that prefix. The blank row in
        // Animals is dropped and Other is skipped. The empty sheet stores no deck, though it
        // counts among the three fetched.
        sheet("60 Animals", "Cat", "", "Dog")
        sheet("60 Food", "Pizza")
        sheet("Other", "Nope")
        sheet("60 Empty")
        import()
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).resultCode)
        assertTrue(texts.contains("Fetching deck 3 of 3"))
        assertEquals(mapOf("Animals" to listOf("Cat", "Dog"), "Food" to listOf("Pizza")), sheetDecks())

        val rows = waitFor { rows(picker.findViewById<RecyclerView>(android.R.id.list)).takeIf { it.size == 3 } }
        assertEquals(setOf("Seeded", "Animals", "Food"), rows.map { it.findViewById<TextView>(android.R.id.text1).text.toString() }.toSet())
        // Imported decks offer no edit button.
        assertTrue(rows.none { it.findViewById<android.view.View>(R.id.editDeck).isShown })

        // Only Food is rewritten with a newer time. The next import replaces its phrases and
        // leaves Animals as it was.
        sheet("60 Food", "Pizza", "Soup", modified = System.currentTimeMillis())
        import()
        assertEquals(mapOf("Animals" to listOf("Cat", "Dog"), "Food" to listOf("Pizza", "Soup")), sheetDecks())
    }

    @Test
    fun withNoSheetDeckTheDialogClosesOnOkAndSignsOutOnLogout() {
        sheet("Other", "Nope")
        // With no matching sheet, every import ends on the dialog. OK closes the screen; the
        // negative button keeps it open and signs out.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            import()
            val dialog = (signIn.supportFragmentManager.findFragmentByTag("NoDeckAvailableDialog") as DialogFragment).dialog as AlertDialog
            dialog.getButton(button).performClick()
            idleFor(0.0)
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, signIn.isFinishing)
        }
        assertEquals("Status: Signed Out", status())
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
        assertEquals(emptyMap<String, Any>(), sheetDecks())

        // The Play services dialog's repair button dismisses it and leaves the screen for the result;
        // cancelling the dialog closes the screen.
        signIn.showGooglePlayServicesAvailabilityErrorDialog(2)
        ShadowDialog.getLatestDialog().dismiss()
        idleFor(0.0)
        assertFalse(signIn.isFinishing)
        // Delivers the result the dismissed dialog left the screen waiting for, before the dialog
        // is shown again.
        shadowOf(signIn).callOnActivityResult(1002, Activity.RESULT_OK, null)
        signIn.showGooglePlayServicesAvailabilityErrorDialog(2)
        ShadowDialog.getLatestDialog().cancel()
        idleFor(0.0)
        assertTrue(signIn.isFinishing)
    }

    @Test
    fun offlineOrAFailedRequestOrASignInWithoutAccountImportsNothing() {
        sheet("60 Animals", "Cat")
        import(account = null)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).resultCode)
        assertEquals("Status: Signed Out", status())

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = connectivity.activeNetworkInfo
        // With no active network, the import stops with a status message and keeps the screen
        // open.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        import()
        assertEquals("No network connection available.", status())
        assertFalse(signIn.isFinishing)
        assertEquals(emptyMap<String, Any>(), sheetDecks())

        shadowOf(connectivity).setActiveNetworkInfo(online)
        import()
        assertEquals(mapOf("Animals" to listOf("Cat")), sheetDecks())
        // With the server stopped, the request fails. The status reports the failure, and the deck
        // imported before is kept.
        server.stop()
        import()
        assertTrue(status().startsWith("Unable to load decks"))
        assertFalse(signIn.isFinishing)
        assertEquals(mapOf("Animals" to listOf("Cat")), sheetDecks())
    }
}
