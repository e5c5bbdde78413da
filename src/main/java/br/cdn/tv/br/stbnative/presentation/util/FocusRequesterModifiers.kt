/*
 * Holds the parent and child modifiers built by createInitialFocusRestorerModifiers.
 */
package br.cdn.tv.br.stbnative.presentation.util

import androidx.compose.ui.Modifier

data class FocusRequesterModifiers(
    val parentModifier: Modifier,
    val childModifier: Modifier
)
