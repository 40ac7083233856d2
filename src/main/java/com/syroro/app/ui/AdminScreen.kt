package com.syroro.app.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.syroro.app.SyroroViewModel
import com.syroro.app.domain.AdminRecord

/** Opened from the profile of an admin; loads the four admin lists each time it opens. */
@Composable
internal fun AdminScreen(viewModel: SyroroViewModel) {
    LaunchedEffect(Unit) { viewModel.loadAdmin() }
    val admin by viewModel.admin.collectAsState()
    Section(admin, viewModel::loadAdmin) { state ->
        Heading("Сводка")
        state.dashboard.forEach { ItemCard(it.title, it.subtitle, "") }
        Records("Пользователи", state.users, "users", "ban" to "Заблокировать", "unban" to "Разблокировать", viewModel)
        Records("Покупки", state.purchases, "purchases", "approve" to "Одобрить", "reject" to "Отклонить", viewModel)
        Records("Товары", state.products, "products", "update" to "Изменить", "delete" to "Удалить", viewModel)
        Button({ viewModel.adminMutation("products", "", "create") }) { Text("Добавить товар") }
    }
}

@Composable
private fun Records(
    title: String,
    records: List<AdminRecord>,
    section: String,
    first: Pair<String, String>,
    second: Pair<String, String>,
    viewModel: SyroroViewModel,
) {
    Heading(title)
    if (records.isEmpty()) Text("Пусто")
    records.forEach { record ->
        ItemCard(record.title, record.subtitle, "") {
            listOf(first, second).forEach { (action, label) ->
                TextButton({ viewModel.adminMutation(section, record.id, action) }) { Text(label) }
            }
        }
    }
}
