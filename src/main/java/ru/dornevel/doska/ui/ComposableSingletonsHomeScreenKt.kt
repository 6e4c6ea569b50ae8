package ru.dornevel.doska.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Labels, icons, headings and empty-list hints for the home screen. Lambdas with a RowScope or
 * LazyItemScope argument fill rows and list items. Those taking only the composer and flags fill
 * plain slots such as titles, icons and labels.
 */
internal object `ComposableSingletons$HomeScreenKt` {
  /**
   * The bulk removal label is in brick, marking it as destructive.
   */
  internal val `lambda$1451366061`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1451366061, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C91@3650L33:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1451366061, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$1451366061.<anonymous> (HomeScreen.kt:91)")
      }
      Text(text = "Убрать все", color = brick)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The cancel label uses the default color, so it stands apart from the brick action above.
   */
  internal val `lambda$1861976427`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1861976427, false) { it: RowScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C94@3798L14:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1861976427, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$1861976427.<anonymous> (HomeScreen.kt:94)")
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
   * There is no scope argument here, so $changed carries only its own flag bits and the check
   * below uses 0x3 against 0x2.
   */
  internal val `lambda$_1118646330`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1118646330, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C76@2936L26:HomeScreen.kt#jitiym")
    // Executes when something changed or recomposition is forced. Otherwise the previous output
    // stays.
    if (`$composer`.shouldExecute(`$changed` and 0x3 != 0x2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1118646330, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$-1118646330.<anonymous> (HomeScreen.kt:76)")
      }
      Text(text = "Убрать все заказы?")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  /**
   * trimIndent removes the raw string's shared leading spaces and its first and last blank lines,
   * leaving a single line. Example: a line indented by ten spaces inside the quotes is shown with
   * no spaces.
   */
  internal val `lambda$1234142501`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1234142501, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C77@2987L59:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x3 != 0x2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1234142501, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$1234142501.<anonymous> (HomeScreen.kt:77)")
      }
      // The message says clearing is local and the service keeps the orders. Keep it matching what
      // the clear action actually does.
      Text(text =
          """
          Список очистится у вас. На службе заказы останутся.
          """.trimIndent()
          )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  /**
   * An AutoMirrored icon flips in right-to-left layouts.
   */
  internal val `lambda$37442009`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(37442009, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C116@4640L63:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x3 != 0x2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(37442009, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$37442009.<anonymous> (HomeScreen.kt:116)")
      }
      // With a null content description, screen readers skip the icon.
      Icon(imageVector = Icons.AutoMirrored.Filled.List, contentDescription = null)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$_1098414986`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1098414986, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C117@4745L14:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x3 != 0x2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1098414986, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$-1098414986.<anonymous> (HomeScreen.kt:117)")
      }
      Text(text = "Заказы")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$_1367749104`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1367749104, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C123@5017L50:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x3 != 0x2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1367749104, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$-1367749104.<anonymous> (HomeScreen.kt:123)")
      }
      // This icon also has no description, so screen readers pass over it.
      Icon(imageVector = Icons.Filled.Home, contentDescription = null)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$_2004628115`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2004628115, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C124@5109L13:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x3 != 0x2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-2004628115, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$-2004628115.<anonymous> (HomeScreen.kt:124)")
      }
      Text(text = "Лента")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$_270431215`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-270431215, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C130@5380L52:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x3 != 0x2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-270431215, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$-270431215.<anonymous> (HomeScreen.kt:130)")
      }
      Icon(imageVector = Icons.Filled.Person, contentDescription = null)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$_907310226`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-907310226, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C131@5474L15:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x3 != 0x2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-907310226, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$-907310226.<anonymous> (HomeScreen.kt:131)")
      }
      Text(text = "Кабинет")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  /**
   * Header for the user's orders. The LazyItemScope argument is only the slot's receiver and is
   * not used.
   */
  internal val `lambda$2066295752`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(2066295752, false) { it: LazyItemScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C194@7541L73:HomeScreen.kt#jitiym")
    // The mask is 0x11 against 0x10 because the item scope takes a parameter slot in the flags.
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(2066295752, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$2066295752.<anonymous> (HomeScreen.kt:194)")
      }
      ScreenHeading(title = "Мои заказы", subtitle =
          "Ваши объявления и работа, которую вы взяли")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Shown when the user's order list is empty.
   */
  internal val `lambda$1543824282`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1543824282, false) { it: LazyItemScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C201@7898L65:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1543824282, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$1543824282.<anonymous> (HomeScreen.kt:201)")
      }
      EmptyHint(text =
          "Пока пусто. Создайте заказ или откликнитесь в ленте.")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Header of the feed list.
   */
  internal val `lambda$_1049104891`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1049104891, false) { it: LazyItemScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C237@9256L60:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1049104891, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$-1049104891.<anonymous> (HomeScreen.kt:237)")
      }
      ScreenHeading(title = "Лента", subtitle =
          "Открытые заказы в ваших категориях")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * There are two source entries: one for reading MaterialTheme.typography and one for the Text
   * call. Reading the theme ties this text to the current typography.
   */
  internal val `lambda$828551648`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(828551648, false) { it: LazyItemScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C242@9562L10,240@9395L241:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(828551648, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$828551648.<anonymous> (HomeScreen.kt:240)")
      }
      // The hint promises that "Не интересно" hides an order only for this user and permanently.
      // Keep it in step with what the dismiss action does.
      Text(text =
          "Не подходит — нажмите «Не интересно»: заказ пропадёт только у вас и больше не вернётся в ленту.",
          color = muted, style =
          MaterialTheme.typography.bodySmall)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Shown when the feed has no open orders in the user's categories.
   */
  internal val `lambda$_1795488168`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1795488168, false) { it: LazyItemScope, `$composer`: Composer,
          `$changed`: Int ->
    sourceInformation(`$composer`, "C260@10276L53:HomeScreen.kt#jitiym")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1795488168, `$changed`, -1,
            "ru.dornevel.doska.ui.ComposableSingletons\$HomeScreenKt.lambda\$-1795488168.<anonymous> (HomeScreen.kt:260)")
      }
      EmptyHint(text =
          "Открытых заказов в ваших категориях нет.")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>
}
