package ru.dornevel.doska.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Support screen texts: intro, empty state, section title and button labels.
 */
internal object `ComposableSingletons$SupportUiKt` {
  /**
   * There are two source entries because the body reads MaterialTheme.typography before calling
   * Text.
   */
  internal val `lambda$_1913439121`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1913439121, false) { it: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C100@3825L10,98@3698L202:SupportUi.kt#jitiym")
    // Runs unless the flags show no change and no forced recomposition. The item scope is unused.
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1913439121, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$SupportUiKt.lambda\$-1913439121.<anonymous> (SupportUi.kt:98)")
      }
      // The intro says replies appear on this same screen. Keep the wording in line with where
      // answers are actually shown.
      Text(text =
          "Опишите проблему или предложение. Мы отвечаем здесь же.", color
          = muted, style = MaterialTheme.typography.bodyMedium)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Empty state for the user's requests, muted like the intro text.
   */
  internal val `lambda$_464863820`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-464863820, false) { it: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C110@4215L10,110@4150L87:SupportUi.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-464863820, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$SupportUiKt.lambda\$-464863820.<anonymous> (SupportUi.kt:110)")
      }
      Text(text = "Обращений пока нет.", color = muted, style =
          MaterialTheme.typography.bodyMedium)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Section header placed above the list of requests.
   */
  internal val `lambda$_416646837`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-416646837, false) { it: LazyItemScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C113@4300L30:SupportUi.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-416646837, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$SupportUiKt.lambda\$-416646837.<anonymous> (SupportUi.kt:113)")
      }
      SectionTitle(title = "Ваши обращения")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Send label for a row of buttons.
   */
  internal val `lambda$_759892747`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-759892747, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C284@10623L17:SupportUi.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-759892747, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$SupportUiKt.lambda\$-759892747.<anonymous> (SupportUi.kt:284)")
      }
      Text(text = "Отправить")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * This cancel label is its own instance, since each file keeps a separate holder even for
   * identical text.
   */
  internal val `lambda$1403723827`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1403723827, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C287@10726L14:SupportUi.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1403723827, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$SupportUiKt.lambda\$1403723827.<anonymous> (SupportUi.kt:287)")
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
   * A parameterless slot, so the flag check uses 0x3 against 0x2.
   */
  internal val `lambda$_1933217842`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1933217842, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C259@9535L28:SupportUi.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x3 != 0x2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1933217842, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$SupportUiKt.lambda\$-1933217842.<anonymous> (SupportUi.kt:259)")
      }
      // Label for writing to support.
      Text(text = "Написать в поддержку")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>
}
