package ru.dornevel.doska.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Shared back-arrow icon. It captures nothing, so it is built once.
 */
internal object `ComposableSingletons$PartsKt` {
  internal val `lambda$_998179057`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-998179057, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C563@20221L83:Parts.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x3 != 0x2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-998179057, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$PartsKt.lambda\$-998179057.<anonymous> (Parts.kt:563)")
      }
      // Being AutoMirrored, the arrow points the other way in right-to-left layouts. Unlike the
      // home icons it has a description, so screen readers announce it as "Назад". It is tinted
      // with ink.
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        tint = ink,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>
}
