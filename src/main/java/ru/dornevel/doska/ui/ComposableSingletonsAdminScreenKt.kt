package ru.dornevel.doska.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Button labels for the admin screen. Like the other holders, these instances capture nothing and
 * are shared.
 */
internal object `ComposableSingletons$AdminScreenKt` {
  /**
   * Same text as the parent-call label on the browse screen, but with its own key, so the groups
   * in each file stay distinct.
   */
  internal val `lambda$1024450346`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1024450346, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C207@8783L26:AdminScreen.kt#jitiym")
    // Runs only when the flags report a change or a forced recomposition. Otherwise the group is
    // skipped.
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        // Start and end are both guarded by isTraceInProgress, so no trace work happens outside a
        // trace.
        traceEventStart(1024450346, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$AdminScreenKt.lambda\$1024450346.<anonymous> (AdminScreen.kt:207)")
      }
      Text(text = "Позвонить родителю")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_778480562`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-778480562, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C217@9247L17:AdminScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-778480562, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$AdminScreenKt.lambda\$-778480562.<anonymous> (AdminScreen.kt:217)")
      }
      Text(text = "Позвонить")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The reject label is drawn in brick, the same color as the other negative actions in these
   * holders.
   */
  internal val `lambda$_417606089`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-417606089, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C243@10378L32:AdminScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-417606089, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$AdminScreenKt.lambda\$-417606089.<anonymous> (AdminScreen.kt:243)")
      }
      Text(text = "Отклонить", color = brick)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * "Деньги не пришли" is in brick like the reject action, which marks it as a negative outcome.
   */
  internal val `lambda$1013649412`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1013649412, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C271@11675L39:AdminScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1013649412, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$AdminScreenKt.lambda\$1013649412.<anonymous> (AdminScreen.kt:271)")
      }
      Text(text = "Деньги не пришли", color = brick)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>
}
