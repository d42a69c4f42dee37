/*
 * Shows a two-tab deck chooser: a ViewPager fed by DeckChooserAdapter, with a TabLayout whose tab
 * labels come from the adapter's page titles. Each page is a fresh InGameDeckFragment, whichever
 * tab it sits under.
 */
package com.sybera.integritybytes.mobile.game.ui

import android.content.res.Resources
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.sybera.integritybytes.mobile.R

class DeckPicker2Activity : AppCompatActivity() {

    class DeckChooserAdapter(
        val resources: Resources,
        fragmentManager: FragmentManager
    ) : FragmentStatePagerAdapter(fragmentManager) {

        /**
         * Position is not consulted, so both tabs get an InGameDeckFragment with no arguments.
         */
        override fun getItem(position: Int): Fragment {
            return InGameDeckFragment()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> {
                    resources.getString(R.string.In_hyphen_Game)
                }
                1 -> {
                    resources.getString(R.string.Custom)
                }
                else -> {
                    // Only positions 0 and 1 have titles, and getCount keeps the pager inside that
                    // range.
                    throw IllegalStateException("Page Title requested for unknown position: " + position)
                }
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dp_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.Pick_a_Deck)
        setSupportActionBar(toolbar)

        findViewById<ViewPager>(R.id.view_pager).adapter =
            DeckChooserAdapter(
                resources,
                supportFragmentManager
            )

        // Linking the tabs to the pager makes the TabLayout read getPageTitle for each of the
        // getCount pages.
        findViewById<TabLayout>(R.id.tab_layout)
            .setupWithViewPager(findViewById(R.id.view_pager))

    }
}
