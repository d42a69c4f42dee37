package com.sybera.integritybytes.mobile

import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.sybera.integritybytes.mobile.db.AppDatabase
import com.sybera.integritybytes.mobile.models.Deck
import com.sybera.integritybytes.mobile.models.DeckDao
import org.junit.After
import org.junit.Before
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Executors

/**
 * Helpers for the Robolectric tests: Room refuses the main thread (the test's thread), and
 * AppDatabase keeps its instance and file across tests, so each test starts with an empty one.
 */
abstract class AppTest {

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** The app's own background threads (plain Threads) end within their test. */
    @After
    fun joinBackgroundThreads() {
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") }.forEach { it.join(5000) }
    }

    @Before
    fun emptyDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("INST").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
        app.deleteDatabase("test")
        // AndroidViewModels get their Application from a factory that lifecycle keeps statically.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    fun <T> dao(block: (DeckDao) -> T): T =
        Executors.newSingleThreadExecutor().submit<T> { block(AppDatabase.getAppDatabase(app).deckDao()) }.get()

    fun storeDeck(name: String, phrases: List<String>, origin: Int = 2): Deck =
        Deck(phrases, "id-$name", name, origin, 1000L).also { deck -> dao { it.insertDeckWithPhrases(deck) } }

    /** Runs the main looper, and lets background threads work, until the condition holds. */
    fun <T : Any> waitFor(condition: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()?.let { return it }
            Thread.sleep(20)
        }
        fail("condition not met in time")
        throw AssertionError()
    }

    fun idleFor(seconds: Double) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    /** Lays a RecyclerView out 1080 pixels wide, as on a phone screen. */
    fun layOut(list: RecyclerView, height: Int) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, height)
    }

    /** The rows a RecyclerView shows, laid out tall enough for all of them. */
    fun rows(list: RecyclerView): List<View> {
        layOut(list, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }
}
