package com.sybera.integritybytes.mobile

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test (surefire leaves it out): `mvn test -Dtest=StartApp` starts the app under Robolectric
 * as a launcher would, lets the splash finish and prints what the deck picker then lists.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {

    @Suppress("UNCHECKED_CAST")
    private fun startActivity(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun start() {
        val launcher = startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        println("Started ${launcher.javaClass.simpleName}")
        val picker = startActivity(waitFor { shadowOf(launcher).nextStartedActivity })
        val list = picker.findViewById<RecyclerView>(android.R.id.list)
        waitFor { list.adapter?.takeIf { it.itemCount > 0 } }
        println("${picker.javaClass.simpleName}, \"${picker.title}\", lists:")
        rows(list).forEach { println("  " + it.findViewById<TextView>(android.R.id.text1).text) }
    }
}
