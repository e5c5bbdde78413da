// Stand-in for androidx.tv:tv-material's Surface, which no registry here serves: the same package,
// name and the parameters the app passes, drawn through Compose foundation's Box.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun Surface(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier = modifier.background(Color.Black), propagateMinConstraints = true, content = content)
}
