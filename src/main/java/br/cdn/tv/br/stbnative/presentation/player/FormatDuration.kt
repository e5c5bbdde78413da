/*
 * Turns player milliseconds into clock text, and shows the hour field only from one hour up.
 */
package br.cdn.tv.br.stbnative.presentation.player

// 3723000 -> "1:02:03", 123000 -> "02:03"
fun formatDuration(ms: Long): String {
    val seconds = ms / 1000
    val hours = seconds / 3600
    val minutes = seconds / 60 % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds % 60)
    else "%02d:%02d".format(minutes, seconds % 60)
}
