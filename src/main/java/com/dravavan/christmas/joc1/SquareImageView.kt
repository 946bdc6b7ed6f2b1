/*
 * Makes a tile square by measuring as usual and then using the measured width as the height too,
 * so the height spec is ignored. It keeps the last resource id passed to setImageResource, so
 * callers can tell what a tile shows by comparing ids without looking at its drawable.
 */
package com.dravavan.christmas.joc1

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view that is always as tall as it is wide, and remembers which drawable it shows.
 */
open class SquareImageView : AppCompatImageView {
    // The drawable id last passed to setImageResource; 0 while the tile is blank.
    var backgroundImage = 0

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    override fun setImageResource(resId: Int) {
        // Only this path updates the id; a drawable set by any other setter leaves backgroundImage
        // at its old value.
        backgroundImage = resId
        super.setImageResource(resId)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // setMeasuredDimension must run inside onMeasure after super, or the height from super
        // would stand.
        setMeasuredDimension(measuredWidth, measuredWidth)
    }
}
