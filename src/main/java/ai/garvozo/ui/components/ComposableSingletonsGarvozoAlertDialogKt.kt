/*
 * Holds three fixed composable lambdas that each render GarvozoAlertDialog with Portuguese sample
 * text and empty callbacks, covering the Error, Info and Warning types.
 */
package ai.garvozo.ui.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsGarvozoAlertDialogKt {
  /**
   * Leaves confirmText unset, so the button shows GarvozoAlertDialog's own default label.
   */
  internal val errorDialogPreview: @Composable () -> Unit = {
    GarvozoAlertDialog(
      title = "Erro ao processar",
      message = "Não foi possível gerar o resumo. Seus créditos foram reembolsados.",
      type = GarvozoDialogType.Error,
      onDismiss = { },
      onConfirm = { },
    )
  }

  /**
   * Overrides the confirm label to offer the update.
   */
  internal val updateDialogPreview: @Composable () -> Unit = {
    GarvozoAlertDialog(
      title = "Nova atualização",
      message = "Uma versão mais recente do Garvozo está disponível.",
      type = GarvozoDialogType.Info,
      onDismiss = { },
      onConfirm = { },
      confirmText = "Atualizar",
    )
  }

  /**
   * Labels the confirm button for deletion; pressing it does nothing here.
   */
  internal val deleteDialogPreview: @Composable () -> Unit = {
    GarvozoAlertDialog(
      title = "Confirmar exclusão",
      message = "Esta sessão será removida permanentemente.",
      type = GarvozoDialogType.Warning,
      onDismiss = { },
      onConfirm = { },
      confirmText = "Excluir",
    )
  }
}
