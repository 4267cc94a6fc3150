package ai.garvozo.feature.record.service

enum class JobStatus {
    PENDING,        // Na fila aguardando processamento
    TRANSCRIBING,   // Transcrevendo
    DIARIZING,      // Identificando os falantes
    UPLOADING,      // Enviando resultado para o servidor
    COMPLETED,      // Concluído com sucesso
    FAILED,         // Falhou
    /**
     * Kept apart from FAILED so a missing audio file is reported distinctly.
     */
    FILE_NOT_FOUND  // Arquivo não encontrado para processar
}
