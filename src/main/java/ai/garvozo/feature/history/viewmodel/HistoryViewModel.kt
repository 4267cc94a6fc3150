package ai.garvozo.feature.history.viewmodel

import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.history.data.SummaryDto
import ai.garvozo.feature.record.service.JobStatus
import ai.garvozo.feature.record.service.LocalProcessingManager
import ai.garvozo.feature.record.service.ProcessingJob
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.feature.workspace.data.WorkspaceRepository
import ai.garvozo.telemetry.analyticsCapture
import ai.garvozo.util.StorageUtils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.text.Normalizer

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.history_delete_success
import garvozo.composeapp.generated.resources.history_generate_summary_queued
import garvozo.composeapp.generated.resources.history_retry_started

/**
 * ViewModel de History. Maneja dos states (`list` y `detail`) en un solo
 * [HistoryState] para simplificar la comunicación con la UI.
 */
class HistoryViewModel(
    private val repo: HistoryRepository,
    private val localProcessingManager: LocalProcessingManager,
    private val workspaceRepo: WorkspaceRepository,
    private val settings: AppSettingsRepository,
    private val systemAudioUploadQueue: SystemAudioUploadQueue,
) : ViewModel() {

    private val _state = MutableStateFlow(HistoryState())
    val state: StateFlow<HistoryState> = _state.asStateFlow()

    private var listJob: Job? = null
    private var detailJob: Job? = null

    init {
        observeSummaries()

        // Observa el workspace activo y re-aplica los filtros al cambiar.
        viewModelScope.launch {
            // Every workspace change restarts the list collection, so the new workspace filter
            // applies to the latest data.
            settings.activeWorkspaceId.collect { activeId ->
                _state.update { it.copy(activeWorkspaceId = activeId) }
                reapplyFilter()
            }
        }
    }

    fun dispatch(intent: HistoryIntent) {
        when (intent) {
            is HistoryIntent.Refresh -> {
                analyticsCapture(
                    "history_list_refreshed",
                    mapOf("has_filters_applied" to hasAnyFilterApplied())
                )
                refreshList()
            }
            is HistoryIntent.OpenDetail -> {
                analyticsCapture(
                    "history_item_opened",
                    mapOf("summary_id" to intent.id)
                )
                openDetail(intent.id)
            }
            is HistoryIntent.CloseDetail -> closeDetail()
            is HistoryIntent.RemoveItemClicked -> showDeleteConfirm(intent.id)
            // history_item_deleted trackea solo el ID y status/language del
            // summary, no el title.
            is HistoryIntent.ConfirmRemoveItem -> {
                // The item is looked up before confirmDelete clears pendingDeleteId. After that
                // the id is gone. With no pending id, nothing is recorded and confirmDelete does
                // nothing.
                val pendingId = _state.value.pendingDeleteId
                if (pendingId != null) {
                    val pendingItem = (_state.value.list as? Resource.Success)
                        ?.data?.firstOrNull { it.id == pendingId }
                    analyticsCapture(
                        "history_item_deleted",
                        mapOf(
                            "summary_id" to pendingId,
                            "status" to pendingItem?.status,
                            "language" to pendingItem?.language,
                        )
                    )
                }
                confirmDelete()
            }
            is HistoryIntent.CancelRemoveItem -> cancelDelete()
            is HistoryIntent.UpdateSpeakerName -> updateSpeakerName(intent.speakerId, intent.newName)
            is HistoryIntent.RetryLoadDetail -> retryLoadDetail()
            is HistoryIntent.ClearMessage -> clearMessage()
            is HistoryIntent.RetryProcessing -> {
                // Capturar el status del summary ANTES del retry.
                val previewSummary = (_state.value.list as? Resource.Success)
                    ?.data?.firstOrNull { it.id == intent.id }
                // The status is read here, before retryProcessing may change it.
                analyticsCapture(
                    "retry_processing",
                    mapOf(
                        "summary_id" to intent.id,
                        "current_status" to previewSummary?.status,
                    )
                )
                retryProcessing(intent.id)
            }
            is HistoryIntent.GenerateSummary -> {
                // Tracking de generaciones de summary disparadas manualmente,
                // incluyendo si el summary estaba previamente en ERROR.
                val previewSummary = (_state.value.list as? Resource.Success)
                    ?.data?.firstOrNull { it.id == intent.summaryId }
                analyticsCapture(
                    "summary_generated_manually",
                    mapOf(
                        "summary_id" to intent.summaryId,
                        "was_previously_failed" to (previewSummary?.status == "ERROR"),
                        "summary_language" to previewSummary?.language,
                    )
                )
                generateSummary(intent.summaryId)
            }
            is HistoryIntent.ToggleCalendarPicker -> toggleCalendarPicker()
            is HistoryIntent.ApplyDateFilter -> applyDateFilter(intent.startDate, intent.endDate)
            is HistoryIntent.ClearDateFilter -> clearDateFilter()
            is HistoryIntent.StopPolling -> {
                repo.stopPolling()
            }
            is HistoryIntent.SelectItem -> {
                // Tap en una fila: sólo actualiza `selectedId`, sin cargar
                // el detalle.
                _state.value = _state.value.copy(selectedId = intent.id)
            }
            is HistoryIntent.MoveSession -> {
                analyticsCapture(
                    "session_moved_workspace",
                    mapOf(
                        "summary_id" to intent.summaryId,
                        "target_workspace_id" to intent.targetWorkspaceId,
                    )
                )
                moveSession(intent.summaryId, intent.targetWorkspaceId, intent.targetWorkspaceName)
            }
            is HistoryIntent.ClearLastMovedSession -> {
                _state.value = _state.value.copy(lastMovedSession = null)
            }
            // Filtros combinables client-side: búsqueda, status, duración,
            // idioma, features, sentiment y transcription mode.
            is HistoryIntent.SetSearchQuery -> {
                // Only the query length is recorded, never its text.
                analyticsCapture(
                    "search_query_updated",
                    mapOf("query_length" to intent.query.length)
                )
                setSearchQuery(intent.query)
            }
            is HistoryIntent.SetStatusFilter -> {
                analyticsCapture(
                    "status_filter_applied",
                    mapOf(
                        "status_buckets" to intent.buckets.map { it.name },
                        "count" to intent.buckets.size,
                    )
                )
                updateAndReapply { it.copy(statusFilter = intent.buckets) }
            }
            is HistoryIntent.SetDurationFilter -> {
                analyticsCapture(
                    "duration_filter_applied",
                    mapOf("duration_bracket" to intent.bucket?.name)
                )
                updateAndReapply { it.copy(durationFilter = intent.bucket) }
            }
            is HistoryIntent.SetLanguageFilter -> {
                analyticsCapture(
                    "language_filter_applied",
                    mapOf("language_code" to intent.language)
                )
                updateAndReapply { it.copy(languageFilter = intent.language) }
            }
            is HistoryIntent.SetFeaturesFilter -> {
                analyticsCapture(
                    "features_filter_applied",
                    mapOf(
                        "features" to intent.features.map { it.name },
                        "count" to intent.features.size,
                    )
                )
                updateAndReapply { it.copy(featuresFilter = intent.features) }
            }
            is HistoryIntent.SetSentimentFilter -> {
                analyticsCapture(
                    "sentiment_filter_applied",
                    mapOf("sentiment_value" to intent.sentiment)
                )
                updateAndReapply { it.copy(sentimentFilter = intent.sentiment) }
            }
            is HistoryIntent.SetTranscriptionModeFilter -> {
                analyticsCapture(
                    "transcription_mode_filter_applied",
                    mapOf("mode" to intent.mode?.sourceValue)
                )
                updateAndReapply { it.copy(transcriptionModeFilter = intent.mode) }
            }
            HistoryIntent.ClearAllFilters -> {
                analyticsCapture("all_filters_cleared")
                updateAndReapply {
                    it.copy(
                        dateFilterStart = null,
                        dateFilterEnd = null,
                        searchQuery = "",
                        statusFilter = emptySet(),
                        durationFilter = null,
                        languageFilter = null,
                        featuresFilter = emptySet(),
                        sentimentFilter = null,
                        transcriptionModeFilter = null,
                    )
                }
            }
        }
    }

    /**
     * True si el usuario aplicó algún filtro — útil para contextualizar
     * eventos como `history_list_refreshed`.
     */
    private fun hasAnyFilterApplied(): Boolean {
        val s = _state.value
        // Blank search text does not count as a filter, matching applySearchFilter.
        return s.searchQuery.isNotBlank() ||
            s.dateFilterStart != null ||
            s.dateFilterEnd != null ||
            s.statusFilter.isNotEmpty() ||
            s.durationFilter != null ||
            s.languageFilter != null ||
            s.featuresFilter.isNotEmpty() ||
            s.sentimentFilter != null ||
            s.transcriptionModeFilter != null
    }

    /**
     * Activa polling inteligente: sigue mientras la lista tenga al menos
     * un summary en un estado transient (PROCESSING/TRANSCRIBING/etc).
     * No hace nada si ya hay polling activo.
     */
    private fun startSmartPolling() {
        if (repo.isPolling()) return
        // The repository evaluates the predicate against the current state each time it asks, so
        // polling ends once no listed item is transient.
        repo.startSmartPolling({ hasTransientItems() })
    }

    private fun hasTransientItems(): Boolean {
        val current = (_state.value.list as? Resource.Success)?.data ?: return false
        // Statuses are compared exactly as received, with no case folding, unlike the in-flight
        // check. A list that is not loaded, or is an error, reports no transient items and lets
        // polling stop.
        return current.any { it.status in TRANSIENT_STATUSES }
    }

    /**
     * Reintenta el procesamiento de un summary. No hace nada si el
     * summary ya está en vuelo o si hay una generación en curso.
     *
     * Rutas:
     *  1) Si SystemAudioUploadQueue tiene la sesión pendiente, re-encola
     *     el upload.
     *  2) Si el status es RETRYABLE_ERROR, pide el reproceso al backend.
     *  3) Si no, reintenta el procesamiento local.
     */
    private fun retryProcessing(id: String) {
        val currentList = (state.value.list as? Resource.Success)?.data ?: return
        val summary = currentList.firstOrNull { it.id == id } ?: return
        val normalizedStatus = summary.status.uppercase()
        // The status is upper-cased before this check, so "retrying" also blocks.
        // isGeneratingSummary also blocks any retry while a manual generation or cloud reprocess
        // is running.
        if (normalizedStatus in IN_FLIGHT_STATUSES || _state.value.isGeneratingSummary) return

        // This only affects the on-device route.
        val wantSummary = !summary.type.equals("TRANSCRIPT_ONLY", ignoreCase = true)

        // ruta 1) audio pendiente en la queue de uploads.
        val sessionIdForQueue = summary.sessionId
        // Route order matters. A pending upload wins even when the status is RETRYABLE_ERROR, so
        // that item is re-queued locally and no backend reprocess is requested.
        val hasPendingUpload = systemAudioUploadQueue.pendingUploadSessionIds().contains(sessionIdForQueue)
        if (hasPendingUpload) {
            systemAudioUploadQueue.retry(sessionIdForQueue)
            _state.update { it.copy(userMessage = UiMessage.Resource(Res.string.history_retry_started)) }
            return
        }

        // ruta 2) cloud retry para RETRYABLE_ERROR.
        if (summary.status.equals("RETRYABLE_ERROR", ignoreCase = true)) {
            // The flag is set before launching, so a second tap that arrives before the coroutine
            // runs is already rejected by the guard above.
            _state.update { it.copy(isGeneratingSummary = true) }
            viewModelScope.launch {
                val result = repo.reprocessSummary(id)
                _state.update {
                    it.copy(
                        isGeneratingSummary = false,
                        userMessage = when (result) {
                            is Resource.Success -> UiMessage.Resource(Res.string.history_retry_started)
                            is Resource.Error -> result.message
                            is Resource.Loading -> null
                        },
                    )
                }
                // The list is only refreshed after the backend accepts the reprocess.
                if (result is Resource.Success) {
                    refreshList()
                }
            }
            return
        }

        // ruta 3) reproceso on-device.
        localProcessingManager.retryLocalProcessing(summary.sessionId, wantSummary)
        _state.update { it.copy(userMessage = UiMessage.Resource(Res.string.history_retry_started)) }
    }

    /**
     * Generación manual de summary vía el repositorio.
     *
     * In-flight guard: si el status ya está en cola/generando/reintentando,
     * o hay una generación en curso, no se envía de nuevo.
     */
    private fun generateSummary(summaryId: String) {
        val currentList = (state.value.list as? Resource.Success)?.data
        val summary = currentList?.firstOrNull { it.id == summaryId }
        if (summary == null) {
            println("[HistoryVM] GenerateSummary: summary $summaryId not found in list — no-op")
            return
        }

        val normalizedStatus = summary.status.uppercase()
        if (normalizedStatus in IN_FLIGHT_STATUSES || _state.value.isGeneratingSummary) {
            println(
                "[HistoryVM] GenerateSummary: summary $summaryId already in flight " +
                    "(status=${summary.status}, isGenerating=${_state.value.isGeneratingSummary}) — no-op"
            )
            return
        }

        _state.update { it.copy(isGeneratingSummary = true) }
        println(
            "[HistoryVM] GenerateSummary: dispatching for summary $summaryId " +
                "(status=${summary.status})"
        )

        viewModelScope.launch {
            val result = repo.requestSummaryGeneration(summaryId)
            println("[HistoryVM] GenerateSummary: result for $summaryId = $result")
            when (result) {
                is Resource.Success -> {
                    _state.update {
                        it.copy(
                            isGeneratingSummary = false,
                            userMessage = UiMessage.Resource(Res.string.history_generate_summary_queued),
                        )
                    }
                    repo.refresh()
                    // The guard inside startSmartPolling avoids a second polling loop if one is
                    // already running.
                    startSmartPolling()
                }
                is Resource.Error -> {
                    _state.update {
                        it.copy(
                            isGeneratingSummary = false,
                            userMessage = result.message,
                        )
                    }
                }
                Resource.Loading -> Unit
            }
        }
    }

    // --------- date filter handlers ---------

    private fun toggleCalendarPicker() {
        _state.update { it.copy(showCalendarPicker = !it.showCalendarPicker) }
    }

    private fun applyDateFilter(startDate: LocalDate?, endDate: LocalDate?) {
        _state.update {
            it.copy(
                dateFilterStart = startDate,
                dateFilterEnd = endDate,
                showCalendarPicker = false,
            )
        }
        // El filter se aplica client-side; reaplicamos sobre la lista actual.
        reapplyFilter()
    }

    private fun clearDateFilter() {
        _state.update {
            it.copy(
                dateFilterStart = null,
                dateFilterEnd = null,
                showCalendarPicker = false,
            )
        }
        reapplyFilter()
    }

    /**
     * Re-emite la última lista bruta con el filter aplicado. Como
     * `observeSummaries` usa `combine`, simplemente disparar la cancelación
     * y el re-suscribe refresca todo.
     */
    private fun reapplyFilter() {
        observeSummaries()
    }

    // --------- core handlers ---------

    private fun clearMessage() {
        _state.update { it.copy(userMessage = null) }
    }

    private fun refreshList() {
        viewModelScope.launch { repo.refresh() }
    }

    /**
     * Combina `repo.summaries` con [LocalProcessingManager.jobs] y aplica
     * los filtros client-side. `combine` re-emite cada vez que cualquiera
     * de los dos flujos cambia.
     */
    private fun observeSummaries() {
        // Filters are read from _state while each combined emission is processed, not captured
        // when collection starts. A filter change therefore only shows up once this collection is
        // cancelled and started again, which is how reapplyFilter works. Cancelling first keeps a
        // single collector writing `list`.
        listJob?.cancel()
        listJob = viewModelScope.launch {
            combine(
                repo.summaries,
                localProcessingManager.jobs,
            ) { backend, localJobs -> backend to localJobs }
                .collect { (backend, localJobs) ->
                    _state.update { current ->
                        current.copy(
                            list = mergeLocalJobs(backend, localJobs),
                        )
                    }
                    // Checking isPolling keeps repeated emissions from starting a second polling loop.
                    if (hasTransientItems() && !repo.isPolling()) {
                        startSmartPolling()
                    }
                }
        }
    }

    /**
     * Merges local job state into the server summary list: jobs that have not yet
     * completed on-device are rendered with their in-progress status; entries in
     * ERROR state are marked with `canRetry` when their local audio files still exist.
     */
    private fun mergeLocalJobs(serverRes: Resource<List<SummaryDto>>, localJobs: List<ProcessingJob>): Resource<List<SummaryDto>> {
        if (serverRes is Resource.Success) {
            val updatedList = serverRes.data.map { item ->
                val localJob = localJobs.find { it.sessionId == item.sessionId }
                // A COMPLETED local job defers to the server's own status.
                if (localJob != null && localJob.status != JobStatus.COMPLETED) {
                    item.copy(
                        status = when (localJob.status) {
                            JobStatus.PENDING, JobStatus.TRANSCRIBING,
                            JobStatus.DIARIZING -> "TRANSCRIBING_LOCAL"

                            JobStatus.UPLOADING -> "UPLOADING_TRANSCRIPT"
                            // These ERROR entries skip the retry check below, because that branch runs
                            // only without an unfinished local job.
                            JobStatus.FAILED,
                            JobStatus.FILE_NOT_FOUND -> "ERROR"

                            // Never reached after the check above; listed only to keep the when
                            // exhaustive.
                            JobStatus.COMPLETED -> item.status
                        },
                        progress = localJob.progress,
                        isSlow = localJob.isSlow
                    )
                } else if (item.status == "ERROR" || item.error != null) {
                    val recordingsDir = StorageUtils.recordingsDir
                    val sysFile = java.io.File(recordingsDir, "session_${item.sessionId}_system.ogg")
                    val micFile = java.io.File(recordingsDir, "session_${item.sessionId}_mic.ogg")
                    // Either track is enough, but an empty file does not count: a 0-byte system file
                    // with a 10-byte mic file still gives canRetry.
                    val canRetry = (sysFile.exists() && sysFile.length() > 0) || (micFile.exists() && micFile.length() > 0)
                    if (canRetry) item.copy(canRetry = true) else item
                } else {
                    item
                }
            }
            // Keep the active date filter applied
            val filteredList = applyDateFilterToList(updatedList)
            return Resource.Success(filteredList)
        } else {
            // Loading and Error pass through without merging or date filtering.
            return serverRes
        }
    }

    private fun openDetail(id: String) {
        // Cancela el job previo y lanza las cargas del detalle en paralelo.
        detailJob?.cancel()
        _state.update {
            it.copy(
                selectedId = id,
                detail = Resource.Loading,
                matches = Resource.Loading,
                timeline = Resource.Loading,
                transcript = Resource.Loading,
            )
        }
        // All four loads are children of detailJob, so cancelling it stops every one.
        detailJob = viewModelScope.launch {
            // Cada carga actualiza su campo del state independientemente
            // al completar.
            launch { loadSummaryDetail(id) }
            launch { loadKeywordMatches(id) }
            launch { loadTimeline(id) }
            launch { loadSegments(id) }
        }
    }

    /** Collects session detail from repository. */
    private suspend fun loadSummaryDetail(id: String) {
        // Suspends until the repository flow completes; every emission, including Loading and
        // Error, replaces the detail outright.
        repo.getSummary(id).collect { res -> _state.update { it.copy(detail = res) } }
    }

    /** Collects keyword matches from repository. */
    private suspend fun loadKeywordMatches(id: String) {
        // Suspends until the repository flow completes; Loading and Error are stored as they
        // come, so the UI sees every matches state.
        repo.getMatches(id).collect { res -> _state.update { it.copy(matches = res) } }
    }

    /** Collects partial summaries timeline from repository. */
    private suspend fun loadTimeline(id: String) {
        // Suspends until the repository flow completes; every emission, Loading and Error
        // included, replaces the timeline outright.
        repo.getTimeline(id).collect { res -> _state.update { it.copy(timeline = res) } }
    }

    private suspend fun loadSegments(id: String) {
        // collect suspends until the repository flow ends; each emitted Resource replaces
        // transcript.
        repo.getTranscriptSegments(id).collect { res ->
            _state.value = _state.value.copy(transcript = res)
        }
    }

    /** Reintento del detail — re-abre el detalle seleccionado. */
    private fun retryLoadDetail() {
        // Without a selected id there is nothing to reload.
        val id = _state.value.selectedId ?: return
        openDetail(id)
    }

    private fun closeDetail() {
        // Cancelling first stops late results from filling `detail` again after it has been
        // closed.
        detailJob?.cancel()
        detailJob = null
        _state.update {
            it.copy(
                selectedId = null,
                detail = null,
            )
        }
    }

    private fun showDeleteConfirm(id: String) {
        _state.update { it.copy(pendingDeleteId = id, showDeleteConfirm = true) }
    }

    private fun cancelDelete() {
        _state.update { it.copy(pendingDeleteId = null, showDeleteConfirm = false) }
    }

    private fun confirmDelete() {
        val id = _state.value.pendingDeleteId ?: return
        // The dialog state is cleared before the request, so the confirmation closes whether the
        // delete succeeds or fails.
        _state.update { it.copy(pendingDeleteId = null, showDeleteConfirm = false) }

        // Cancelar el job local antes de pegarle al backend.
        val currentList = (_state.value.list as? Resource.Success)?.data ?: emptyList()
        val removedDto = currentList.firstOrNull { it.id == id }
        // Only items with a session id have a local job to cancel.
        removedDto?.sessionId?.let { localProcessingManager.cancelJob(it) }

        viewModelScope.launch {
            repo.deleteSummary(id).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // Quita el item de la lista; si el detalle abierto
                        // era el item borrado, lo limpiamos.
                        _state.update { st ->
                            val newDetail = if (st.selectedId == id) null else st.detail
                            st.copy(
                                list = Resource.Success(currentList.filterNot { it.id == id }),
                                detail = newDetail,
                                selectedId = if (st.selectedId == id) null else st.selectedId,
                                isDeleting = false,
                                userMessage = UiMessage.Resource(Res.string.history_delete_success),
                            )
                        }
                        // Refreshes from the server even after success, so the locally trimmed list is
                        // later replaced by repository data.
                        repo.refresh()
                    }
                    is Resource.Error -> {
                        _state.update {
                            it.copy(
                                list = Resource.Success(currentList),
                                isDeleting = false,
                                userMessage = result.message,
                            )
                        }
                        // Refreshes after a failure as well, just as on success.
                        repo.refresh()
                    }
                    // Loading only raises the flag; the list and message stay untouched.
                    Resource.Loading -> _state.update { it.copy(isDeleting = true) }
                }
            }
        }
    }

    // --------- filter helpers ---------

    /**
     * Aplica todos los filtros client-side sobre la lista bruta.
     *
     * Orden: workspace → date → status → duration → language → features
     * → sentiment → mode → query.
     */
    private fun applyDateFilterToList(items: List<SummaryDto>): List<SummaryDto> {
        val workspaceFiltered = applyWorkspaceFilterToList(items)
        val dateFiltered = applyDateFilter(workspaceFiltered)
        val statusFiltered = applyStatusFilter(dateFiltered)
        val durationFiltered = applyDurationFilter(statusFiltered)
        val languageFiltered = applyLanguageFilter(durationFiltered)
        val featuresFiltered = applyFeaturesFilter(languageFiltered)
        val sentimentFiltered = applySentimentFilter(featuresFiltered)
        val modeFiltered = applyTranscriptionModeFilter(sentimentFiltered)
        return applySearchFilter(modeFiltered)
    }

    private fun applyStatusFilter(items: List<SummaryDto>): List<SummaryDto> {
        val buckets = _state.value.statusFilter
        if (buckets.isEmpty()) return items
        return items.filter { statusBucketOf(it) in buckets }
    }

    /**
     * Only COMPLETED maps to COMPLETED. Three error spellings map to ERROR. Every other status,
     * including unknown ones, counts as PROCESSING.
     */
    private fun statusBucketOf(item: SummaryDto): StatusBucket = when {
        item.status.equals("COMPLETED", ignoreCase = true) -> StatusBucket.COMPLETED
        item.status.equals("ERROR", ignoreCase = true) -> StatusBucket.ERROR
        item.status.equals("SUMMARY_FAILED", ignoreCase = true) -> StatusBucket.ERROR
        item.status.equals("RETRYABLE_ERROR", ignoreCase = true) -> StatusBucket.ERROR
        else -> StatusBucket.PROCESSING
    }

    private fun applyDurationFilter(items: List<SummaryDto>): List<SummaryDto> {
        val bucket = _state.value.durationFilter ?: return items
        return items.filter { item ->
            val mins = durationMinutes(item) ?: return@filter false
            // The minimum is inclusive and the maximum exclusive. A null maximum means open-ended.
            // For a 15–30 bracket, 15 minutes passes and 30 does not. Items with no computable
            // duration never pass when a bracket is set.
            mins >= bucket.minMinutes &&
                (bucket.maxMinutesExclusive == null || mins < bucket.maxMinutesExclusive)
        }
    }

    /**
     * Calcula la duración real de la sesión a partir de las timestamps
     * ISO 8601 que expone el backend. Si alguno falta / no parsea,
     * devolvemos `null` y el item se excluye del filtro de duración.
     */
    private fun durationMinutes(item: SummaryDto): Long? {
        val start = item.callStartedAt ?: return null
        val end = item.callEndedAt ?: return null
        return runCatching {
            val startInstant = java.time.Instant.parse(start)
            val endInstant = java.time.Instant.parse(end)
            // toMinutes truncates, so 59 min 59 s counts as 59. An end before the start gives a
            // negative value.
            java.time.Duration.between(startInstant, endInstant).toMinutes()
        }.getOrNull()
    }

    private fun applyLanguageFilter(items: List<SummaryDto>): List<SummaryDto> {
        // Both sides are trimmed and lower-cased, so " EN" selects an item tagged "en". The item
        // passes if any one of its detected languages matches.
        val wanted = _state.value.languageFilter?.trim()?.lowercase() ?: return items
        return items.filter { item ->
            item.detectedLanguages.any { it.trim().lowercase() == wanted }
        }
    }

    private fun applyFeaturesFilter(items: List<SummaryDto>): List<SummaryDto> {
        val required = _state.value.featuresFilter
        if (required.isEmpty()) return items
        // Every selected feature must be present, so the checks combine with AND. An empty
        // selection lets everything through.
        return items.filter { item -> required.all { hasFeature(item, it) } }
    }

    private fun hasFeature(item: SummaryDto, feature: FeatureRequirement): Boolean = when (feature) {
        // A TRANSCRIPT_ONLY item never counts as having a summary, even if its summary text is
        // non-blank.
        FeatureRequirement.HAS_SUMMARY ->
            item.summary?.isNotBlank() == true &&
                !item.type.equals("TRANSCRIPT_ONLY", ignoreCase = true)
        FeatureRequirement.HAS_TRANSCRIPT ->
            item.transcript?.isNotBlank() == true || item.hasPreExistingTranscript == true
        FeatureRequirement.HAS_DOCUMENTS ->
            item.documentCount > 0
        FeatureRequirement.HAS_LIVE_CONTEXT ->
            item.partialSummaryCount > 0
    }

    private fun applySentimentFilter(items: List<SummaryDto>): List<SummaryDto> {
        val wanted = _state.value.sentimentFilter ?: return items
        // Only the item's value is trimmed, and the comparison ignores case. An item with no
        // sentiment never matches.
        return items.filter { it.sentiment?.trim().equals(wanted, ignoreCase = true) }
    }

    private fun applyTranscriptionModeFilter(items: List<SummaryDto>): List<SummaryDto> {
        val mode = _state.value.transcriptionModeFilter ?: return items
        return items.filter {
            // An item with no transcription source never matches a selected mode.
            it.transcriptionSource?.trim().equals(mode.sourceValue, ignoreCase = true)
        }
    }

    /**
     * Wrapper uniforme para los handlers de filtro client-side: aplica
     * la mutación al state y reaplica el filter en una sola llamada.
     */
    private fun updateAndReapply(mutation: (HistoryState) -> HistoryState) {
        _state.value = mutation(_state.value)
        reapplyFilter()
    }

    /**
     * Filtro por workspace activo: un item pasa si su `workspaceId`
     * es `null` o igual al workspace activo.
     *
     * Si no hay workspace activo seteado (`null`), pasan todos los items.
     */
    private fun applyWorkspaceFilterToList(items: List<SummaryDto>): List<SummaryDto> {
        val activeWorkspaceId = _state.value.activeWorkspaceId ?: return items
        // Items without a workspace stay visible in every workspace.
        return items.filter { item ->
            item.workspaceId == null || item.workspaceId == activeWorkspaceId
        }
    }

    private fun applyDateFilter(items: List<SummaryDto>): List<SummaryDto> {
        val start = _state.value.dateFilterStart ?: return items
        // A missing end date makes the range a single day. With only a start picked, only items
        // whose local date equals that start pass. Both ends are inclusive.
        val end = _state.value.dateFilterEnd ?: start
        return items.filter { item ->
            val date = (item.callStartedAt ?: item.createdAt).let { iso ->
                // Parsing defensivo: si el ISO falla, no descartamos (mejor
                // mostrar de más que de menos).
                runCatching {
                    // Instant.parse only accepts an ISO instant with a zone or offset. The instant
                    // is then moved to the device's default zone, so a call just after midnight
                    // UTC can fall on the previous or next local day. If parsing fails the item is
                    // kept, not dropped.
                    java.time.Instant.parse(iso)
                        .atZone(java.time.ZoneId.systemDefault())
                        .toLocalDate()
                        .let { LocalDate(it.year, it.monthValue, it.dayOfMonth) }
                }.getOrDefault(null) ?: return@filter true
            }
            date in (start..end)
        }
    }

    // ─── Búsqueda local ──────────────────

    /**
     * Aplica el filtro de búsqueda acumulado en [HistoryState.searchQuery].
     *
     * Comportamiento:
     * - Vacío / solo whitespace → no filtra.
     * - Case-insensitive, sin acentos (NFD → strip combining marks).
     * - Busca en `title`, `summary` y en `topics.title`.
     * - OR, no AND: una sesión matchea si CUALQUIERA de los campos
     *   contiene la aguja.
     * - Sin prefix matching — substring completo.
     */
    private fun applySearchFilter(items: List<SummaryDto>): List<SummaryDto> {
        val rawQuery = _state.value.searchQuery.trim()
        // A query of only spaces filters nothing, and surrounding spaces are never part of the
        // needle.
        if (rawQuery.isEmpty()) return items

        val normalizedQuery = normalizeForSearch(rawQuery)
        return items.filter { item ->
            matchesSearch(item, normalizedQuery)
        }
    }

    /**
     * True si el needle `normalizedQuery` aparece en title, summary o
     * algún topic. Todos los campos se normalizan por acentos y
     * case antes de comparar; los campos null no matchean.
     */
    private fun matchesSearch(item: SummaryDto, normalizedQuery: String): Boolean {
        val haystacks = sequenceOf(
            item.title,
            item.summary,
        ) + item.topics.asSequence().map { it.title }

        // Null fields are skipped. The query was normalized once, and each field is normalized
        // here, so "REUNION" finds "Reunión".
        return haystacks.any { it != null && normalizeForSearch(it).contains(normalizedQuery) }
    }

    /**
     * Normaliza un string para búsqueda: descompone acentos (NFD),
     * elimina los combining marks (rangos U+0300..U+036F) y
     * baja a lowercase. Resultado: "Reunión" → "reunion".
     */
    private fun normalizeForSearch(value: String): String {
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        return DIACRITICS_REGEX.replace(decomposed, "")
            .lowercase()
    }

    /**
     * Almacena la query actual en el state y reaplica el filtro. No hace
     * nada si la query no cambió.
     */
    private fun setSearchQuery(query: String) {
        // The raw text is compared, so adding a trailing space still triggers another filter pass.
        if (query == _state.value.searchQuery) return
        _state.update { it.copy(searchQuery = query) }
        reapplyFilter()
    }

    // ─── Move session ────────────────────────────

    /**
     * Mueve una sesión a otro workspace.
     *
     * Optimistic UI: actualizamos el `workspaceId` del item localmente
     * ANTES del roundtrip.
     *
     * Side-effect: setea `lastMovedSession` para que el screen pueda
     * mostrar el snackbar. No lo limpiamos automáticamente — lo limpia
     * el screen tras consumirlo.
     */
    private fun moveSession(
        summaryId: String,
        targetWorkspaceId: String,
        targetWorkspaceName: String,
    ) {
        val currentList = (_state.value.list as? Resource.Success)?.data ?: return
        val summary = currentList.firstOrNull { it.id == summaryId } ?: return
        // The item's own workspace wins, and the active one is only a fallback. If both are null
        // the move is not attempted.
        val sourceWorkspaceId = summary.workspaceId ?: _state.value.activeWorkspaceId ?: return
        if (sourceWorkspaceId == targetWorkspaceId) return  // no-op, usuario tap-eo el actual

        // Optimistic local update.
        val updatedList = currentList.map {
            if (it.id == summaryId) it.copy(workspaceId = targetWorkspaceId) else it
        }
        // Re-aplicar los filtros para mantener consistencia con
        // el path normal del Combine.
        val reFiltered = applyDateFilterToList(updatedList)
        _state.update {
            it.copy(
                list = Resource.Success(reFiltered),
                lastMovedSession = MovedSession(
                    summaryId,
                    targetWorkspaceId,
                    targetWorkspaceName,
                ),
            )
        }

        viewModelScope.launch {
            workspaceRepo.moveSession(summaryId, targetWorkspaceId).collect { result ->
                when (result) {
                    // The repository's list still holds the old workspace, and every new emission
                    // is filtered from it, so it is reloaded.
                    is Resource.Success -> repo.refresh()
                    is Resource.Error -> {
                        // Rollback — restauramos la lista original, through the date filter so
                        // the restored view matches the active filter.
                        _state.update {
                            it.copy(
                                list = Resource.Success(applyDateFilterToList(currentList)),
                                userMessage = result.message,
                                lastMovedSession = null,
                            )
                        }
                    }
                    is Resource.Loading -> Unit
                }
            }
        }
    }

    /**
     * Actualiza el nombre de un hablante en el [SummaryDto] localmente
     * y persiste el cambio vía el repositorio. Actualiza optimísticamente
     * el estado para reflejar el nuevo nombre inmediatamente en la UI.
     */
    private fun updateSpeakerName(speakerId: Int, newName: String) {
        val currentDetail = (_state.value.detail as? Resource.Success)?.data ?: return
        // Speaker ids are stored as string keys. Renaming speaker 2 to "Host" sends the JSON
        // object {"2":"Host"} with every other existing name included.
        val updatedNames = currentDetail.speakerNames.toMutableMap().apply {
            put(speakerId.toString(), newName)
        }
        val updatedDetail = currentDetail.copy(speakerNames = updatedNames)
        _state.update { it.copy(detail = Resource.Success(updatedDetail)) }

        // Disparamos el cambio en el backend
        viewModelScope.launch {
            // The flow is collected only to run the request. Its result is not written to state,
            // so the local rename stays as it is.
            repo.updateSpeakerNames(
                currentDetail.id,
                Json.encodeToString(
                    MapSerializer(
                        String.serializer(),
                        String.serializer(),
                    ),
                    updatedNames,
                ),
            ).collect { }
        }
    }

    companion object {
        private val TRANSIENT_STATUSES = setOf(
            "RECORDING", "PROCESSING", "TRANSCRIBING_LOCAL",
            "DIARIZING_LOCAL", "UPLOADING_TRANSCRIPT", "UPLOADING_AUDIO",
            "TRANSCRIBING_CLOUD",
            "SUMMARY_QUEUED",
            "GENERATING_SUMMARY", "RETRYING",
            "OPEN",
        )
        /**
         * All of these are also transient. They are the statuses during which a new generation or
         * retry must not be sent.
         */
        private val IN_FLIGHT_STATUSES = setOf(
            "SUMMARY_QUEUED", "GENERATING_SUMMARY", "RETRYING",
        )
        /**
         * This is the Unicode combining diacritical marks block that NFD splits off accented
         * letters.
         */
        private val DIACRITICS_REGEX = Regex("[\\u0300-\\u036f]")
    }
}
