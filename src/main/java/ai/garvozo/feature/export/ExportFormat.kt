/*
 * Names the two export output formats, PDF and Markdown.
 */
package ai.garvozo.feature.export

enum class ExportFormat { PDF, MARKDOWN }
