package ai.garvozo.feature.record.service

import java.io.File

// ─── Job na fila de processamento ─────────────────────────────────────────────

data class ProcessingJob(
    val sessionId: String,
    val audioFile: File,
    /**
     * Lista ordenada de segmentos de áudio; por padrão contém apenas [audioFile].
     */
    val audioFiles: List<File> = listOf(audioFile),
    val status: JobStatus,
    val wantSummary: Boolean = true,
    val error: String? = null,
    val progress: Int = 0,
    /**
     * ID do modelo escolhido pelo usuário (ex: "whisper-small").
     */
    val modelId: String? = null,
    /**
     * Código do idioma do resumo (ex: "pt", "en", "es").
     */
    val summaryLanguage: String? = null,
    /**
     * Timestamp de quando o job entrou na fila.
     */
    val enqueuedAt: Long = System.currentTimeMillis(),
    /**
     * Marca o job como lento na fila.
     */
    val isSlow: Boolean = false,
    /**
     * Quando true, o job apenas anexa transcrições à sessão existente.
     */
    val appendOnly: Boolean = false,
    /**
     * Quando false, o job não dispara o resumo ao final.
     *
     * Default = `wantSummary`.
     */
    val triggerSummaryAfter: Boolean = wantSummary,
    /**
     * Quando true, o upload do áudio ao servidor fica diferido até o fim da
     * reunião.
     *
     * Default = false.
     */
    val systemUploadAtEnd: Boolean = false,
)
