/*
 * Shared Compose building blocks for the app's screens: a palette and the Inter family, a light
 * Material color scheme, brand marks, buttons, fields, cards, selectable rows and a top bar. Most
 * pieces wrap a Material3 component with fixed shapes and palette colors, so screens call these
 * instead of the raw components. Order cards go from data to view: OrderCardUi flattens an
 * OrderCard into strings and hands them to OrderCardView, which draws inside SoftCard. OnResume
 * ties a callback to the screen's lifecycle, and keyboardScroll gives screen bodies a scrolling
 * column with standard margins.
 */
package ru.dornevel.doska.ui

import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ru.dornevel.doska.R
import ru.dornevel.doska.data.BadgeDto
import ru.dornevel.doska.data.CategoryDto
import ru.dornevel.doska.data.OrderCard

// Palette. The system bars in MainActivity use paper and ink.
val paper = Color(0xFFF4F6FB)
val ink = Color(0xFF101828)
val muted = Color(0xFF667085)
val Stone = Color(0xFF98A2B3)
val line = Color(0xFFE4E7EC)
val cardWhite = Color(0xFFFFFFFF)
/**
 * This is the primary accent: theme primary, button fill, link and default pill color, and the
 * fill of an active round icon.
 */
val pine = Color(0xFF1F6B52)
val Moss = Color(0xFFD9EFE4)
val brick = Color(0xFF9A4B4B)
val Amber = Color(0xFFF2A516)

// The font file is a Java resource (src/main/resources/font/inter.ttf).
val Inter = FontFamily(Font("font/inter.ttf"))

/**
 * The scheme is light only; typography and shapes stay Material defaults, so the Inter family is
 * not applied here.
 */
@Composable
fun DornevelTheme(content: @Composable () -> Unit) {
  MaterialTheme(
    colorScheme = lightColorScheme(
      primary = pine, onPrimary = cardWhite, secondaryContainer = Moss, background = paper, onBackground = ink,
      surface = cardWhite, onSurface = ink, onSurfaceVariant = muted, outline = line, error = brick,
    ),
    content = content,
  )
}

@Composable
internal fun drawableBitmap(@DrawableRes id: Int): ImageBitmap? {
  val context = LocalContext.current
  // The bitmap is decoded once per id and kept across recompositions. A resource BitmapFactory
  // cannot decode, such as a vector drawable, yields null, and callers then draw nothing.
  return remember(id) { BitmapFactory.decodeResource(context.resources, id)?.asImageBitmap() }
}

@Composable
fun BrandMark(size: Dp) {
  val logo = drawableBitmap(R.drawable.logo_brand)
  // The corner radius is a quarter of the size: 44 dp gives 11 dp, and 72 dp gives 18 dp. No logo
  // means no space is taken.
  if (logo != null) Image(logo, null, Modifier.size(size).clip(RoundedCornerShape(size / 4)))
}

@Composable
fun Brand() {
  // This is the compact brand row; BrandHeader below is the centered, larger variant.
  Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
    BrandMark(size = 44.dp)
    Column {
      Text("ТутСвои", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
      Text("Заказы рядом", color = muted, style = MaterialTheme.typography.bodySmall)
    }
  }
}

@Composable
fun BrandHeader() {
  Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterHorizontally) {
    BrandMark(size = 72.dp)
    Text("ТутСвои", style = MaterialTheme.typography.headlineMedium)
    Text("Заказы рядом", color = muted, style = MaterialTheme.typography.bodyMedium)
  }
}

