/*
 * Drives Joc1Activity under Robolectric with paused animation frames and a main looper that the
 * tests advance by hand, so tile changes, the two-minute countdown and the dialogs move only while
 * a test idles the clock. Each test starts a round from the how-to-play dialog. It then taps tiles
 * found through imagesList and checks count, isFailed, the countdown text, the dialogs, the
 * floating buttons and the ad stub. Helpers wrap the looper steps: idle advances in 50 ms slices,
 * press clicks a dialog button and waits until the dialog closes, and tile polls until a tile of
 * the wanted kind can be tapped.
 */
package com.dravavan.christmas.joc1

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.dravavan.christmas.AdsManager
import com.dravavan.christmas.R
import com.dravavan.christmas.RClickUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Joc1ActivityTest {
    /**
     * Kept so a test can drive the lifecycle past resume, as destroyedScreenNeverTimesOut does.
     */
    private lateinit var controller: ActivityController<Joc1Activity>
    private lateinit var activity: Joc1Activity

    @Before
    fun launch() {
        // Robolectric's clock starts over for each test, but the tap guard's object keeps its time.
        RClickUtils.lastClickTime = 0L
        // Animation frames wait for the clock, so the tiles' animations take their real time.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(Joc1Activity::class.java).setup()
        activity = controller.get()
    }

    private fun idle(ms: Long) {
        // Whole 50 ms slices only, so any remainder is dropped: idle(120) advances 100 ms and
        // idle(30) advances nothing.
        for (step in 0 until ms / 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun text(dialog: AlertDialog, id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()

    // The press reaches its listener through the main looper, after the next frame.
    private fun press(button: Int) {
        val shown = dialog()
        shown.getButton(button).performClick()
        // Closing the dialog needs frames too, so the clock runs until it is gone and then runs
        // one more slice for the queued listener.
        while (shown.isShowing) idle(50)
        idle(50)
    }

    private fun start() = press(BUTTON_POSITIVE)

    private fun countdown() = activity.findViewById<RCountdown>(R.id.countdown).text.toString()

    private fun fab(id: Int) = activity.findViewById<FloatingActionButton>(id)

    // Whether the retry and the leaderboard buttons show.
    private fun buttons() = listOf(R.id.retry_fab, R.id.leaderboard_fab).map { fab(it).visibility == View.VISIBLE }

    private fun images() = activity.imagesList.map { it.backgroundImage }

    // Waits for a tile that can be tapped and shows YES, or one that shows something else.
    private fun tile(yes: Boolean): Joc1ImageView {
        // Gives up after 1000 slices, that is 50 s of simulated time.
        repeat(1000) {
            // A tile counts as YES when its last resource id is ic_da; disabled tiles are passed
            // over.
            activity.imagesList.find { it.isEnabled && (it.backgroundImage == R.drawable.ic_da) == yes }?.let { return it }
            idle(50)
        }
        throw AssertionError("no tile to tap")
    }

    @Test
    fun launcherShowsHowToPlayAndStartBeginsARound() {
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        assertEquals(Joc1Activity::class.java.name, launch.component!!.className)
        assertEquals("How to play!", text(dialog(), androidx.appcompat.R.id.alertTitle))
        assertFalse(shadowOf(dialog()).isCancelable)
        assertTrue(activity.imagesList.isEmpty())

        start()
        idle(500)
        // A round builds 20 tiles only after Start is pressed; before that the list is empty.
        assertEquals(20, activity.imagesList.size)
        // 2:00 means the countdown began from 120 s and has not yet ticked below 119 s.
        assertEquals("2:00", countdown())
        assertEquals(listOf(false, false), buttons())
    }

    @Test
    fun roundKeepsEveryTileChangingAndCountsDown() {
        start()
        // One set per tile collects every resource id that tile shows over 100 slices of 50 ms.
        val seen = activity.imagesList.map { mutableSetOf<Int>() }
        for (step in 0 until 100) {
            idle(50)
            images().forEachIndexed { i, image -> seen[i].add(image) }
        }
        // 5 s: blank, then at least three different images on every tile.
        assertTrue(seen.all { it.size >= 4 })
        assertTrue(countdown().startsWith("1:5"))
        assertEquals(listOf(false, false), buttons())
        val tile = activity.imagesList[0]
        // Checks that SquareImageView laid the tile out square and not empty.
        assertTrue(tile.width > 0 && tile.width == tile.height)
    }

    @Test
    fun tapOnYesCountsTheTileAndTheRoundGoesOn() {
        start()
        val yes = tile(true)
        yes.performClick()
        assertEquals(1, activity.count)
        // A counted YES tile is dimmed to alpha 0.3 and, two seconds later, still shows ic_da.
        assertEquals(0.3f, yes.alpha)
        val time = countdown()
        idle(2000)
        assertEquals(R.drawable.ic_da, yes.backgroundImage)
        assertNotEquals(time, countdown())
        assertFalse(activity.isFailed)
    }

    @Test
    fun twentyTapsOnYesWin() {
        start()
        repeat(20) {
            tile(true).performClick()
            // Each tap must come at least 50 ms after the last accepted one, or the tap guard
            // drops it.
            idle(50)
        }
        assertEquals(20, activity.count)
        val time = countdown()
        idle(2000)
        // After the 20th YES the countdown no longer changes, so the win stops the timer.
        assertEquals(time, countdown())
        assertEquals("Congratulations!", text(dialog(), androidx.appcompat.R.id.alertTitle))
        press(BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wrongTapStopsTheRoundShakesTheTileAndShowsAnAdEverySecondFailure() {
        // Starts with no ad loaded: if an earlier test left one loaded, showing it clears the
        // flag.
        if (AdsManager.isLoaded()) AdsManager.showAd()
        ShadowLog.clear()
        start()
        // The wrong tap comes while another tile is in the middle of a change.
        while (activity.imagesList.all { it.isEnabled }) idle(50)
        val wrong = tile(false)
        wrong.performClick()
        assertTrue(activity.isFailed)
        idle(500)
        // Only the wrongly tapped tile gets a shake animation, and it is still running 500 ms
        // later.
        assertEquals(1, activity.animationsList.size)
        assertTrue(activity.animationsList[0].isRunning)
        // Tiles in the middle of a change finish it, then none changes again or can be tapped.
        idle(500)
        assertTrue(activity.imagesList.none { it.isEnabled })
        val images = images()
        val time = countdown()
        idle(3000)
        assertEquals(images, images())
        assertEquals(time, countdown())
        assertEquals(listOf(true, true), buttons())
        // The first failure only loads an ad, so nothing is logged yet.
        assertTrue(AdsManager.isLoaded())
        assertTrue(ShadowLog.getLogsForTag("AdsManager").isEmpty())

        fab(R.id.retry_fab).performClick()
        idle(50)
        tile(false).performClick()
        // The second failure, after Retry, shows that ad: the flag clears and the stub logs
        // exactly once.
        assertFalse(AdsManager.isLoaded())
        assertEquals(1, ShadowLog.getLogsForTag("AdsManager").size)
    }

    @Test
    fun timeoutTellsTheCountThenRetriesOrCloses() {
        start()
        tile(true).performClick()
        // 121 s passes the 120 s countdown in one step, so its finish fires and the time-up dialog
        // opens.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertEquals("Time is up!", text(dialog(), androidx.appcompat.R.id.alertTitle))
        assertEquals("You completede just 1 of 20", text(dialog(), android.R.id.message))
        assertEquals(listOf(true, true), buttons())

        press(BUTTON_POSITIVE)
        // Pressing the positive button starts a new round with the count back at 0 and the clock
        // at 2:00.
        assertEquals(0, activity.count)
        assertEquals("2:00", countdown())
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(121))
        // A second timeout, answered with the negative button, closes the activity.
        press(BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun retryButtonStartsANewRound() {
        start()
        tile(true).performClick()
        idle(50)
        tile(false).performClick()
        idle(1000)

        fab(R.id.retry_fab).performClick()
        idle(500)
        assertEquals(0, activity.count)
        // Retry clears the shake animations, undims every tile and hides both buttons.
        assertTrue(activity.animationsList.isEmpty())
        assertTrue(activity.imagesList.all { it.alpha == 1f })
        assertEquals(listOf(false, false), buttons())
        assertEquals("2:00", countdown())
        // Right after Retry every tile is blank; within the next 1.5 s each one shows an image.
        assertTrue(images().all { it == 0 })
        idle(1500)
        assertTrue(countdown().startsWith("1:5"))
        assertTrue(images().none { it == 0 })
    }

    @Test
    fun leaderboardButtonSaysSoon() {
        start()
        fab(R.id.leaderboard_fab).performClick()
        assertEquals("Soon..", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapWithin50msOfTheLastIsIgnored() {
        start()
        val yes = tile(true)
        // The first tile not showing YES; it may still be blank, and it is tapped without waiting
        // for it.
        val wrong = activity.imagesList.first { it.backgroundImage != R.drawable.ic_da }
        yes.performClick()
        // This tap comes at the same clock time as the YES tap, so the 50 ms guard drops it and
        // the round goes on.
        wrong.performClick()
        assertFalse(activity.isFailed)
        // After exactly 50 ms the gap is no longer below the limit, so the same tap now counts as
        // wrong.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
        wrong.performClick()
        assertTrue(activity.isFailed)
    }

    @Test
    fun destroyedScreenNeverTimesOut() {
        val howToPlay = dialog()
        start()
        // Pause, stop and destroy run with a round under way.
        controller.pause().stop().destroy()
        val time = countdown()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(130))
        assertEquals(time, countdown())
        // The latest dialog is still the how-to-play one, so no time-up dialog opened after the
        // activity was destroyed.
        assertSame(howToPlay, dialog())
    }
}
