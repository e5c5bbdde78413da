/*
 * Builds two linked focus modifiers: the parent one goes on a container and the child one on the
 * element that should get focus the first time the container is entered. Both must be applied,
 * because the parent's enter rule hands focus to the child requester when there is no saved child.
 */
package br.cdn.tv.br.stbnative.presentation.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

// The parent saves its focused child on exit and restores it on enter,
// falling back to the child requester when nothing was saved.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun createInitialFocusRestorerModifiers(): FocusRequesterModifiers {
    // remember keeps the same requesters across recompositions, so the child saved on exit is
    // still there on the next enter.
    val parentFocusRequester = remember { FocusRequester() }
    val childFocusRequester = remember { FocusRequester() }
    val parentModifier = Modifier
        .focusRequester(parentFocusRequester)
        .focusProperties {
            // Returning Default after saving leaves the move out of the container unchanged;
            // saving is the only side effect.
            exit = {
                parentFocusRequester.saveFocusedChild()
                FocusRequester.Default
            }
            // When restoreFocusedChild succeeds, focus has already moved to the saved child, so
            // Cancel stops any further redirect; otherwise focus goes to the child requester.
            enter =
                { if (parentFocusRequester.restoreFocusedChild()) FocusRequester.Cancel else childFocusRequester }
        }
    val childModifier = Modifier
        .focusRequester(childFocusRequester)
    return FocusRequesterModifiers(
        parentModifier, childModifier
    )
}
