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
 * Labels for the order screens: cancel, message, copy and delete.
 */
internal object `ComposableSingletons$OrderScreensKt` {
  /**
   * The cancel label uses the default color, unlike the brick delete label below.
   */
  internal val `lambda$393935222`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(393935222, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C760@30932L14:OrderScreens.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(393935222, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$OrderScreensKt.lambda\$393935222.<anonymous> (OrderScreens.kt:760)")
      }
      Text(text = "Отмена")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * This is a parameterless slot, so the flags are checked with 0x3 against 0x2 instead of the row
   * mask.
   */
  internal val `lambda$_1047223619`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1047223619, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C720@28814L17:OrderScreens.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x3 != 0x2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1047223619, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$OrderScreensKt.lambda\$-1047223619.<anonymous> (OrderScreens.kt:720)")
      }
      Text(text = "Сообщение")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  /**
   * Copy label. Its key differs from every other key here, so the groups do not collide.
   */
  internal val `lambda$407388364`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(407388364, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C732@29549L18:OrderScreens.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(407388364, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$OrderScreensKt.lambda\$407388364.<anonymous> (OrderScreens.kt:732)")
      }
      Text(text = "Копировать")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Delete is in brick, the color used for destructive actions across these holders.
   */
  internal val `lambda$766487811`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(766487811, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C752@30613L30:OrderScreens.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(766487811, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$OrderScreensKt.lambda\$766487811.<anonymous> (OrderScreens.kt:752)")
      }
      Text(text = "Удалить", color = brick)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>
}