@Composable
fun BigButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
  // The button fills the width with at least 52 dp of height, so it stays a large touch target
  // even with short text.
  Button(
    onClick, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled, RoundedCornerShape(14.dp),
    ButtonDefaults.buttonColors(containerColor = pine, contentColor = cardWhite),
  ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun LineButton(text: String, enabled: Boolean = true, fillMaxWidth: Boolean = false, danger: Boolean = false, onClick: () -> Unit) {
  // Width follows the content unless fillMaxWidth is set. danger only turns the text brick; the
  // border stays the neutral line color.
  OutlinedButton(
    onClick, if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier, enabled, RoundedCornerShape(14.dp),
    ButtonDefaults.outlinedButtonColors(contentColor = if (danger) brick else pine), border = BorderStroke(1.dp, line),
  ) { Text(text) }
}

@Composable
fun TextLink(text: String, modifier: Modifier = Modifier, color: Color = pine, onClick: () -> Unit) {
  TextButton(onClick, modifier) { Text(text, color = color) }
}

@Composable
fun AppField(
  value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier,
  singleLine: Boolean = true, maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
  password: Boolean = false, keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
  // fillMaxWidth is appended to the caller's modifier, so the field always spans its parent.
  // password masks only the shown text; the value passed on is unchanged.
  OutlinedTextField(
    value, onValueChange, modifier.fillMaxWidth(), label = { Text(label) }, singleLine = singleLine, maxLines = maxLines,
    keyboardOptions = keyboardOptions, shape = RoundedCornerShape(14.dp),
    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
  )
}

@Composable
fun ErrorText(text: String?) {
  // Null draws nothing, so screens can pass their error state straight in.
  if (text != null) Text(text, color = brick, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun Notice(text: String) {
  // Clip comes before background so the Moss fill takes the rounded shape.
  Text(
    text, Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Moss).padding(14.dp),
    color = ink, style = MaterialTheme.typography.bodyMedium,
  )
}

@Composable
fun SoftCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
  val shape = RoundedCornerShape(16.dp)
  // clickable sits after clip and border but before the inner padding, so the ripple fills the
  // whole rounded card. With no onClick the card takes no clicks at all.
  Column(
    modifier.fillMaxWidth().clip(shape).background(cardWhite).border(1.dp, line, shape)
      .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    content = content,
  )
}

@Composable
fun Pill(text: String, color: Color = pine) {
  // RoundedCornerShape(50) means 50 percent, a capsule. The fill is the text color at 12 percent
  // opacity, so one color argument tints both.
  Text(
    text, Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 4.dp),
    color = color, style = MaterialTheme.typography.labelMedium,
  )
}

@Composable
fun SectionTitle(title: String) {
  Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
fun ScreenHeading(title: String, subtitle: String) {
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    Text(subtitle, color = muted, style = MaterialTheme.typography.bodyMedium)
  }
}

@Composable
fun EmptyHint(text: String) {
  Text(text, color = muted, style = MaterialTheme.typography.bodyMedium)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String, onBack: () -> Unit, subtitle: String? = null) {
  // The bar's background is paper, matching the screen, and the back arrow has a spoken label.
  TopAppBar(
    title = {
      Column {
        Text(title, style = MaterialTheme.typography.titleMedium)
        if (subtitle != null) Text(subtitle, color = muted, style = MaterialTheme.typography.bodySmall)
      }
    },
    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = ink) } },
    colors = TopAppBarDefaults.topAppBarColors(containerColor = paper),
  )
}

/** Calls [onResume] on every ON_RESUME of the screen's lifecycle, the first one included. */
@Composable
fun OnResume(onResume: () -> Unit) {
  val owner = LocalLifecycleOwner.current
  // rememberUpdatedState lets the registered observer always call the newest lambda without
  // re-registering on every recomposition.
  val latest by rememberUpdatedState(onResume)
  // The effect is keyed on the owner: a new lifecycle owner disposes this effect and registers a
  // fresh observer.
  DisposableEffect(owner) {
    val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) latest() }
    owner.lifecycle.addObserver(observer)
    ObserverDisposable(owner, observer)
  }
}

/** A scrolling screen body inside [padding] (a Scaffold's), with the usual 20 dp margin. */
@Composable
fun Modifier.keyboardScroll(padding: PaddingValues = PaddingValues(0.dp)): Modifier =
  fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp)

/**
 * Unlike the other overload there is no Scaffold padding. The margins sit inside the scroll, so
 * they scroll with the content.
 */
@Composable
fun Modifier.keyboardScroll(horizontal: Dp, vertical: Dp): Modifier =
  fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal, vertical)

@Composable
fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  // The whole row is the toggle target. The Switch gets a null callback so it only shows the state
  // and takes no clicks of its own.
  Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
    Switch(checked, null)
  }
}

@Composable
fun BadgeRow(badges: List<BadgeDto>) {
  // An empty list emits nothing, not even an empty Row, so no gap appears in the caller's spacing.
  if (badges.isEmpty()) return
  Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { badges.forEach { Pill(it.title, Amber) } }
}

@Composable
fun SelectRow(title: String, selected: Boolean, strong: Boolean = false, onClick: () -> Unit) {
  // The toggled value is dropped and onClick is called alone, so the caller decides the new state.
  Row(Modifier.fillMaxWidth().toggleable(selected, onValueChange = { onClick() }), verticalAlignment = Alignment.CenterVertically) {
    Checkbox(selected, null)
    Text(title, fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal)
  }
}

@Composable
fun RoundIconButton(@DrawableRes icon: Int, contentDescription: String, enabled: Boolean = true, active: Boolean = false, onClick: () -> Unit) {
  val image = drawableBitmap(icon)
  // clip comes before background and clickable so both the fill and the ripple are round.
  // semantics supplies the label because the inner Icon has none.
  Box(
    Modifier.size(52.dp).clip(CircleShape).background(if (active) pine else cardWhite).border(1.dp, line, CircleShape)
      .clickable(enabled = enabled, onClick = onClick).semantics { this.contentDescription = contentDescription },
    contentAlignment = Alignment.Center,
  ) {
    // The bitmap is tinted, so only its shape shows: white on the active pine circle, pine
    // otherwise.
    if (image != null) Icon(image, null, Modifier.size(24.dp), tint = if (active) cardWhite else pine)
  }
}

