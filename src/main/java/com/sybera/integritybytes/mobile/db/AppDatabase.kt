/*
 * Builds one Room database file named "test" holding Deck and Phrase tables, caches it in INST,
 * and hands out its DeckDao.
 */
package com.sybera.integritybytes.mobile.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.sybera.integritybytes.mobile.models.Deck
import com.sybera.integritybytes.mobile.models.DeckDao
import com.sybera.integritybytes.mobile.models.Phrase

/**
 * Schema version 1; with exportSchema false Room writes no schema file at build time.
 */
@Database(entities = [Deck::class, Phrase::class], version = 1, exportSchema = false)
abstract class AppDatabase: RoomDatabase() {
    abstract fun deckDao(): DeckDao

    companion object {
        private var INST: AppDatabase? = null

        /**
         * The builder gets the application context, so the cached database never holds on to an
         * Activity.
         */
        fun getAppDatabase(context: Context): AppDatabase {
            if (INST == null) {
                synchronized(AppDatabase::class) {
                    INST = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "test"
                    ).build()
                }
            }
            return INST!!
        }
    }
}
