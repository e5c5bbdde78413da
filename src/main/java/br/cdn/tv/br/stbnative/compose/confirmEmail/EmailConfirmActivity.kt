/*
 * Shows an empty full-screen TV Surface and closes itself once the view model's
 * closeActivityElement LiveData emits true; the observer is bound to this activity's lifecycle, so
 * it only receives updates while the activity is started.
 */
package br.cdn.tv.br.stbnative.compose.confirmEmail

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.lifecycle.Observer
import androidx.tv.material3.Surface
import br.cdn.tv.br.stbnative.viewmodels.EmailConfirmViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class EmailConfirmActivity : Hilt_EmailConfirmActivity() {
    private val viewModel: EmailConfirmViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val observer = Observer<Boolean> { closeActivity ->
            if (closeActivity == true) {
                finish()
            }
        }

        viewModel.closeActivityElement.observe(this, observer)

        setContent {
            Surface(
                modifier = Modifier.fillMaxSize(),
            ) {
            }
        }
    }
}
