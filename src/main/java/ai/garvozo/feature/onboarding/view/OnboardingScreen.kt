/*
 * Drives a three-phase onboarding flow: a swipeable set of intro pages, a local-AI intro screen,
 * then a hardware calibration step whose benchmark result sets the recommended model before the
 * caller's onFinish runs. OnboardingScreen keeps the current phase in remembered state and
 * crossfades between phases. The callbacks shown here move only forward, so the flow never returns
 * to an earlier phase. IntroPages pairs an image pager with a text panel, and both read the same
 * pager state, so the title, description, indicator dots and Back/Next buttons follow the visible
 * page.
 */
package ai.garvozo.feature.onboarding.view

import ai.garvozo.feature.onboarding.service.BenchmarkService
import ai.garvozo.feature.settings.viewmodel.ModelSelectionIntent
import ai.garvozo.feature.settings.viewmodel.ModelSelectionViewModel
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import ai.garvozo.ui.theme.Canvas
import ai.garvozo.ui.theme.PrimaryAccent
import ai.garvozo.ui.theme.Section
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.onboarding_back
import garvozo.composeapp.generated.resources.onboarding_get_started
import garvozo.composeapp.generated.resources.onboarding_next
import garvozo.composeapp.generated.resources.onboarding_page1_desc
import garvozo.composeapp.generated.resources.onboarding_page1_title
import garvozo.composeapp.generated.resources.onboarding_page2_desc
import garvozo.composeapp.generated.resources.onboarding_page2_title
import garvozo.composeapp.generated.resources.onboarding_page3_desc
import garvozo.composeapp.generated.resources.onboarding_page3_title
import garvozo.composeapp.generated.resources.onboarding_skip
import garvozo.composeapp.generated.resources.onboarding_keyword_detection
import garvozo.composeapp.generated.resources.onboarding_realtime_transcription
import garvozo.composeapp.generated.resources.onboarding_smart_summaries
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/**
 * The view model and benchmark service default to Koin injection, so callers normally pass only
 * onFinish; passing either argument explicitly replaces the injected instance.
 */
@Composable
fun OnboardingScreen(
    onFinish: () -> Unit,
    viewModel: ModelSelectionViewModel = koinInject(),
    benchmarkService: BenchmarkService = koinInject(),
) {
    // Held with remember, so the phase survives recomposition but starts again at INTRO_PAGES
    // whenever OnboardingScreen leaves the composition and comes back.
    var phase by remember { mutableStateOf(OnboardingPhase.INTRO_PAGES) }

    // Each branch switches on currentPhase, the Crossfade argument, rather than phase, so the
    // outgoing screen keeps rendering its own phase while it fades out.
    Crossfade(targetState = phase) { currentPhase ->
        when (currentPhase) {
            // Skip and finishing the last page both lead to the local-AI intro, so skipping
            // bypasses only the remaining intro pages and never the calibration step.
            OnboardingPhase.INTRO_PAGES ->
                IntroPages(
                    onSkip = { phase = OnboardingPhase.LOCAL_AI_INTRO },
                    onComplete = { phase = OnboardingPhase.LOCAL_AI_INTRO },
                )

            OnboardingPhase.LOCAL_AI_INTRO ->
                LocalAiIntroScreen(
                    onContinue = { phase = OnboardingPhase.CALIBRATION },
                )

            // The recommended model is dispatched to the view model before onFinish is called, so
            // the selection intent is sent before the caller moves away from onboarding.
            OnboardingPhase.CALIBRATION ->
                HardwareCalibrationScreen(
                    benchmarkService = benchmarkService,
                    onComplete = { result ->
                        viewModel.dispatch(ModelSelectionIntent.SetRecommendedModel(result.recommendedModel))
                        onFinish()
                    },
                )
        }
    }
}

// ── Intro pages (horizontal pager) ──

