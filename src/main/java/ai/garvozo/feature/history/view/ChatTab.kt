/*
 * Renders one session's chat tab in Compose: when locked it shows an upgrade prompt and stops,
 * otherwise it collects ChatViewModel state, loads the thread for sessionId and lays out the
 * transcript, error line, credit total and input bar. User actions leave only as ChatIntent
 * dispatches (LoadThread, SetInput, Send, ClearThread), and results come back only through the
 * collected state. Any emission on viewModel.events scrolls the list to its newest item.
 * ChatInputBar keeps a local TextFieldValue mirrored from state.input so Shift+Enter can insert a
 * newline at the cursor while plain Enter sends. Messages whose role is "user" render as plain
 * right-aligned text, and all others render as left-aligned markdown.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.chat.ChatMessageDto
import ai.garvozo.feature.chat.viewmodel.ChatIntent
import ai.garvozo.feature.chat.viewmodel.ChatViewModel
import ai.garvozo.ui.asString
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.CardSurface
import ai.garvozo.ui.theme.ErrorColor
import ai.garvozo.ui.theme.MainText
import ai.garvozo.ui.theme.PrimaryAccent
import ai.garvozo.ui.theme.SecondaryText
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.chat_cd_send
import garvozo.composeapp.generated.resources.chat_cost_per_message
import garvozo.composeapp.generated.resources.chat_empty_subtitle
import garvozo.composeapp.generated.resources.chat_empty_title
import garvozo.composeapp.generated.resources.chat_input_placeholder
import garvozo.composeapp.generated.resources.chat_locked_free_subtitle
import garvozo.composeapp.generated.resources.chat_locked_free_title
import garvozo.composeapp.generated.resources.chat_thread_total_credits
import garvozo.composeapp.generated.resources.paywall_upgrade_to_pro
import org.jetbrains.compose.resources.stringResource

/**
 * The session Chat tab. Premium-gated: locked users see an upgrade empty state instead of
 * the composer. Otherwise shows the transcript + composer, the per-message cost estimate
 * and the running credit total of the thread.
 *
 *  - Load thread on mount.
 *  - Render bubbles + loading state + input + send.
 *  - Delete-thread button at top-right when there are messages.
 */
