package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * With no progress value the bar is indeterminate. It spans the full list width.
 */
internal val linearProgressItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

/**
 * The icon has no content description because the text beside it already labels the button for
 * accessibility.
 */
internal val searchButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
    Text("Buscar cliente")
}

internal val newClientTitleItem: @Composable LazyItemScope.() -> Unit = { SectionTitle("Nuevo cliente") }

internal val whatsAppCountryCodeText: @Composable () -> Unit = { Text("WhatsApp con codigo de pais") }

internal val countryLabel: @Composable () -> Unit = { Text("Pais") }

internal val registerButtonContent: @Composable RowScope.() -> Unit = { Text("Registrar cliente") }

/**
 * The label promises the draft is kept.
 */
internal val backButtonContent: @Composable RowScope.() -> Unit = { Text("Volver al chat y conservar borrador") }
