package ai.garvozo.feature.workspace.view

import ai.garvozo.feature.workspace.viewmodel.WorkspacesViewModel
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
private fun WorkspaceManagerContent(
    onClose: () -> Unit,
    vm: WorkspacesViewModel
) {
    // Handing the State itself to buildWorkspaceList lets the list read the latest value.
    // Collection pauses while the lifecycle is below STARTED.
    val state = vm.state.collectAsStateWithLifecycle()
    // Plain remember, not rememberSaveable, so the draft name, color and open form are lost on
    // configuration change or process death.
    val creating = remember {
        mutableStateOf(false)
    }
    val newName = remember {
        mutableStateOf("")
    }
    val newColor = remember {
        mutableStateOf<String?>(null)
    }

    Scaffold { padding ->
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = Dimens.spacing_xl)
        ) {
            // The form replaces the button, so only one draft can be open at a time.
            if (creating.value) {
                // Cancel clears the name and color as well, so reopening the form starts from an
                // empty draft.
                CreateRow(
                    name = newName.value,
                    onNameChange = {
                        newName.value = it
                    },
                    color = newColor.value,
                    onColorChange = {
                        newColor.value = it
                    },
                    onConfirm = {
                        createWorkspace(vm, newName, newColor, creating)
                    },
                    onCancel = {
                        newName.value = ""
                        newColor.value = null
                        creating.value = false
                    }
                )
                Spacer(
                    modifier = Modifier.height(Dimens.spacing_m)
                )
            } else {
                val spacing_s = Dimens.spacing_s
                Button(
                    onClick = {
                        creating.value = true
                    },
                    modifier = Modifier.fillMaxWidth().padding(
                        vertical = spacing_s
                    )
                ) {
                    Text("New workspace")
                }
            }
            // Placed after the header, so fillMaxSize gives the list the remaining height.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
                modifier = Modifier.fillMaxSize()
            ) {
                buildWorkspaceList(state, vm, this)
            }
        }
    }
}
