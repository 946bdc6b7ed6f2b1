/*
 * Animates one tile through a shuffled list of image ids. startChangingImages posts runnable after
 * the delay; runnable zooms the tile out, swaps in the next image from getNextImage and zooms it
 * back in. Unless the tile has been stopped, runnable then calls startChangingImages again, so
 * each cycle lasts the delay plus two animations. isEnabled marks a change in progress, isStopped
 * ends the loop, and setImages must supply a non-empty list first.
 */
package com.dravavan.christmas.joc1

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateInterpolator

import com.dravavan.christmas.RRandom
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

class Joc1ImageView : SquareImageView{
    /**
     * Starts at 0, so the first change shows images[1].
     */
    private var currentIndex = 0

    private var isStopped = false
    private val images = ArrayList<Int>()

    private var delay = 700L

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    fun startChangingImages() {
        this.isStopped = false
        this.isEnabled = true
        postDelayed(runnable, delay)
    }

    // Zooms out, swaps to the next image, zooms back in and then schedules the next change
    private val runnable = Runnable {
        // Skips a run posted while a change is still animating or after a stop.
        if (!this.isEnabled || isStopped) {
            return@Runnable
        }
        this.isEnabled = false
        YoYo.with(Techniques.ZoomOut)
            .duration(RRandom.randInt(150, 250).toLong())
            .interpolate(AccelerateInterpolator())
            .onEnd(YoYo.AnimatorCallback {
                setImageResource(getNextImage())
                YoYo.with(Techniques.ZoomIn)
                    .duration(RRandom.randInt(150, 250).toLong())
                    .interpolate(AccelerateInterpolator())
                    .onEnd(YoYo.AnimatorCallback {
                        this.isEnabled = !isStopped
                        // removeCallbacks cannot cancel a running animation, so isStopped is
                        // checked again before enabling the tile and scheduling the next change.
                        if (!isStopped) {
                            startChangingImages()
                        }
                    })
                    .playOn(this)
            })
            .playOn(this)
    }

    internal fun getNextImage(): Int {
        // Example: with five ids, a call at index 4 moves to 5, wraps to 0 and reshuffles, so the
        // same image can appear twice in a row.
        currentIndex++
        if (currentIndex >= images.size) {
            currentIndex = 0
            images.shuffle()
        }
        return images[currentIndex]
    }

    fun setImages(images: List<Int>) {
        this.images.clear()
        this.images.addAll(images)
        // Each tile shuffles its own copy, so tiles given the same list change in different
        // orders; currentIndex is not reset.
        this.images.shuffle()
    }

    fun stopChangingImages() {
        removeCallbacks(runnable)
        this.isEnabled = false
        isStopped = true
    }

    fun setRandomImage() {
        setImageResource(0)
    }

    fun setDelay(delay: Long) {
        this.delay = delay
    }
}
