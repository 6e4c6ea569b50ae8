// Stand-in for androidx.compose.foundation.layout.isImeVisible (Compose's Android part; absent from
// the desktop jars): the device stand-in has no soft keyboard, so it is never visible.
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable

val WindowInsets.Companion.isImeVisible: Boolean
    @Composable get() = false
