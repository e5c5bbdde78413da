/*
 * Wraps the AuthApi calls for token renewal, account lookup and email validation. Each call's
 * result becomes Resource.Success, and any thrown exception becomes Resource.Error with a fixed
 * message, so callers never receive the exception itself.
 */
package br.cdn.tv.br.stbnative.data.repositories

import br.cdn.tv.br.stbnative.auth.renew.AuthRenewDTO
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.data.remote.AuthApi
import br.cdn.tv.br.stbnative.data.remote.responses.SelfAccount
import br.cdn.tv.br.stbnative.util.Resource

import javax.inject.Inject

class AuthRepository @Inject constructor(private val api: AuthApi) {

    suspend fun renewToken(token: String): Resource<AuthRenewResponseDTO> {
        return try {
            val data = api.renewToken(AuthRenewDTO(token))
            Resource.Success(data)
        } catch (_: Exception) {
            Resource.Error("An unknown error occured.")
        }
    }

    suspend fun selfAccount(token: String): Resource<SelfAccount> {
        return try {
            val account = api.selfAccount(token)
            Resource.Success(account)
        } catch (_: Exception) {
            Resource.Error("An unknown error occured.")
        }
    }

    suspend fun validateEmail(email: String, token: String): Resource<Unit> {
        return try {
            // The response is ignored, so success only means that the call returned without
            // throwing.
            api.validateEmail(email, token)
            Resource.Success(Unit)
        } catch (_: Exception) {
            Resource.Error("Erro ao enviar o email.")
        }
    }

}
