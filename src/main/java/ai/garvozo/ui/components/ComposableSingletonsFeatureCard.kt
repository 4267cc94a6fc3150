/*
 * Renders FeatureCard and FeatureChildToggle in sample states, each inside a 320 dp wide box with
 * 16 dp padding and a click handler that does nothing: an active card, an inactive one, a locked
 * one, and a column of toggles.
 */
package ai.garvozo.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun AiSummaryCardHighlighted() = Box(Modifier.padding(16.dp).width(320.dp)) {
    // Setting isActive to true is what marks this as the highlighted variant.
    FeatureCard(icon = Icons.Filled.AutoAwesome, label = "Resumo IA", description = "Gera um resumo estruturado da gravação", isActive = true, onClick = {})
}

@Composable
private fun AiSummaryCard() = Box(Modifier.padding(16.dp).width(320.dp)) {
    // Same content as the highlighted card; only the isActive flag differs.
    FeatureCard(icon = Icons.Filled.AutoAwesome, label = "Resumo IA", description = "Gera um resumo estruturado da gravação", isActive = false, onClick = {})
}

@Composable
private fun ProFeatureCard() = Box(Modifier.padding(16.dp).width(320.dp)) {
    // Passes isLocked = true together with isActive = false.
    FeatureCard(icon = Icons.Filled.AutoAwesome, label = "Recurso Pro", description = "Disponível no plano Pro", isActive = false, isLocked = true, onClick = {})
}

@Composable
private fun FeatureCardToggles() = Box(Modifier.padding(16.dp).width(320.dp)) {
    Column {
        // The empty trailing lambda fills FeatureChildToggle's last parameter with nothing.
        FeatureChildToggle(icon = Icons.Filled.CheckCircle, label = "Ativo com detalhe", isActive = true, detail = "Lista A", onClick = {}) {}
        // Leaves out detail and the trailing lambda, so their defaults apply.
        FeatureChildToggle(icon = Icons.Filled.CheckCircle, label = "Desativado", isActive = false, onClick = {})
    }
}
