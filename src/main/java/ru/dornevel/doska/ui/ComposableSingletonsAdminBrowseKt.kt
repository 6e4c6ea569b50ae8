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
 * Holds the fixed button labels for the admin browse screen. None of these lambdas captures
 * anything, so each is built once and the same instance is reused at every call site.
 */
internal object `ComposableSingletons$AdminBrowseKt` {
  /**
   * The key passed to composableLambdaInstance names this lambda's group and must stay unique
   * among the keys here. The property name writes the key's minus sign as an underscore.
   */
  internal val `lambda$_199707997`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-199707997, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C230@9247L26:AdminBrowse.kt#jitiym")
    // The body runs unless the change flags show that nothing changed and recomposition was not
    // forced. A scope argument shifts the flag layout, so the mask is 0x11 checked against 0x10.
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-199707997, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$AdminBrowseKt.lambda\$-199707997.<anonymous> (AdminBrowse.kt:230)")
      }
      Text(text = "Позвонить родителю")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping keeps the text drawn on the last pass in place.
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Plain call label. Its key differs from the parent-call label above, so the two are separate
   * groups.
   */
  internal val `lambda$_740509699`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-740509699, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C248@10092L17:AdminBrowse.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-740509699, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$AdminBrowseKt.lambda\$-740509699.<anonymous> (AdminBrowse.kt:248)")
      }
      Text(text = "Позвонить")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1369366666`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1369366666, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C484@20010L16:AdminBrowse.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1369366666, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$AdminBrowseKt.lambda\$1369366666.<anonymous> (AdminBrowse.kt:484)")
      }
      Text(text = "К заказу")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * A second plain call label on this screen with its own key and group, separate from the one
   * above.
   */
  internal val `lambda$_350266588`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-350266588, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C671@27290L17:AdminBrowse.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-350266588, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$AdminBrowseKt.lambda\$-350266588.<anonymous> (AdminBrowse.kt:671)")
      }
      Text(text = "Позвонить")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>
}
