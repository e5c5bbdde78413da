/*
 * Converts a percentage of the screen width or height into pixels, rounding down. For example, 50
 * percent of 1920 gives 960.
 */
package br.cdn.tv.br.stbnative.utils

import android.content.Context

object Common {
    fun getWidthInPercent(context: Context, percentage: Int): Int {
        return (context.resources.displayMetrics.widthPixels * percentage) / 100
    }

    fun getHeightInPercent(context: Context, percentage: Int): Int {
        return (context.resources.displayMetrics.heightPixels * percentage) / 100
    }
}
