package ru.dornevel.doska.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.OrderDetail

// Scaffold content of the order screen: the order summary, its action buttons,
// the review area and the list of responses.
@Composable
fun OrderDetailScreen(
  orderDetail: MutableState<OrderDetail?>,
  scope: CoroutineScope,
  model: AppModel,
  onOpenChat: (String) -> Unit,
  onBack: () -> Unit,
  orderId: String,
  error: MutableState<String?>,
  loading: MutableState<Boolean>,
  rating: MutableIntState,
  reviewText: MutableState<String>,
  padding: PaddingValues
) {
  // The whole screen is drawn from this one snapshot. While it is null, only the error text is
  // shown.
  val d = orderDetail.value
  Column(
    modifier = Modifier.keyboardScroll(padding),
    verticalArrangement = Arrangement.spacedBy(14.dp)
  ) {
    ErrorText(error.value)
    if (d != null) {
      SoftCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
          Pill(statusTitle(d.status))
          if (d.pensioner) {
            Pill("Пенсионер")
          }
          if (d.photoIds.isNotEmpty()) {
            Pill("Фото " + d.photoIds.size)
          }
        }
        Text(d.description, style = MaterialTheme.typography.bodyLarge)
        val place = d.address
        Text(place, color = Muted, style = MaterialTheme.typography.bodyMedium)
        Text(formatWhen(d.createdAt), style = MaterialTheme.typography.bodySmall)
        OrderPhotoStrip(model, d.photoIds)
        if (d.photoIds.isNotEmpty()) {
          Text("Нажмите на фото, чтобы открыть крупно. Щипок — увеличить.", color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        val money = formatAgreedPrice(d.agreedPrice, d.agreedPriceMax, d.agreedFree)
        // No price line is shown when formatAgreedPrice returns null.
        if (money != null) {
          Text("Цена: " + money, style = MaterialTheme.typography.titleSmall)
        }
        // This hint is only for executors, never for the customer who set the flag.
        if (d.pensioner && !d.isCustomer) {
          Text(
            "Заказчик отметил, что он пенсионер. Можно предложить меньшую цену или помочь бесплатно.",
            color = Muted,
            style = MaterialTheme.typography.bodySmall
          )
        }
      }
      val ourResponse = d.myResponseId
      if (ourResponse != null) {
        val openChat = remember(onOpenChat, ourResponse) { { onOpenChat(ourResponse) } }
        BigButton("Открыть чат", onClick = openChat)
      }
      if (d.canRespond) {
        // Keyed on d, so a newly loaded OrderDetail rebuilds the callback. loading and error are
        // passed as holder objects, so they need no key.
        val respondClick = remember(scope, model, d, onOpenChat) {
          { respondAction(scope, model, d, onOpenChat, loading, error) }
        }
        // Every action button is disabled while loading is true. That keeps one request from being
        // started twice, or two actions from overlapping.
        BigButton("Откликнуться", enabled = !loading.value, onClick = respondClick)
        val pass = remember(scope, model, d, onBack) {
          { notInterestedAction(scope, model, d, onBack, loading, error) }
        }
        LineButton(
          "Не интересно — убрать из ленты",
          enabled = !loading.value,
          onClick = pass
        )
      }
      // Status is matched as a plain string. Each action appears only for its role and status.
      if (d.isCustomer && d.status == "open") {
        val cancelClick = remember(scope, model, d, orderId) {
          { cancelOrderAction(scope, model, d, loading, orderId, orderDetail, error) }
        }
        LineButton(
          "Отменить заказ",
          enabled = !loading.value,
          fillMaxWidth = true,
          onClick = cancelClick
        )
      }
      if (d.isAssignee && d.status == "in_progress") {
        val doneClick = remember(scope, model, d, orderId) {
          { markDoneAction(scope, model, d, loading, orderId, orderDetail, error) }
        }
        BigButton("Работа сделана", enabled = !loading.value, onClick = doneClick)
        val unassignClick = remember(scope, model, d, orderId) {
          { declineWorkAction(scope, model, d, loading, orderId, orderDetail, error) }
        }
        LineButton(
          "Отказаться",
          enabled = !loading.value,
          fillMaxWidth = true,
          onClick = unassignClick
        )
      }
      if (d.isCustomer && d.status == "awaiting_confirm") {
        Notice("Исполнитель отметил, что работа сделана.")
        val confirmClick = remember(scope, model, d, orderId) {
          { confirmDoneAction(scope, model, d, loading, orderId, orderDetail, error) }
        }
        BigButton("Подтвердить", enabled = !loading.value, onClick = confirmClick)
      }
      if (d.canReview) {
        Text(
          if (d.isCustomer) {
            "Оцените исполнителя"
          } else {
            "Оцените заказчика"
          },
          style = MaterialTheme.typography.titleSmall
        )
        Text(
          if (d.isCustomer) {
            "Отзыв поможет другим выбрать надёжного исполнителя."
          } else {
            "Отзыв о заказчике помогает исполнителям понимать, с кем удобно работать."
          },
          color = Muted,
          style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
          for (n in 1..5) {
            val lit = n <= rating.intValue
            // Clicks go through the rating holder, so rating is not a key. Rating 3 lights stars 1
            // to 3 in Amber and leaves 4 and 5 in Line; rating 0 lights none.
            val set = remember(n) { { starClickAction(n, rating) } }
            Icon(
              Icons.Filled.Star,
              "$n из 5",
              modifier = Modifier
                .size(36.dp)
                .clickable(onClick = set),
              tint = if (lit) {
                Amber
              } else {
                Line
              }
            )
          }
        }
        AppField(
          value = reviewText.value,
          onValueChange = remember { { text: String -> reviewText.value = text } },
          label = "Отзыв, по желанию",
          singleLine = false,
          maxLines = 3
        )
        // rating and reviewText are captured as holders, not values, so the remembered lambda does
        // not freeze the stars and text entered after it was built.
        val sendClick = remember(scope, model, d, orderId) {
          { sendReviewAction(scope, model, d, loading, rating, reviewText, orderId, orderDetail, error) }
        }
        BigButton("Отправить оценку", enabled = !loading.value, onClick = sendClick)
      }
      // review is the rating this user gave. receivedReview below is the one given to them. The
      // labels switch on isCustomer.
      val myReview = d.review
      if (myReview != null) {
        Text(
          if (d.isCustomer) {
            "Ваша оценка исполнителю: " + myReview.stars
          } else {
            "Ваша оценка заказчику: " + myReview.stars
          },
          style = MaterialTheme.typography.titleSmall
        )
        if (myReview.text.isNotBlank()) {
          Text(myReview.text, style = MaterialTheme.typography.bodyLarge)
        }
      }
      val incoming = d.receivedReview
      if (incoming != null) {
        Text(
          if (d.isCustomer) {
            "Оценка от исполнителя: " + incoming.stars
          } else {
            "Оценка от заказчика: " + incoming.stars
          },
          style = MaterialTheme.typography.titleSmall
        )
        if (incoming.text.isNotBlank()) {
          Text(incoming.text, style = MaterialTheme.typography.bodyLarge)
        }
      }
      // This means a completed order that was never confirmed and has no review on either side to
      // give or show.
      if (d.status == "completed" && d.confirmedAt == null && !d.canReview && d.review == null) {
        EmptyHint("Заказ закрыт автоматически, оценки нет.")
      }
      // Only the customer sees the responses list. Each card opens the chat for that response.
      if (d.isCustomer && d.responses.isNotEmpty()) {
        SectionTitle("Отклики")
        for (r in d.responses) {
          // Keyed on the response, so the callback follows the row it belongs to.
          val row = remember(onOpenChat, r) { { openResponseChat(onOpenChat, r) } }
          SoftCard(onClick = row) {
            Text(r.executorName, style = MaterialTheme.typography.titleMedium)
            // Reviewers with no rating get no rating line at all, not a zero.
            if (r.rating != null) {
              Text(
                "Рейтинг " + r.rating + " · отзывов " + r.reviewCount,
                style = MaterialTheme.typography.bodySmall
              )
            }
            BadgeRow(r.badges)
            // formatPriceOffer returns null when no price has been offered, so the fallback text
            // is shown.
            Text(
              formatPriceOffer(r.price, r.priceMin, r.priceMax, r.isFree) ?: "Цену ещё не назвал",
              color = Pine,
              style = MaterialTheme.typography.titleSmall
            )
            Text(responseTitle(r.status), style = MaterialTheme.typography.bodySmall)
          }
        }
      }
    }
  }
}
