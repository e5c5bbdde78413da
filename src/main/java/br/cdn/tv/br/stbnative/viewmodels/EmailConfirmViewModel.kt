/*
 * Drives e-mail confirmation. On creation, it renews the access token with the stored refresh
 * token and calls validate-email for the stored address. It then polls the account every five
 * seconds until the account reports the e-mail confirmed, and finally posts true so the screen can
 * close. A failed renewal ends the flow without posting anything.
 */
package br.cdn.tv.br.stbnative.viewmodels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.data.repositories.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@HiltViewModel
class EmailConfirmViewModel @Inject constructor(
    private val repository: AuthRepository,
    @ApplicationContext context: Context
) : ViewModel() {
    val closeActivityElement = MutableLiveData<Boolean>()

    init {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        viewModelScope.launch {
            // Without a fresh token none of the later calls can be made, so a failed renewal stops
            // the flow here.
            val token = repository.renewToken(pref.getString("rtoken", "")!!).data?.token ?: return@launch
            repository.validateEmail(pref.getString("email", "")!!, token)
            // Checks every few seconds until the account's e-mail is confirmed
            while (repository.selfAccount(token).data?.validatedEmail != true) {
                delay(5000)
            }
            closeActivityElement.postValue(true)
        }
    }
}
