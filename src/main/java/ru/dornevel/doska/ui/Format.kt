/*
 * Turns raw values into Russian display text. Phones get two display forms and one dialling form,
 * prices become a single amount, a range or "free", and timestamps are formatted with the ru-RU
 * locale. Status and kind codes are mapped to labels, and most mappers fall back to the raw code.
 */
package ru.dornevel.doska.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Российский телефон для отображения: "7XXXXXXXXXX" → "+7 XXX XXX-XX-XX".
// Не российский номер (не 11 цифр) показываем как есть.
internal fun formatPhone(phone: String): String {
    // Only the length is checked. Any 11-character string is split 1+3+3+2+2, and its first
    // character is kept as-is: "79991234567" → "+7 999 123-45-67".
    if (phone.length != 11) return phone
    val country = phone[0]
    val code = phone.substring(1, 4)
    val mid = phone.substring(4, 7)
    val pairA = phone.substring(7, 9)
    val pairB = phone.substring(9)
    return "+$country $code $mid-$pairA-$pairB"
}

// Цена для отображения: разовая (price) или разброс (priceMin/priceMax).
internal fun formatPriceOffer(price: Int? = null, priceMin: Int? = null, priceMax: Int? = null, free: Boolean = false): String? {
    if (free) return "Бесплатно"
    // from prefers priceMin and to prefers priceMax, then priceMin, then price. For example,
    // price=500 alone gives "500 ₽", and priceMin=300 with priceMax=800 gives "от 300 до 800 ₽".
    // free overrides any amounts.
    val from = priceMin ?: price
    val to = priceMax ?: priceMin ?: price
    // Without a lower bound there is nothing to show, so the caller gets null.
    if (from == null) return null
    return if (to == null || to == from) "$from ₽" else "от $from до $to ₽"
}

// Согласованная цена: price как нижняя граница, priceMax как верхняя.
internal fun formatAgreedPrice(price: Int? = null, priceMax: Int? = null, free: Boolean = false): String? =
    formatPriceOffer(price, price, priceMax, free)

// Телефон в читаемом формате с пробелами; номер не из 11 цифр показываем как есть.
internal fun formatCallPhone(phone: String): String {
    // This builds on the dialling form, so a leading 7 is already 8: "+7 (999) 123-45-67" → "8 999
    // 123-45-67".
    val digits = dialCallPhone(phone)
    if (digits.length != 11) return phone
    return "${digits[0]} ${digits.substring(1, 4)} ${digits.substring(4, 7)}-${digits.substring(7, 9)}-${digits.substring(9)}"
}

// Номер для набора в российском формате с 8: "79991234567" → "89991234567".
// Для не российского номера возвращаем только его цифры.
internal fun dialCallPhone(phone: String): String {
    val digits = phone.filter(Char::isDigit)
    // Non-digits are dropped first, so any 11-digit result that does not start with 7 is returned
    // unchanged.
    return if (digits.length == 11 && digits.startsWith("7")) "8" + digits.drop(1) else digits
}

// Дата/время в читаемом формате: "16 июля, 14:30".
internal fun formatWhen(ts: Long): String =
    SimpleDateFormat("d MMMM, HH:mm", Locale("ru", "RU")).format(Date(ts))

// Только дата: "16 июля".
internal fun formatDay(ts: Long): String =
    SimpleDateFormat("d MMMM", Locale("ru", "RU")).format(Date(ts))

internal fun statusTitle(status: String): String = when (status) {
    "open" -> "Открыт"
    "awaiting_confirm" -> "Ждёт подтверждения"
    "in_progress" -> "В работе"
    "completed" -> "Выполнен"
    "cancelled" -> "Отменён"
    else -> status
}

/**
 * Unlike the other mappers, an unknown relation gives an empty label instead of the raw code.
 */
internal fun relationTitle(relation: String): String = when (relation) {
    "customer" -> "Ваш заказ"
    "assignee" -> "Вы выполняете"
    "response" -> "Ваш отклик"
    else -> ""
}

/**
 * "none" means the user has no executor status, so they are labelled as a customer.
 */
internal fun executorStatusTitle(status: String): String = when (status) {
    "none" -> "Заказчик"
    "pending" -> "Ждёт допуска"
    "approved" -> "На связи"
    "rejected" -> "Отклонён"
    else -> status
}

internal fun supportKindTitle(kind: String): String = when (kind) {
    "problem" -> "Проблема"
    "idea" -> "Предложение"
    else -> kind
}

internal fun supportStatusTitle(status: String): String = when (status) {
    "open" -> "Ожидает ответа"
    "answered" -> "Есть ответ"
    else -> status
}

internal fun marketplaceStatusTitle(status: String): String = when (status) {
    "none" -> "Документы не загружены"
    "pending" -> "Документы на проверке"
    "approved" -> "Проверка пройдена"
    "rejected" -> "Документы отклонены"
    else -> status
}

internal fun marketplaceDocKindTitle(kind: String): String = when (kind) {
    "passport_reg" -> "Прописка"
    "passport_main" -> "Паспорт (фото)"
    "passport_extra" -> "Доп. фото"
    else -> kind
}

internal fun responseTitle(status: String): String = when (status) {
    "active" -> "Ждёт решения"
    "won" -> "В работе"
    "lost" -> "Заказ уже взяли"
    "cancelled" -> "Отказ"
    else -> status
}
