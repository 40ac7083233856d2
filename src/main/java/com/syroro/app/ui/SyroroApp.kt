package com.syroro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.syroro.app.SyroroViewModel
import com.syroro.app.data.auth.AuthState
import com.syroro.app.data.auth.ChallengeKind
import com.syroro.app.domain.LoadState

/**
 * The whole Compose UI: sign-in while there is no session, then the sections behind a bottom bar.
 * [onOpenSite] opens the site in LiveSiteActivity.
 */
@Composable
fun SyroroApp(viewModel: SyroroViewModel, onOpenSite: () -> Unit) {
    val authState by viewModel.authState.collectAsState()
    val busy by viewModel.authBusy.collectAsState()
    val error by viewModel.authError.collectAsState()
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.safeDrawingPadding()) {
            when (val state = authState) {
                AuthState.Restoring -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Text("Восстанавливаем сессию…")
                    }
                }
                AuthState.Login -> LoginScreen(busy, error, viewModel::login)
                is AuthState.Challenge -> CodeScreen(state.kind, busy, error, viewModel::verify, viewModel::backToLogin)
                is AuthState.Authenticated -> SignedInShell(viewModel, busy, error, onOpenSite)
            }
        }
    }
}

@Composable
private fun LoginScreen(busy: Boolean, error: String?, onLogin: (String, CharArray) -> Unit) {
    var login by rememberSaveable { mutableStateOf("") }
    // Plain remember: the password is kept out of the saved instance state.
    var password by remember { mutableStateOf("") }
    Form {
        Text("Вход в SyroRo", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true,
            label = { Text("Логин или email") })
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true,
            label = { Text("Пароль") }, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        ErrorText(error)
        Button({ onLogin(login, password.toCharArray()) }, enabled = !busy && login.isNotBlank() && password.isNotEmpty()) {
            Text(if (busy) "Входим…" else "Войти")
        }
    }
}

@Composable
private fun CodeScreen(kind: ChallengeKind, busy: Boolean, error: String?, onVerify: (String) -> Unit, onBack: () -> Unit) {
    var code by rememberSaveable { mutableStateOf("") }
    Form {
        Text(
            if (kind == ChallengeKind.TOTP) "Введите код из приложения-аутентификатора" else "Введите код из письма",
            style = MaterialTheme.typography.titleMedium,
        )
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true,
            label = { Text("Код") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        ErrorText(error)
        Button({ onVerify(code) }, enabled = !busy && code.isNotBlank()) { Text("Подтвердить") }
        TextButton(onBack, enabled = !busy) { Text("Назад ко входу") }
    }
}

private enum class Tab(val title: String) { HOME("Главная"), FEED("Лента"), PROFILE("Профиль"), MARKET("Маркет"), VPN("VPN") }

@Composable
private fun SignedInShell(viewModel: SyroroViewModel, busy: Boolean, error: String?, onOpenSite: () -> Unit) {
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    var adminOpen by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (adminOpen) "Админ-панель" else tab.title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // Sign-out waits for the auth action still running (the first load after sign-in).
            TextButton(viewModel::logout, enabled = !busy) { Text("Выйти") }
        }
        ErrorText(error, Modifier.padding(horizontal = 16.dp))
        Box(Modifier.weight(1f)) {
            when {
                adminOpen -> AdminScreen(viewModel)
                tab == Tab.HOME -> HomeScreen(viewModel)
                tab == Tab.FEED -> FeedScreen(viewModel)
                tab == Tab.PROFILE -> ProfileScreen(viewModel, onOpenSite) { adminOpen = true }
                tab == Tab.MARKET -> MarketScreen(viewModel)
                else -> VpnScreen(viewModel)
            }
        }
        NavigationBar {
            Tab.entries.forEach {
                NavigationBarItem(tab == it && !adminOpen, { tab = it; adminOpen = false }, icon = {}, label = { Text(it.title) })
            }
        }
    }
}

@Composable
private fun Form(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        Alignment.CenterHorizontally,
        content,
    )
}

@Composable
internal fun ErrorText(error: String?, modifier: Modifier = Modifier) {
    if (error != null) Text(error, modifier, color = MaterialTheme.colorScheme.error)
}

/** Shows a section's [LoadState]: progress, the content, or the message with a retry. */
@Composable
internal fun <T> Section(state: LoadState<T>, onRetry: () -> Unit, content: @Composable ColumnScope.(T) -> Unit) {
    when (state) {
        LoadState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        is LoadState.Ready -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            Arrangement.spacedBy(12.dp),
        ) { content(state.data) }
        is LoadState.Offline -> Failure(state.message, onRetry)
        is LoadState.Error -> Failure(state.message, onRetry)
    }
}

@Composable
private fun Failure(message: String, onRetry: () -> Unit) {
    Form {
        Text(message)
        Button(onRetry) { Text("Повторить") }
    }
}
