package ai.garvozo.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    // Sample content showing SegmentedButton with and without locked values
    object SegmentedButtonSamples {
        /**
         * onItemSelected does nothing, so the selected value passed in stays "Transcrição" whatever
         * segment is tapped.
         */
        internal val lambda1: (@Composable () -> Unit) = {
            Box(modifier = Modifier.padding(16.dp)) { SegmentedButton(
                items = listOf("Resumo", "Transcrição", "Keywords"),
                selectedItem = "Transcrição",
                onItemSelected = {  },
            ) }
        }

        /**
         * Only "Free" is left out of lockedItems, so the selected segment is the one unlocked
         * value.
         */
        internal val lambda2: (@Composable () -> Unit) = {
            androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.padding(16.dp)) { SegmentedButton(
                items = listOf("Free", "Pro", "Max"),
                selectedItem = "Free",
                onItemSelected = {  },
                lockedItems = setOf("Pro", "Max"),
            ) }
        }
    }
}
