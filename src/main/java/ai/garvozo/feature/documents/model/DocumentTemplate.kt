/*
 * Holds one template's string type key, its category, its name and description resources, and its
 * icon text.
 */
package ai.garvozo.feature.documents.model

import org.jetbrains.compose.resources.StringResource

data class DocumentTemplate(
    val type: String,
    val category: DocumentCategory,
    val nameRes: StringResource,
    val descriptionRes: StringResource,
    val iconText: String,
)
