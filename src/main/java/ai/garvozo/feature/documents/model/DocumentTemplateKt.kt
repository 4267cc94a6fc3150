/*
 * Declares the fixed catalogue of document templates as one read-only list, pairing each string
 * type key with a category, name and description resources, and an icon. The JvmName annotation
 * fixes the JVM facade class name to DocumentTemplateKt; without it, this file would compile to
 * DocumentTemplateKtKt.
 */
@file:JvmName("DocumentTemplateKt")

package ai.garvozo.feature.documents.model

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.template_adr_desc
import garvozo.composeapp.generated.resources.template_adr_name
import garvozo.composeapp.generated.resources.template_ai_context_desc
import garvozo.composeapp.generated.resources.template_ai_context_name
import garvozo.composeapp.generated.resources.template_email_desc
import garvozo.composeapp.generated.resources.template_email_name
import garvozo.composeapp.generated.resources.template_minutes_desc
import garvozo.composeapp.generated.resources.template_minutes_name
import garvozo.composeapp.generated.resources.template_prd_desc
import garvozo.composeapp.generated.resources.template_prd_name
import garvozo.composeapp.generated.resources.template_sprint_planning_desc
import garvozo.composeapp.generated.resources.template_sprint_planning_name
import garvozo.composeapp.generated.resources.template_status_report_desc
import garvozo.composeapp.generated.resources.template_status_report_name

/**
 * Entries are grouped by category in enum order: two GENERAL, four SOFTWARE_DEVELOPMENT, then one
 * MANAGEMENT. listOf keeps this insertion order and does not reject duplicates, so nothing here
 * stops two entries from sharing a type string. Each iconText is a pair of UTF-16 surrogate
 * escapes, which makes one supplementary character with a String length of 2.
 */
val DOCUMENT_TEMPLATES = listOf(
    DocumentTemplate("EMAIL",             DocumentCategory.GENERAL,                Res.string.template_email_name,            Res.string.template_email_desc,            "\uD83D\uDCE7"),
    DocumentTemplate("MINUTES",           DocumentCategory.GENERAL,                Res.string.template_minutes_name,          Res.string.template_minutes_desc,          "\uD83D\uDCCB"),
    DocumentTemplate("AI_CONTEXT",        DocumentCategory.SOFTWARE_DEVELOPMENT,   Res.string.template_ai_context_name,      Res.string.template_ai_context_desc,       "\uD83E\uDD16"),
    DocumentTemplate("PRD",               DocumentCategory.SOFTWARE_DEVELOPMENT,   Res.string.template_prd_name,              Res.string.template_prd_desc,              "\uD83D\uDCDD"),
    DocumentTemplate("SPRINT_PLANNING",   DocumentCategory.SOFTWARE_DEVELOPMENT,   Res.string.template_sprint_planning_name,  Res.string.template_sprint_planning_desc,  "\uD83C\uDFC3"),
    DocumentTemplate("ADR",               DocumentCategory.SOFTWARE_DEVELOPMENT,   Res.string.template_adr_name,              Res.string.template_adr_desc,              "\uD83D\uDCD0"),
    DocumentTemplate("STATUS_REPORT",     DocumentCategory.MANAGEMENT,             Res.string.template_status_report_name,    Res.string.template_status_report_desc,    "\uD83D\uDCC8"),
)
