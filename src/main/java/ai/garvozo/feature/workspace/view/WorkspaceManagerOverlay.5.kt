package ai.garvozo.feature.workspace.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.cancel
import garvozo.composeapp.generated.resources.new_workspace_action_create
import garvozo.composeapp.generated.resources.new_workspace_title
import org.jetbrains.compose.resources.stringResource

// Create-row form: name field, colour picker, and cancel / confirm buttons.
@Composable
private fun CreateRow(
    name: String,
    onNameChange: (String) -> Unit,
    color: String,
    onColorChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(modifier = Modifier.padding(Dimens.spacing_l)) {
        // The field is stateless: it shows only the name the caller passes back, so typing does
        // nothing unless onNameChange updates that state.
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(Res.string.new_workspace_title)) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onConfirm() }),
            singleLine = true,
        )
        Spacer(Modifier.height(Dimens.spacing_m))
        // The colour is hoisted like the name: a pick appears only once onColorChange feeds the
        // new value back.
        ColorPickerRow(selected = color, onSelect = onColorChange)
        Spacer(Modifier.height(Dimens.spacing_m))
        // Arrangement.End right-aligns the buttons, with Cancel before Create.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onCancel) { Text(stringResource(Res.string.cancel)) }
            Spacer(Modifier.width(Dimens.spacing_s))
            // Confirm stays disabled while the name is empty or only whitespace, since isNotBlank
            // treats both as blank.
            Button(
                onClick = onConfirm,
                enabled = name.isNotBlank(),
            ) { Text(stringResource(Res.string.new_workspace_action_create)) }
        }
    }
}