@Composable
fun ChatTab(
    sessionId: String,
    viewModel: ChatViewModel,
    isLocked: Boolean,
    perMessageCost: Int,
    onUpgrade: () -> Unit,
) {
    // The early return comes before any state collection or effect, so a locked tab never
    // dispatches LoadThread. If isLocked later turns false, the next composition runs past this
    // point and the load effect starts then.
    if (isLocked) {
        ChatLockedView(onUpgrade = onUpgrade)
        return
    }

    // Delegated collection recomposes the tab on every new state the view model emits.
    val state by viewModel.state.collectAsState()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // True when the last item of the list is visible; drives the jump-to-bottom button.
    val isAtBottom by remember {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
        // frame. With 10 items and item 9 visible this is true, and with item 7 as the last
        // visible one it is false. An empty list has no visible item, so lastOrNull is null and
        // the result is false.
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            last != null && last.index == listState.layoutInfo.totalItemsCount - 1
        }
    }
    // Plain remember, not rememberSaveable, so an open dialog is dropped whenever this composable
    // leaves the composition.
    var showClearConfirm by remember { mutableStateOf(false) }

    // Keyed on sessionId, so the load is dispatched once per session and again only when the id
    // changes, not on every recomposition.
    LaunchedEffect(sessionId) { viewModel.dispatch(ChatIntent.LoadThread(sessionId)) }

    // Messages plus the streaming bubble, if any.
    val itemCount = state.messages.size + (if (state.isStreaming) 1 else 0)
    // The collector below outlives the composition it started in, so it reads the current count.
    val latestItemCount by rememberUpdatedState(itemCount)

    // Scroll to the newest item on view-model events.
    LaunchedEffect(viewModel) {
        // The event's value is ignored, because any event only triggers a scroll.
        // animateScrollToItem suspends, so events are handled one after another. With 5 messages
        // plus a streaming bubble, latestItemCount is 6 and the scroll targets index 5.
        viewModel.events.collect {
            // The zero check keeps an event on an empty transcript from asking for index -1.
            if (latestItemCount > 0) listState.animateScrollToItem(latestItemCount - 1)
        }
    }

    // Children stack in order: delete button, transcript, error, credit total, input bar. The
    // transcript takes all height left over through weight(1f), so the input bar stays pinned at
    // the bottom.
    Column(Modifier.fillMaxSize()) {
        // Delete-thread button — top-right of the tab, only when there are messages.
        if (state.messages.isNotEmpty()) {
            // Hidden while there are no messages, so an empty or still-loading thread offers
            // nothing to delete.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { showClearConfirm = true }) {
                    Text("Delete chat", color = ErrorColor, style = MaterialTheme.typography.labelMedium)
                }
            }
        }

        // Transcript — fills remaining space.
        if (state.isLoading && state.messages.isEmpty()) {
            // The spinner shows only while the first load has nothing to show. If messages already
            // exist during a reload, the list stays on screen instead.
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { CircularProgressIndicator() }
        } else if (state.messages.isEmpty() && !state.isStreaming) {
            // A stream that starts with no stored messages skips this branch, so the list branch
            // still shows the thinking placeholder.
            ChatEmptyState(Modifier.weight(1f))
        } else {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // SelectionContainer wraps the whole list so a selection can span
                // multiple bubbles in one drag.
                SelectionContainer(Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(vertical = Dimens.spacing_s),
                        verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
                    ) {
                        // Keying by id keeps item identity and scroll position steady as messages
                        // are added. LazyColumn throws if two messages share an id, so ids must be
                        // unique within the list.
                        items(state.messages, key = { it.id }) { ChatBubble(it) }
                        // The streaming item sits at index messages.size, which matches the extra
                        // 1 counted in itemCount, so scrolling to itemCount - 1 lands on it.
                        if (state.isStreaming) item { ChatStreamingBubble() }
                    }
                }
                // Jump-to-bottom button — only shows when the user has scrolled away from
                // the last item; clicking smooth-scrolls to it.
                androidx.compose.animation.AnimatedVisibility(visible = !isAtBottom && itemCount > 0,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(end = Dimens.spacing_l, bottom = Dimens.spacing_m),
                    enter = fadeIn() + slideInVertically { it / 2 },
                    exit  = fadeOut() + slideOutVertically { it / 2 },
                ) {
                    // The button is shown only when itemCount > 0, so the click never scrolls to a
                    // negative index.
                    SmallFloatingActionButton(
            onClick = { scope.launch { listState.animateScrollToItem(itemCount - 1) } },
                        containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f),
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.5f),
                        elevation = FloatingActionButtonDefaults.elevation(Dimens.elevation_none),
                    ) {
                        // Single down arrow: "scroll down to the latest message".
                        androidx.compose.material3.Icon(Icons.Outlined.KeyboardArrowDown,
                            contentDescription = "Jump to latest",
                        )
                    }
                }
            }
        }

        // Per-turn error line.
        state.error?.let { msg ->
            Text(
                msg.asString(), modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.spacing_xs),
                color = ErrorColor, style = MaterialTheme.typography.bodySmall,
            )
        }

        // Running thread-credit total. Hidden until credits have been spent.
        if (state.totalCredits > 0) {
            // The total is passed as the format argument of the string resource, and a zero or
            // negative total hides the line.
            Text(
                stringResource(Res.string.chat_thread_total_credits, state.totalCredits),
                modifier = Modifier.padding(vertical = Dimens.spacing_xs),
                color = SecondaryText, style = MaterialTheme.typography.labelSmall,
            )
        }

        // The view model decides canSend and holds the input text. This bar reports edits through
        // SetInput and tags each Send with the current sessionId.
        ChatInputBar(
            input = state.input,
            onInput = { viewModel.dispatch(ChatIntent.SetInput(it)) },
            onSend = { viewModel.dispatch(ChatIntent.Send(sessionId)) },
            canSend = state.canSend,
            isStreaming = state.isStreaming,
            perMessageCost = perMessageCost,
        )
    }

    // The dialog is declared outside the Column, so it overlays the tab. Confirm closes it before
    // dispatching ClearThread, and any dismissal only closes it.
    if (showClearConfirm) {
        AlertDialog(onDismissRequest = { showClearConfirm = false },
            confirmButton = {
                TextButton(onClick = { showClearConfirm = false; viewModel.dispatch(ChatIntent.ClearThread(sessionId)) }) {
                    Text("Delete", color = ErrorColor)
                }
            },
            dismissButton = { TextButton(onClick = { showClearConfirm = false }) { Text("Cancel") } },
            title = { Text("Delete this conversation?") },
            text = { Text("This removes the whole thread and can't be undone.") },
        )
    }
}