/** Category row of the new-order form: one category is chosen at a time. */
@Composable
fun CategoryPickRow(category: CategoryDto, selected: Boolean, expanded: Boolean, onClick: () -> Unit, onExpand: () -> Unit) =
  CategoryPickRow(category, selected, true, expanded, { onClick() }, onExpand)

/** Category row with a checkbox and an arrow that shows the category's example jobs. */
@Composable
fun CategoryPickRow(
  category: CategoryDto, selected: Boolean, checkboxEnabled: Boolean, expanded: Boolean,
  onCheckedChange: (Boolean) -> Unit, onToggleExpand: () -> Unit,
) {
  Column(Modifier.fillMaxWidth()) {
    // Only the checkbox part follows checkboxEnabled. The arrow is its own IconButton, so examples
    // can be expanded even when selection is disabled.
    Row(Modifier.fillMaxWidth().toggleable(selected, checkboxEnabled, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
      Checkbox(selected, null, enabled = checkboxEnabled)
      Column(Modifier.weight(1f)) {
        Text(category.title, style = MaterialTheme.typography.bodyLarge)
        // A blank description leaves just the title.
        if (category.description.isNotBlank()) Text(category.description, color = muted, style = MaterialTheme.typography.bodySmall)
      }
      IconButton(onClick = onToggleExpand) {
        Icon(if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, "Примеры", tint = muted)
      }
    }
    // Each example is a bullet indented 48 dp, past the checkbox's 48 dp touch area, so it lines
    // up under the title.
    if (expanded) category.details.forEach { Text("• $it", Modifier.padding(start = 48.dp), color = muted, style = MaterialTheme.typography.bodySmall) }
  }
}

/** An order card; [onHide] is the secondary action under [label], [primaryLabel] an optional button. */
@Composable
fun OrderCardView(
  categoryTitle: String, description: String, address: String, meta: String, `when`: String?, badge: String?,
  onClick: () -> Unit, onHide: (() -> Unit)?, label: String = "Убрать из списка", primaryLabel: String? = null,
) {
  SoftCard(onClick = onClick) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(categoryTitle, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
      // The badge pill sits at the end, and the title takes the remaining width through weight.
      if (badge != null) Pill(badge)
    }
    Text(description, style = MaterialTheme.typography.bodyLarge, maxLines = 4)
    Text(address, color = muted, style = MaterialTheme.typography.bodyMedium)
    // A blank meta and a null time both drop out before joining. Meta "Ремонт · Фото 2" with time
    // "вчера" reads "Ремонт · Фото 2 · вчера", and neither gives an empty line.
    Text(listOfNotNull(meta.ifBlank { null }, `when`).joinToString(" · "), color = muted, style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      // The primary button fires the same onClick as tapping the card.
      if (primaryLabel != null) LineButton(primaryLabel, onClick = onClick)
      // Without onHide there is no secondary link at all.
      if (onHide != null) TextLink(label, color = muted, onClick = onHide)
    }
  }
}

/**
 * Meta parts that come out null, such as a blank relation title or a card without photos, are
 * dropped before joining with " · ". The badge prefers "Вы откликнулись" over "Пенсионер". onHide
 * wins over onSkip as the action, but the link label follows onSkip alone: with onSkip set it
 * reads "Не интересно", otherwise "Убрать из списка".
 */
@Composable
fun OrderCardUi(o: OrderCard, primaryLabel: String, onPrimary: () -> Unit, onHide: (() -> Unit)? = null, onSkip: (() -> Unit)? = null) =
  OrderCardView(
    o.categoryTitle, o.description, o.address,
    listOfNotNull(
      relationTitle(o.relation).ifBlank { null }, statusTitle(o.status),
      formatAgreedPrice(o.agreedPrice, o.agreedPriceMax, o.agreedFree), "Фото ${o.photoIds.size}".takeIf { o.photoIds.isNotEmpty() },
    ).joinToString(" · "),
    formatWhen(o.createdAt), if (o.responded) "Вы откликнулись" else "Пенсионер".takeIf { o.pensioner },
    onPrimary, onHide ?: onSkip, if (onSkip != null) "Не интересно" else "Убрать из списка", primaryLabel,
  )

/** Milliseconds as m:ss, e.g. 65000 → "1:05". */
fun formatDuration(ms: Int): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

/**
 * This keeps only digit characters: "+7 (900) 123-45" gives "790012345".
 */
fun String.digits(): String = filter(Char::isDigit)
