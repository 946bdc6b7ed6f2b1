/*
 * Runs a timed tapping game over twenty Joc1ImageView tiles that each keep cycling through five
 * images. An instruction dialog gates the start, and its button calls init. init collects the
 * tiles, wires the countdown and the two floating buttons, and calls startAll, which reshuffles,
 * restarts every tile and starts a two-minute countdown. Every tap goes through onClick: a correct
 * tap freezes, dims and counts the tile, and twenty of them end the round with a success dialog,
 * while a wrong tap or the countdown expiring goes through setFailed. Shake and zoom animations
 * are kept in animationsList so that startAll and onDestroy can stop them.
 */
package com.dravavan.christmas.joc1

import android.animation.ValueAnimator.INFINITE
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.dravavan.christmas.AdsManager
import com.dravavan.christmas.R
import com.dravavan.christmas.RClickUtils
import com.dravavan.christmas.RRandom
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList

class Joc1Activity : AppCompatActivity(), View.OnClickListener, RCountdownListener {
    /**
     * Number of tiles tapped correctly in the current round; startAll resets it, and onClick
     * compares it with imagesList.size to detect a win.
     */
    var count = 0
    var isFailed = false

    /**
     * Holds animations started by animateZoomOut and animateInfiniteShake; clearAnimations stops
     * and empties it, which is the only shown way to end an infinite shake.
     */
    var animationsList = ArrayList<YoYo.YoYoString>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_joc1)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("How to play!")
        builder.setMessage("\nDo you love Christmas?\nYour answer should definitely be: YES! To complete the game, you must press all the buttons only when the text of the button is: YES.")

        // Not cancelable, so the only way past the dialog is the Start button, whose handler calls
        // init.
        builder.setCancelable(false)
        builder.setPositiveButton("Start") { _, _: Int ->
            init()
        }

        builder.show()
    }

    /**
     * Filled by init with the twenty tiles; startAll reorders it in place with shuffle.
     */
    var imagesList = ArrayList<Joc1ImageView>()

    private fun init() {
        imagesList.add(findViewById(R.id.image1))

        imagesList.add(findViewById(R.id.image2))
        imagesList.add(findViewById(R.id.image3))
        imagesList.add(findViewById(R.id.image4))
        imagesList.add(findViewById(R.id.image5))
        imagesList.add(findViewById(R.id.image6))
        imagesList.add(findViewById(R.id.image7))
        imagesList.add(findViewById(R.id.image8))
        imagesList.add(findViewById(R.id.image9))
        imagesList.add(findViewById(R.id.image10))
        imagesList.add(findViewById(R.id.image11))
        imagesList.add(findViewById(R.id.image12))
        imagesList.add(findViewById(R.id.image13))
        imagesList.add(findViewById(R.id.image14))
        imagesList.add(findViewById(R.id.image15))
        imagesList.add(findViewById(R.id.image16))
        imagesList.add(findViewById(R.id.image17))
        imagesList.add(findViewById(R.id.image18))
        imagesList.add(findViewById(R.id.image19))
        imagesList.add(findViewById(R.id.image20))

        // Routes the countdown's expiry to timerElapsed.
        findViewById<RCountdown>(R.id.countdown).setListener(this)

        findViewById<FloatingActionButton>(R.id.retry_fab).setOnClickListener {
            startAll()
        }

        findViewById<FloatingActionButton>(R.id.leaderboard_fab).setOnClickListener {
            Toast.makeText(
                this@Joc1Activity,
                "Soon..",
                Toast.LENGTH_LONG
            ).show();
        }

        startAll()
    }

    var seconds = 120
    override fun timerElapsed() {
        // Passing null skips the shake, since no tile was tapped wrongly.
        setFailed(null)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Time is up!")
        builder.setMessage("You completede just $count of 20")

        builder.setCancelable(false)
        builder.setPositiveButton("Retry") { _, _: Int ->
            startAll()
        }

        builder.setNegativeButton("Close") { _, _: Int ->
            finish()
        }
        builder.show()
    }

    override fun onClick(v: View?) {
        // Taps rejected by RClickUtils.allowClick(50L) are dropped before any state changes.
        if (!RClickUtils.allowClick(50L)) {
            return
        }

        if (v is SquareImageView) {
            // Only a tap while the "YES" image is shown counts
            if (v.backgroundImage == R.drawable.ic_da) {
                count++

                (v as Joc1ImageView).stopChangingImages()
                v.setImageResource(R.drawable.ic_da)

                // Dimmed to mark the tile as done; startAll restores full opacity.
                v.alpha = 0.3f

                // Example: with twenty tiles, the twentieth correct tap makes count 20, which ends
                // the round.
                if (count >= imagesList.size) { //Finished
                    stopAll()
                    findViewById<RCountdown>(R.id.countdown).stop()

                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Congratulations!")
                    builder.setMessage("You successfully completed the game! Santa Claus will come to you.")

                    builder.setCancelable(false)
                    builder.setPositiveButton("Ok") { _, _: Int ->
                        finish()
                    }
                    builder.show()
                }

            } else {
                // A wrong tap ends the round at once: the countdown stops and every tile is frozen
                // before setFailed shakes the tapped tile and shows the buttons.
                findViewById<RCountdown>(R.id.countdown).stop()
                isFailed = true
                stopAll()
                setFailed(v)
            }
        }
    }


    fun startAll() {
        // Resets and restarts a round, both for the first round and for both retry paths; any
        // exception is swallowed, which can leave the round partly set up.
        try {
            count = 0
            // Stops a shake still running from a previous failed round.
            clearAnimations()
            val list = ArrayList<Int>()
            list.add(R.drawable.ic_da)
            list.add(R.drawable.ic_ba)
            list.add(R.drawable.ic_nu)
            list.add(R.drawable.ic_aa)
            list.add(R.drawable.ic_dd)
            // Shuffling here only changes the order that setImages copies, because each tile also
            // reshuffles its own copy.
            list.shuffle()
            imagesList.shuffle()

            for (image in imagesList) {
                // Clears the previous image, so a tile shows nothing until its first change after
                // its delay.
                image.setImageResource(0)
                image.setImages(list)
                image.setOnClickListener(this)

                // Staggers the tiles with a 600 ms base plus RRandom.randInt(300), so they do not
                // all change together.
                image.setDelay(600L + RRandom.randInt(300))
                image.startChangingImages()
                image.alpha = 1f
            }

            findViewById<FloatingActionButton>(R.id.retry_fab).hide()
            findViewById<FloatingActionButton>(R.id.leaderboard_fab).hide()

            // 120000 ms gives the two-minute round.
            findViewById<RCountdown>(R.id.countdown).initialTime = 120000L
            findViewById<RCountdown>(R.id.countdown).start()
        } catch (ignore: Throwable) {
        }
    }

    fun animateZoomOut(view: View, duration: Long = 400L) {
        // Disabled for the animation and re-enabled only in onEnd, after the view is hidden.
        view.isEnabled = false
        // Posted to the view's message queue, so the animation is added to animationsList when it
        // starts rather than at call time.
        view.post {
            animationsList.add(YoYo.with(Techniques.ZoomOut)
                .duration(duration)
                .interpolate(AccelerateInterpolator())
                .onEnd(YoYo.AnimatorCallback {
                    view.visibility = View.INVISIBLE
                    view.isEnabled = true
                })
                .playOn(view))
        }
    }

    fun animateInfiniteShake(view: View, delay: Long) {
        view.post {
            animationsList.add(
                YoYo.with(Techniques.Shake)
                    .duration(1000)
                    .delay(delay)
                    .repeat(INFINITE)
                    .interpolate(AccelerateInterpolator())
                    .playOn(view)
            )
        }
    }

    fun setFailed(view: View?) {
        // Freezes the round: the countdown stops and stopAll disables every tile, so no taps
        // register until startAll runs.
        findViewById<RCountdown>(R.id.countdown).stop()
        isFailed = true

        if (view != null) {
            animateInfiniteShake(view, 0)
        }
        stopAll()

        findViewById<FloatingActionButton>(R.id.retry_fab).show()

        findViewById<FloatingActionButton>(R.id.leaderboard_fab).show()

        // Shows an interstitial when one is ready; otherwise it requests a new one for a later
        // failure.
        if (AdsManager.isLoaded()) {
            AdsManager.showAd()
        } else {
            AdsManager.reLoadInterstitial()
        }
    }

    fun clearAllImages() {
        // Resets every tile to no image at full opacity without stopping its cycle.
        try {
            var i = 0
            while (i < imagesList.size) {
                val image = imagesList[i]
                image.setImageResource(0)
                image.alpha = 1f
                i++
            }
        } catch (ignore: Throwable) {

        }
    }

    fun stopAll() {
        try {
            var i = 0
            // Each stopChangingImages call disables its tile, so after this loop no tile accepts
            // taps.
            while (i < imagesList.size) {
                imagesList[i].stopChangingImages()
                i++
            }
        } catch (ignore: Throwable) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        clearAnimations()
        // The listener is cleared before stopping, so the countdown keeps no reference to this
        // activity.
        findViewById<RCountdown>(R.id.countdown).setListener(null)
        findViewById<RCountdown>(R.id.countdown).stop()
    }

    fun clearAnimations() {
        try {
            if (animationsList.size > 0) {
                for (animation in animationsList) {
                    // Each stop is guarded separately, so one failing animation does not keep the
                    // rest running.
                    try {
                        animation.stop()
                    } catch (ignore: Throwable) {
                    }
                }
            }
            animationsList.clear()
        } catch (ignore: Throwable) {
        }
    }
}
