package ru.dornevel.doska.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Holds the one empty-state text for the documents list. It is created once and shared.
 */
internal object `ComposableSingletons$MarketplaceDocsUiKt` {
  internal val `lambda$_393459247`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-393459247, false) { it: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C201@8446L33:MarketplaceDocsUi.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-393459247, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$MarketplaceDocsUiKt.lambda\$-393459247.<anonymous> (MarketplaceDocsUi.kt:201)")
      }
      // The muted color sets the empty message apart from real list entries.
      Text(text = "Пока пусто", color = muted)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>
}