@Composable
internal fun ChatBubble(message: ChatMessageDto) {
    // An exact match on "user" decides the side. Any other role value, assistant or unknown, takes
    // the markdown path on the left.
    val isUser = message.role == "user"
    // Assistant replies render as markdown (lists, **bold**, code, headings); user
    // messages stay plain.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start) {
        // The 520 dp cap keeps bubbles narrow on wide windows, and shorter messages shrink to fit
        // their content.
        Surface(modifier = Modifier.widthIn(max = 520.dp), shape = RoundedCornerShape(Dimens.corner_radius_medium),
            color = if (isUser) PrimaryAccent.copy(alpha = 0.18f) else CardSurface) {
            if (isUser) {
                Text(
                    text = message.content,
                    modifier = Modifier.padding(Dimens.spacing_m), color = MainText, style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Only the colors are overridden, from the app theme and Material color scheme,
                // while typography keeps the library defaults.
                com.mikepenz.markdown.m3.Markdown(
                    content = message.content,
                    colors = com.mikepenz.markdown.m3.markdownColor(
                        text = MainText,
                        codeBackground = MaterialTheme.colorScheme.surfaceVariant,
                        inlineCodeBackground = MaterialTheme.colorScheme.surfaceVariant,
                        dividerColor = MaterialTheme.colorScheme.outlineVariant,
                    ),
                    typography = com.mikepenz.markdown.m3.markdownTypography(),
                    modifier = Modifier.padding(Dimens.spacing_m),
                )
            }
        }
    }
}

// Placeholder bubble shown while a reply is streaming.
@Composable
internal fun ChatStreamingBubble() {
    // Uses the same alignment, width cap, shape and surface color as an assistant bubble, so the
    // reply seems to replace it in place.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
        Surface(
            modifier = Modifier.widthIn(max = 520.dp),
            shape = RoundedCornerShape(Dimens.corner_radius_medium),
            color = CardSurface,
        ) {
            Row(
                modifier = Modifier.padding(Dimens.spacing_m),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                Text("Thinking…", style = MaterialTheme.typography.bodyMedium, color = MainText)
            }
        }
    }
}

/**
 * The text flows down from state.input and back up through onInput, while the cursor and selection
 * live only in the local fieldValue.
 */
