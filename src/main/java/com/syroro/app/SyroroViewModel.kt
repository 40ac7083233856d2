/*
 * Connects the UI to the data and auth layers. The six content flows are passed straight through
 * from SyroroRepository. The auth flows authState, authBusy and authError are owned here, and only
 * this class writes to them. Auth calls go through authAction, which admits one call at a time
 * behind the busy flag. Content calls go through launchContent, which has no such guard. Failures
 * from both paths become a user message on authError, so one error stream serves every screen.
 */
package com.syroro.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.syroro.app.data.SyroroRepository
import com.syroro.app.data.auth.AuthRepository
import com.syroro.app.data.auth.AuthState
import com.syroro.app.data.remote.userMessage
import com.syroro.app.domain.AdminState
import com.syroro.app.domain.FeedPost
import com.syroro.app.domain.LoadState
import com.syroro.app.domain.NewsItem
import com.syroro.app.domain.Product
import com.syroro.app.domain.Reaction
import com.syroro.app.domain.UserProfile
import com.syroro.app.domain.VpnState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SyroroViewModel(
    private val repository: SyroroRepository,
    private val authRepository: AuthRepository,
) : ViewModel() {
    val news: StateFlow<LoadState<List<NewsItem>>> = repository.news
    val posts: StateFlow<LoadState<List<FeedPost>>> = repository.posts
    val profile: StateFlow<LoadState<UserProfile>> = repository.profile
    val products: StateFlow<LoadState<List<Product>>> = repository.products
    val vpn: StateFlow<LoadState<VpnState>> = repository.vpn
    val admin: StateFlow<LoadState<AdminState>> = repository.admin

    /**
     * Starts as Restoring so the UI can show a neutral screen until init replaces it with the
     * result of restore().
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Restoring)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    private val _authBusy = MutableStateFlow(false)
    val authBusy: StateFlow<Boolean> = _authBusy.asStateFlow()

    private val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError.asStateFlow()

    init {
        viewModelScope.launch {
            _authState.value = authRepository.restore()
            // Data is only refreshed when the restored session is authenticated.
            if (_authState.value is AuthState.Authenticated) repository.refreshAll()
        }
    }

    fun login(identifier: String, password: CharArray) = authAction {
        _authState.value = authRepository.login(identifier, password)
    }

    fun verify(code: String) = authAction {
        // From any state other than Challenge this returns without a request, though authAction
        // still sets and clears authBusy around it.
        val challenge = _authState.value as? AuthState.Challenge ?: return@authAction
        _authState.value = authRepository.verify(challenge, code)
        repository.refreshAll()
    }

    /**
     * Runs synchronously and does not check authBusy. It clears any error left from the previous
     * attempt before showing the login screen again.
     */
    fun backToLogin() {
        _authError.value = null
        _authState.value = AuthState.Login
    }

    /**
     * The state becomes Login only after authRepository.logout() returns. If that call throws, the
     * state stays as it was and the message appears on authError.
     */
    fun logout() = authAction {
        authRepository.logout()
        _authState.value = AuthState.Login
    }

    fun createPost(text: String) = launchContent { repository.createPost(text) }

    fun react(postId: Long, reaction: Reaction) = launchContent {
        repository.react(postId, reaction)
    }

    fun retryHome() = launchContent { repository.loadHome() }

    fun retryFeed() = launchContent { repository.loadFeed() }
    fun retryProfile() = launchContent { repository.loadProfile() }
    fun retryProducts() = launchContent { repository.loadProducts() }
    fun retryVpn() = launchContent { repository.loadVpn() }

    fun loadAdmin() = launchContent { repository.loadAdmin() }

    fun adminMutation(section: String, id: String, action: String) =
        launchContent { repository.adminMutation(section, id, action) }

    /** Runs an auth transition while marking [_authBusy]; errors are reported on [_authError]. */
    private fun authAction(block: suspend () -> Unit) {
        if (_authBusy.value) return // one request at a time, no double-submit
        viewModelScope.launch {
            _authBusy.value = true
            _authError.value = null
            runCatching<Unit> { block() }.onFailure { _authError.value = it.userMessage() }
            // This line is reached after success and failure alike, because runCatching keeps an
            // exception from skipping it, so the busy flag is never left set by a failed call.
            _authBusy.value = false
        }
    }

    /** Content actions also report errors on [_authError]. */
    private fun launchContent(block: suspend () -> Unit) {
        // With no busy guard here, two quick taps on the same action, such as react, each launch
        // their own request.
        viewModelScope.launch {
            runCatching<Unit> { block() }.onFailure { _authError.value = it.userMessage() }
        }
    }

    class Factory(
        private val repository: SyroroRepository,
        private val authRepository: AuthRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only SyroroViewModel or one of its supertypes passes this check, so the unchecked
            // cast below holds. Any other requested class fails with IllegalArgumentException.
            require(modelClass.isAssignableFrom(SyroroViewModel::class.java))
            return SyroroViewModel(repository, authRepository) as T
        }
    }
}
