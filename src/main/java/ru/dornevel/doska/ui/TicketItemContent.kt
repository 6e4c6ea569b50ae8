package ru.dornevel.doska.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import ru.dornevel.doska.data.SupportTicketCard

/**
 * Row content for a lazy list of tickets. index selects from items, so it must be within range.
 */
private class TicketItemContent(val items: List<SupportTicketCard>, val onOpenTicket: (String) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which parameters changed since the last composition
        var dirty = changed
        // Bits 6 hold scope state and bits 0x30 hold index state. When the caller left them unset,
        // the composer is asked: 4/32 mean changed, 2/16 unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // shouldExecute decides from the dirty bits whether to run the body or skip to the group
        // end.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val ticket = items[index]
            composer.startReplaceGroup(-616914255)
            sourceInformation(composer, "CN(ticket)*115@4432L27,115@4461L764,115@4413L812:SupportUi.kt#jitiym")
            sourceInformationMarkerStart(composer, 2058309345, "CC(remember):SupportUi.kt#9igjgp")
            // The click lambda is rebuilt only when onOpenTicket or the ticket changes, so
            // SoftCard gets the same instance across recompositions.
            val invalid = composer.changed(onOpenTicket) or composer.changedInstance(ticket)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = { onOpenTicket(ticket.id) }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            SoftCard(null, onClick, rememberComposableLambda(1877042829, true, TicketContent(ticket), composer, 54), composer, 384, 1)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
