/*
 * Thin wrappers over Kotlin's default Random that give bounded integers.
 */
package com.dravavan.christmas

import kotlin.random.Random

object RRandom {
    // 0 to n - 1
    fun randInt(n: Int): Int = Random.nextInt(n)

    // min to max, both included
    fun randInt(min: Int, max: Int): Int = Random.nextInt(min, max + 1)
}
