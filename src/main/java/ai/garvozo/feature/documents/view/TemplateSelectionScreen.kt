package ai.garvozo.feature.documents.view

import ai.garvozo.feature.documents.model.DOCUMENT_TEMPLATES
import ai.garvozo.feature.documents.model.DocumentCategory
import ai.garvozo.feature.documents.model.DocumentTemplate
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.ai_tools_btn_new
import garvozo.composeapp.generated.resources.ai_tools_custom_dialog_cancel
import garvozo.composeapp.generated.resources.cd_back
import garvozo.composeapp.generated.resources.quota_bar_credits_label
import garvozo.composeapp.generated.resources.quota_bar_credits_unlimited
import org.jetbrains.compose.resources.stringResource

/**
 * Full-screen picker of the document templates, grouped by category. Several may be chosen; each
 * costs [docGenerateCost] credits. [availableCredits] is -1 for unlimited. Generate hands the
 * chosen template types to [onGenerate] and is enabled only when something is chosen and the
 * credits cover it.
 */
@Composable
fun TemplateSelectionScreen(
    availableCredits: Int,
    docGenerateCost: Int,
    onCancel: () -> Unit,
    onGenerate: (List<String>) -> Unit,
) {
    var selected by remember { mutableStateOf(emptyList<String>()) }
    val totalCost = selected.size * docGenerateCost
    val affordable = availableCredits == -1 || totalCost <= availableCredits

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(Dimens.spacing_m), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onCancel) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.cd_back))
                }
                Spacer(Modifier.width(Dimens.spacing_s))
                Text(stringResource(Res.string.ai_tools_btn_new), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = Dimens.spacing_m),
                verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
            ) {
                DocumentCategory.entries.forEach { category ->
                    item(key = category.name) {
                        Text(
                            stringResource(category.labelRes),
                            modifier = Modifier.padding(top = Dimens.spacing_m),
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    items(DOCUMENT_TEMPLATES.filter { it.category == category }, key = { it.type }) { template ->
                        TemplateCard(template, checked = template.type in selected) {
                            selected = if (template.type in selected) selected - template.type else selected + template.type
                        }
                    }
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(Modifier.fillMaxWidth().padding(Dimens.spacing_m), verticalAlignment = Alignment.CenterVertically) {
                val credits = if (availableCredits == -1) stringResource(Res.string.quota_bar_credits_unlimited) else availableCredits.toString()
                Text(
                    "${stringResource(Res.string.quota_bar_credits_label)}: $credits",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (affordable) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onCancel) { Text(stringResource(Res.string.ai_tools_custom_dialog_cancel)) }
                Spacer(Modifier.width(Dimens.spacing_s))
                Button(onClick = { onGenerate(selected) }, enabled = selected.isNotEmpty() && affordable) {
                    Text("Generate ($totalCost credits)")
                }
            }
        }
    }
}

@Composable
private fun TemplateCard(template: DocumentTemplate, checked: Boolean, onToggle: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
        colors = CardDefaults.cardColors(
            containerColor = if (checked) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Row(Modifier.padding(Dimens.spacing_m), verticalAlignment = Alignment.CenterVertically) {
            Text(template.iconText, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.width(Dimens.spacing_m))
            Column(Modifier.weight(1f)) {
                Text(stringResource(template.nameRes), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(template.descriptionRes), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Checkbox(checked = checked, onCheckedChange = { onToggle() })
        }
    }
}
