/*
 * Defines the fixed set of document categories, each tied to a Compose string resource that holds
 * its display label.
 */
package ai.garvozo.feature.documents.model

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.ai_tools_category_dev
import garvozo.composeapp.generated.resources.ai_tools_category_general
import garvozo.composeapp.generated.resources.ai_tools_category_mgmt
import org.jetbrains.compose.resources.StringResource

/**
 * Declaration order sets each constant's ordinal and the order of entries.
 */
enum class DocumentCategory(val labelRes: StringResource) {
    GENERAL(Res.string.ai_tools_category_general),
    SOFTWARE_DEVELOPMENT(Res.string.ai_tools_category_dev),
    MANAGEMENT(Res.string.ai_tools_category_mgmt)
}
