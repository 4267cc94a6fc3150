package ai.garvozo.feature.settings.view

import ai.garvozo.config.AppConfig
import ai.garvozo.feature.settings.viewmodel.LanguageUiModel
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.label_local_model
import garvozo.composeapp.generated.resources.settings_about_check_button
import garvozo.composeapp.generated.resources.settings_about_version_label
import garvozo.composeapp.generated.resources.settings_about_version_value
import org.jetbrains.compose.resources.stringResource

/**
 * Each composable lambda is held once as a value of this object, so the same instance is passed
 * wherever it is used.
 */
internal object `ComposableSingletons$SettingsScreenKt` {
    val `lambda$-1180703551`: @Composable () -> Unit = {
        Text(stringResource(Res.string.label_local_model))
    }

    val `lambda$1232422461`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Settings,
            null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    val `lambda$-359757841`: @Composable () -> Unit = {
        Text(stringResource(Res.string.settings_about_version_label))
    }

    /**
     * format throws if the resource pattern needs more than the one version argument.
     */
    val `lambda$388077362`: @Composable () -> Unit = {
        // The resource holds a format pattern that takes the app version.
        val localizedFormat = stringResource(Res.string.settings_about_version_value).format(AppConfig.appVersion)
        Text(
            localizedFormat,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    val `lambda$637355763`: @Composable () -> Unit = {
        Icon(
            Icons.Default.SystemUpdate,
            null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * The RowScope receiver means this fits only a slot whose content is declared with RowScope.
     */
    val `lambda$1827094322`: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.settings_about_check_button))
    }

    val `lambda$-1601391321`: @Composable () -> Unit = {
        Text(
            "Conteúdo da seção de configurações.",
            modifier = Modifier.padding(16.dp)
        )
    }

    /**
     * Padding comes before width, so each sample is 480 dp inside 16 dp on each side: 512 dp wide
     * in all.
     */
    val `lambda$142716003`: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(16.dp).width(480.dp)) {
            // Reuses the shared content lambda above instead of building a new one here.
            SettingsSection("Categoria", `lambda$-1601391321`)
        }
    }

    val `lambda$1293633114`: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(16.dp).width(480.dp)) {
            // The empty callback means toggling this sample changes nothing.
            SettingsTile(
                "Notificações de keywords",
                Icons.Default.Notifications,
                true,
                {}
            )
        }
    }

    val `lambda$864813928`: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(16.dp).width(480.dp)) {
            // "pt-BR" matches exactly one entry's code, the second; the first entry has a null
            // code.
            LanguageSelectionItem(
                "Idioma do app",
                listOf(
                    LanguageUiModel(null, "Português"),
                    LanguageUiModel("pt-BR", "Português (BR)"),
                    LanguageUiModel("en", "English")
                ),
                "pt-BR",
                {}
            )
        }
    }
}