@Composable
private fun ChatInputBar(
    input: String,
    onInput: (String) -> Unit,
    onSend: () -> Unit,
    canSend: Boolean,
    isStreaming: Boolean,
    perMessageCost: Int,
) {
    // Local TextFieldValue lets us set the cursor position programmatically when the user
    // presses Shift+Enter — newline insert at the cursor instead of appending to end.
    var fieldValue by remember { mutableStateOf(TextFieldValue(input)) }
    // Keep the local field in sync when the upstream `input` prop changes (e.g. cleared after send).
    LaunchedEffect(input) {
        // Only the text is compared, so echoes of the user's own edits never reset the cursor.
        // Typing "hi" sends onInput("hi"), state returns "hi", the texts match, and nothing
        // changes. After a send clears the input to "", the texts differ and the field resets with
        // the cursor at 0.
        if (input != fieldValue.text) {
            fieldValue = TextFieldValue(input, TextRange(input.length))
        }
    }

    Column(Modifier.fillMaxWidth().padding(top = Dimens.spacing_s)) {
        Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s), verticalAlignment = Alignment.CenterVertically) {
            // The field is disabled for the whole stream and grows to four lines before scrolling
            // its content.
            OutlinedTextField(value = fieldValue,
                onValueChange = {
                    fieldValue = it
                    onInput(it.text)
                },
                modifier = Modifier.weight(1f).onPreviewKeyEvent { ev ->
                    if (ev.type == KeyEventType.KeyDown &&
                        (ev.key == Key.Enter || ev.key == Key.NumPadEnter)) {
                        // Only KeyDown is handled, so the matching KeyUp and all other keys fall
                        // through to the field as usual.
                        if (ev.isShiftPressed) {
                            // Insert newline at cursor, replacing any selection.
                            val sel = fieldValue.selection
                            // min and max stay ordered even for a backwards selection. For "abcd"
                            // with 1..3 selected the result is "a\nd", and a collapsed cursor just
                            // inserts.
                            val newText = fieldValue.text.replaceRange(sel.min, sel.max, "\n")
                            // Places the cursor right after the new newline: index 2 in the
                            // example above.
                            fieldValue = TextFieldValue(newText, TextRange(sel.min + 1))
                            // Reported upstream at once. The echo then equals fieldValue.text, so
                            // the sync effect leaves this cursor alone.
                            onInput(newText)
                        } else if (canSend) {
                            // When canSend is false, Enter does nothing visible but is still
                            // consumed below, so no newline is added either.
                            onSend()
                        }
                        true // consume — prevents the field from also committing a newline
                    } else false
                },
                enabled = !isStreaming,
                shape = RoundedCornerShape(Dimens.corner_radius_medium),
                placeholder = { Text(stringResource(Res.string.chat_input_placeholder)) },
                maxLines = 4,
            )
            // Send is only enabled when the state allows sending.
            FilledIconButton(onClick = onSend, enabled = canSend) {
                // The content description comes from resources so screen readers can announce the
                // button.
                Icon(Icons.AutoMirrored.Outlined.Send, stringResource(Res.string.chat_cd_send))
            }
        }
        // The cost line is always shown under the field, whatever the value of perMessageCost.
        Text(
            stringResource(Res.string.chat_cost_per_message, perMessageCost),
            modifier = Modifier.padding(top = Dimens.spacing_xs), color = SecondaryText, style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun ChatEmptyState(modifier: Modifier = Modifier) {
    // The caller passes its weight modifier in, so the centered text fills exactly the transcript
    // slot.
    Column(modifier.fillMaxWidth().padding(Dimens.spacing_l), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(Res.string.chat_empty_title), color = MainText, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(Dimens.spacing_s))
        Text(stringResource(Res.string.chat_empty_subtitle), color = SecondaryText, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

@Composable
private fun ChatLockedView(onUpgrade: () -> Unit) {
    // Fills the whole tab, because the caller returns right after this view and draws nothing
    // else.
    Column(Modifier.fillMaxSize().padding(Dimens.spacing_l), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(48.dp), tint = SecondaryText)
        Spacer(Modifier.height(Dimens.spacing_m))
        Text(stringResource(Res.string.chat_locked_free_title), color = MainText, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(Dimens.spacing_s))
        Text(stringResource(Res.string.chat_locked_free_subtitle), color = SecondaryText, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(Dimens.spacing_l))
        // onUpgrade is the only action on this screen, and the composer is never built while
        // locked.
        Button(onClick = onUpgrade) { Text(stringResource(Res.string.paywall_upgrade_to_pro)) }
    }
}