@Composable
internal fun IntroPages(onSkip: () -> Unit, onComplete: () -> Unit) {
    // The list is rebuilt on every recomposition, and its order sets both the pager order and the
    // dot order; with three entries the last page index is 2.
    val pages = listOf(
        InfoPage(
            title = Res.string.onboarding_page1_title,
            description = Res.string.onboarding_page1_desc,
            image = Res.drawable.onboarding_smart_summaries,
        ),
        InfoPage(
            title = Res.string.onboarding_page2_title,
            description = Res.string.onboarding_page2_desc,
            image = Res.drawable.onboarding_realtime_transcription,
        ),
        InfoPage(
            title = Res.string.onboarding_page3_title,
            description = Res.string.onboarding_page3_desc,
            image = Res.drawable.onboarding_keyword_detection,
        ),
    )

    // The page count comes from the list size, so adding or removing an InfoPage changes the
    // pager, dots and last-page check together.
    val pagerState = rememberPagerState(pageCount = { pages.size })
    val coroutineScope = rememberCoroutineScope()
    // Recomputed on each recomposition from the settled page: with three pages it is true only
    // when currentPage is 2, which switches the main button label to Get Started and makes it call
    // onComplete.
    val isLastPage = pagerState.currentPage == pages.size - 1
    // A faint tint of the accent colour, shared by every page's glow circle.
    val glowColor = PrimaryAccent.copy(alpha = 0.12f)

    Row(
        modifier = Modifier.fillMaxSize().background(Canvas),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // ── Image panel (swipeable) ──
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(
                    Brush.radialGradient(
                        colors = listOf(Section, Canvas),
                        center = Offset(0.3f, 0.5f),
                        radius = 800f,
                    )
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The pager's own scrolling is combined with the custom drag handler below, which
            // moves the pager directly and decides where it settles when the finger lifts.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Declared inside the pointerInput block, so one accumulator lasts for the
                        // life of that block (keyed on Unit) and is reset at the start of each
                        // drag.
                        var totalDrag = 0f
                        detectHorizontalDragGestures(
                            onDragStart = { totalDrag = 0f },
                            onDragEnd = {
                                coroutineScope.launch {
                                    // The threshold is a quarter of the pager width in pixels: for
                                    // a 1000 px wide pager it is 250, so a net drag of -300 goes
                                    // forward, +300 goes back, and -100 snaps back to the current
                                    // page.
                                    val threshold = size.width * 0.25f
                                    when {
                                        // A negative total means the finger moved left, which
                                        // brings in the next page; the bound check keeps the pager
                                        // from animating past the last index.
                                        totalDrag < -threshold && pagerState.currentPage < pages.size - 1 -> {
                                            pagerState.animateScrollToPage(pagerState.currentPage + 1)
                                        }
                                        // A positive total means a rightward drag, going back one
                                        // page, but never below index 0.
                                        totalDrag > threshold && pagerState.currentPage > 0 -> {
                                            pagerState.animateScrollToPage(pagerState.currentPage - 1)
                                        }
                                        else -> {
                                            // A short or blocked drag animates to the current
                                            // page, settling a partly dragged pager back onto an
                                            // exact page position.
                                            pagerState.animateScrollToPage(pagerState.currentPage)
                                        }
                                    }
                                }
                            },
                            onHorizontalDrag = { _, dragAmount ->
                                totalDrag += dragAmount
                                coroutineScope.launch {
                                    // The delta is negated so the content follows the finger: a
                                    // rightward drag (positive dragAmount) scrolls the pager
                                    // backward. A coroutine is launched for each drag event.
                                    pagerState.dispatchRawDelta(-dragAmount)
                                }
                            },
                        )
                    },
            ) { pageIndex ->
                val page = pages[pageIndex]
                // Centres the page image inside the full pager page.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The image is decorative, so it has no content description and nothing for
                    // accessibility services to announce.
                    Image(
                        painter = painterResource(page.image),
                        contentDescription = null,
                        modifier = Modifier
                            .size(280.dp)
                            .drawBehind {
                                // The glow radius is 0.8 of the image's larger side, so on the 280
                                // dp image it is about 224 dp. The circle is wider than the image,
                                // so the glow spreads past the image edges.
                                drawCircle(
                                    color = glowColor,
                                    radius = size.maxDimension * 0.8f,
                                )
                            },
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }

        // ── Text panel ──
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(horizontal = Dimens.spacing_xl, vertical = Dimens.spacing_l),
        ) {
            // Skip button only
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Skip calls onSkip directly from any page without moving the pager.
                TextButton(onClick = onSkip) {
                    Text(
                        text = stringResource(Res.string.onboarding_skip),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Text content that animates on page change
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
            ) {
                // Keyed on the settled page index, so the title and description fade only when
                // currentPage changes; reading pages[pageIdx] from the lambda argument keeps the
                // old text during the fade.
                Crossfade(
                    targetState = pagerState.currentPage,
                ) { pageIdx ->
                    val page = pages[pageIdx]
                    Column {
                        Text(
                            text = stringResource(page.title),
                            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                            color = PrimaryAccent,
                        )

                        Spacer(modifier = Modifier.height(Dimens.spacing_l))

                        // The line height is 1.4 times the body style's own line height, giving
                        // the description extra spacing between lines.
                        Text(
                            text = stringResource(page.description),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                            lineHeight = MaterialTheme.typography.bodyLarge.lineHeight * 1.4,
                        )
                    }
                }
            }

            // Page indicators — below content
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = Dimens.spacing_l),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // One dot per page: the selected dot is a 24 by 8 dp pill and the others are 8 dp
                // circles.
                pages.indices.forEach { index ->
                    val isSelected = pagerState.currentPage == index
                    // Padding comes first in the chain, so the gap between dots stays outside the
                    // clipped, coloured area.
                    Box(
                        modifier = Modifier
                            .padding(end = Dimens.spacing_s)
                            .clip(CircleShape)
                            .background(
                                if (isSelected) PrimaryAccent
                                else MaterialTheme.colorScheme.surfaceVariant
                            )
                            .then(
                                if (isSelected) Modifier.width(24.dp).height(8.dp)
                                else Modifier.size(8.dp)
                            ),
                    )
                }
            }

            // Bottom bar: Back left, Next right
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back appears only after the first page, so on page 0 the bottom row holds only
                // the main button.
                if (pagerState.currentPage > 0) {
                    TextButton(onClick = {
                        coroutineScope.launch {
                            pagerState.animateScrollToPage(pagerState.currentPage - 1)
                        }
                    }) {
                        Text(
                            text = stringResource(Res.string.onboarding_back),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // The weighted spacer pushes the main button to the right edge whether or not Back
                // is shown.
                Spacer(Modifier.weight(1f))

                // On the last page the button hands control to onComplete; otherwise it animates
                // one page forward, using the same pager state the drag handler uses.
                Button(
                    onClick = {
                        if (isLastPage) {
                            onComplete()
                        } else {
                            coroutineScope.launch {
                                pagerState.animateScrollToPage(pagerState.currentPage + 1)
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                ) {
                    // The label follows isLastPage, so it switches to Get Started as soon as the
                    // last page becomes current.
                    Text(
                        text = stringResource(
                            if (isLastPage) Res.string.onboarding_get_started
                            else Res.string.onboarding_next
                        ),
                        modifier = Modifier
                            .padding(
                                horizontal = Dimens.spacing_s,
                                vertical = Dimens.spacing_xxs
                            ),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    )
                }
            }
        }
    }
}

// ── Preview ──

@Preview
@Composable
private fun IntroPagesPreview() {
    // The preview wraps IntroPages in the app theme with no-op callbacks, so the pager and its
    // buttons render but do not leave the intro pages.
    GarvozoTheme {
        IntroPages(
            onSkip = {},
            onComplete = {},
        )
    }
}
