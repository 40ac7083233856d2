/*
 * Hosts the Compose UI: it lazily builds the dependency container, gets a view model from it, and
 * renders the themed app with a callback that opens LiveSiteActivity.
 */
package com.syroro.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.syroro.app.data.AppContainer
import com.syroro.app.ui.SyroroApp
import com.syroro.app.ui.theme.SyroroTheme

class MainActivity : ComponentActivity() {
    private val container by lazy { AppContainer(applicationContext) }
    /**
     * The factory reads both repositories from the container, so the container is created when the
     * view model is first requested.
     */
    private val viewModel: SyroroViewModel by viewModels { SyroroViewModel.Factory(container.repository, container.authRepository) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { SyroroTheme { SyroroApp(viewModel, { startActivity(Intent(this, LiveSiteActivity::class.java)) }) } }
    }
}
