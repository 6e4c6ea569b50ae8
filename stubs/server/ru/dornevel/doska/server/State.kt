// Stands in for the app's own backend, which is not in the repo: its in-memory state and the
// views it answers with (the app's own data classes).
package ru.dornevel.doska.server

import ru.dornevel.doska.data.*
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId

class Blob(val type: String, val bytes: ByteArray)

class User(val id: String, val phone: String, var name: String, var password: String, val createdAt: Long, val isAdmin: Boolean) {
  var executorStatus = "none"
  var categoryIds = listOf<String>()
  var isMinor = false
  var parentName = ""
  var parentPhone = ""
  var parentConsent = false
  var marketplaceStatus = "none"
  var marketplaceNote = ""
  var marketplaceAt = 0L
  var docIds = listOf<String>()
  var subscriptionUntil: Long? = null
  var pushToken: String? = null
  var notifyNewOrders = true
  val hidden = mutableSetOf<String>()
}

class Order(val id: String, val customerId: String, val categoryId: String, val description: String, val address: String, val pensioner: Boolean, val createdAt: Long) {
  var status = "open"
  var responseId: String? = null
  var price: Int? = null
  var priceMax: Int? = null
  var free = false
  var doneAt: Long? = null
  var confirmedAt: Long? = null
  var activityAt = createdAt
  val photoIds = mutableListOf<String>()
}

class Resp(val id: String, val orderId: String, val executorId: String, val createdAt: Long) {
  var status = "active"
  var price: Int? = null
  var priceMin: Int? = null
  var priceMax: Int? = null
  var free = false
  val messages = mutableListOf<Msg>()
}

/** A chat message; [actorId] is who caused it (the sender, or the party behind a system note). */
class Msg(val id: String, val responseId: String, val senderId: String, val actorId: String, var text: String, val createdAt: Long, var kind: String, var durationMs: Int? = null, var media: Blob? = null)

class Review(val id: String, val orderId: String, val authorId: String, val subjectId: String, val stars: Int, val text: String, val createdAt: Long)

class Ticket(val id: String, val userId: String, val kind: String, val createdAt: Long) {
  var status = "open"
  var updatedAt = createdAt
  var seenAt = 0L
  val messages = mutableListOf<SupportMessageDto>()
}

class Payment(val id: String, val userId: String, val createdAt: Long) {
  var status = "pending"
}

class Doc(val id: String, val userId: String, var kind: String, val createdAt: Long, val blob: Blob)

class State(private val adminPhone: String, val paymentPhone: String) {
  private var seq = 0
  private val random = SecureRandom()
  val users = linkedMapOf<String, User>()
  val tokens = mutableMapOf<String?, String>()
  val callStarts = mutableSetOf<String>()
  val calls = mutableListOf<AdminCallRow>()
  val orders = linkedMapOf<String, Order>()
  val responses = linkedMapOf<String, Resp>()
  val messages = mutableMapOf<String, Msg>()
  val photos = mutableMapOf<String, Blob>()
  val reviews = mutableListOf<Review>()
  val tickets = linkedMapOf<String, Ticket>()
  val payments = linkedMapOf<String, Payment>()
  val docs = mutableMapOf<String, Doc>()
  val cancels = mutableListOf<Pair<String, AdminCancel>>()
  val categories = listOf(
    CategoryDto("cat-home", "Помощь по дому", "Мелкий ремонт и хозяйственные дела",
      listOf("Повесить полку или карниз", "Собрать шкаф", "Поменять смеситель")),
    CategoryDto("cat-moving", "Переезд и погрузка", "Перенести, погрузить, вывезти",
      listOf("Поднять диван на этаж", "Вынести старую мебель", "Помочь с переездом")),
    CategoryDto("cat-garden", "Сад и двор", "Работы на участке и во дворе",
      listOf("Вскопать грядки", "Покосить траву", "Убрать снег")),
    CategoryDto("cat-errands", "Поручения", "Сходить, купить, отнести",
      listOf("Купить продукты", "Забрать посылку", "Выгулять собаку")),
    CategoryDto("cat-tech", "Компьютер и телефон", "Настройка и помощь с техникой",
      listOf("Настроить телефон", "Установить программу", "Подключить телевизор")),
    CategoryDto("cat-marketplace", "Маркетплейс", "Забрать и вернуть заказы на пунктах выдачи; нужна проверка паспорта",
      listOf("Забрать заказ с пункта выдачи", "Оформить возврат товара"), requiresDocs = true),
  )

  fun now() = System.currentTimeMillis()
  fun next(prefix: String) = "$prefix${++seq}"
  fun token() = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
  fun code() = (1000 + random.nextInt(9000)).toString()

  fun newUser(phone: String, name: String, password: String) =
    User(next("u"), phone, name, password, now(), phone == adminPhone).also { users[it.id] = it }

  fun session(u: User): AuthResult = token().let { tokens[it] = u.id; AuthResult(it, me(u)) }

  fun byPhone(phone: String) = users.values.find { it.phone == phone }
  fun user(id: String) = users[id] ?: fail(404, "Пользователь не найден")
  fun order(id: String) = orders[id] ?: fail(404, "Заказ не найден")
  fun resp(id: String) = responses[id] ?: fail(404, "Чат не найден")
  fun cat(id: String) = categories.find { it.id == id }
  fun catTitle(id: String) = cat(id)?.title ?: id
  fun respsOf(o: Order) = responses.values.filter { it.orderId == o.id }
  fun assignee(o: Order) = o.responseId?.let { responses[it] }?.let { users[it.executorId] }
  fun customerOf(r: Resp) = users[orders[r.orderId]!!.customerId]!!

  fun rating(u: User) = reviews.filter { it.subjectId == u.id }.map { it.stars }.takeIf { it.isNotEmpty() }?.average()
  fun reviewCount(u: User) = reviews.count { it.subjectId == u.id }
  fun badges(u: User) = if (u.marketplaceStatus == "approved") listOf(BadgeDto("docs", "Паспорт проверен")) else emptyList()
  fun subActive(u: User) = (u.subscriptionUntil ?: 0) > now()

  fun me(u: User) = Me(
    u.id, u.phone, u.name, u.isAdmin, u.executorStatus, u.subscriptionUntil, subActive(u), 0,
    u.categoryIds.mapNotNull { cat(it) }, paymentPhone, payments.values.any { it.userId == u.id && it.status == "pending" },
    badges(u), rating(u), reviewCount(u), u.isMinor, u.parentName, u.parentPhone, u.marketplaceStatus, u.marketplaceNote,
  )

  /** An approved executor in the order's category (with checked documents where it needs them), not its customer. */
  fun canTake(u: User, o: Order) = u.executorStatus == "approved" && o.categoryId in u.categoryIds && o.customerId != u.id &&
    (cat(o.categoryId)?.requiresDocs != true || u.marketplaceStatus == "approved")

  fun myResponse(o: Order, u: User) = respsOf(o).find { it.executorId == u.id }

  fun card(o: Order, relation: String, u: User) = OrderCard(
    o.id, catTitle(o.categoryId), o.description, o.address, o.status, o.createdAt, o.price, o.priceMax, o.free, o.pensioner,
    relation, myResponse(o, u) != null, o.photoIds.toList(),
  )

  fun mine(u: User): List<OrderCard> = orders.values.reversed().filter { it.id !in u.hidden }.mapNotNull { o ->
    when {
      o.customerId == u.id -> card(o, "customer", u)
      assignee(o)?.id == u.id -> card(o, "assignee", u)
      myResponse(o, u) != null -> card(o, "response", u)
      else -> null
    }
  }

  fun feed(u: User): List<OrderCard> = if (u.executorStatus != "approved") emptyList() else
    orders.values.reversed().filter { it.id !in u.hidden }.mapNotNull { o ->
      when {
        o.status == "open" && canTake(u, o) -> card(o, "feed", u)
        o.status in setOf("in_progress", "awaiting_confirm") && assignee(o)?.id == u.id -> card(o, "executor", u)
        else -> null
      }
    }

  fun preview(r: Resp): ResponsePreview = users[r.executorId]!!.let { e ->
    ResponsePreview(r.id, e.name, rating(e), reviewCount(e), badges(e), r.price, r.priceMin, r.priceMax, r.free, r.status)
  }

  fun reviewOf(o: Order, authorId: String?) = reviews.find { it.orderId == o.id && it.authorId == authorId }

  fun detail(o: Order, u: User): OrderDetail {
    val isCustomer = o.customerId == u.id
    val isAssignee = assignee(o)?.id == u.id
    val mine = myResponse(o, u)
    val other = if (isCustomer) assignee(o)?.id else o.customerId
    return OrderDetail(
      o.id, catTitle(o.categoryId), o.description, o.address, o.status, o.createdAt, o.price, o.priceMax, o.free, o.pensioner,
      isCustomer, isAssignee, mine?.id, o.status == "open" && mine == null && canTake(u, o), 0, subActive(u),
      if (isCustomer) respsOf(o).map { preview(it) } else emptyList(), o.doneAt, o.confirmedAt,
      reviewOf(o, u.id)?.let { ReviewDto(it.stars, it.text) },
      reviews.find { it.orderId == o.id && it.subjectId == u.id && it.authorId == other }?.let { ReviewDto(it.stars, it.text) },
      o.status == "completed" && (isCustomer || isAssignee) && reviewOf(o, u.id) == null, o.photoIds.toList(),
    )
  }

  fun closedNote(r: Resp, o: Order): String? = when {
    r.status == "lost" -> "Заказчик выбрал другого исполнителя."
    r.status == "cancelled" -> "Исполнитель отказался от заказа."
    o.status == "cancelled" -> "Заказ отменён."
    o.status == "completed" -> "Заказ завершён."
    else -> null
  }

  fun photosLeft(o: Order) = (3 - respsOf(o).sumOf { r -> r.messages.count { it.kind == "image" } }).coerceAtLeast(0)

  fun msgDto(m: Msg) = MessageDto(m.id, m.senderId, m.text, m.createdAt, m.kind, m.durationMs)

  fun chat(r: Resp, u: User): ChatDto {
    val o = orders[r.orderId]!!
    val isCustomer = o.customerId == u.id
    val peer = users[if (isCustomer) r.executorId else o.customerId]!!
    val note = closedNote(r, o)
    return ChatDto(
      r.id, o.id, o.status, r.price, r.priceMin, r.priceMax, r.free, o.pensioner,
      canSetPrice = !isCustomer && r.status == "active" && o.status == "open",
      canAccept = isCustomer && r.status == "active" && o.status == "open" && (r.free || r.price != null),
      canSend = note == null, peerName = peer.name, peerPhone = peer.phone, rating = rating(peer), badges = badges(peer),
      messages = r.messages.map { msgDto(it) }, closedNote = note, chatPhotosRemaining = photosLeft(o),
    )
  }

  fun addMsg(r: Resp, sender: String, actor: User, text: String, kind: String = "text", durationMs: Int? = null, media: Blob? = null) =
    Msg(next("m"), r.id, sender, actor.id, text, now(), kind, durationMs, media).also { r.messages += it; messages[it.id] = it }

  fun system(r: Resp, actor: User, text: String) = addMsg(r, "system", actor, text)

  fun priceStamp(r: Resp) = when {
    r.free -> "free"
    r.price != null -> listOfNotNull(r.priceMin ?: r.price, r.priceMax).joinToString("-")
    else -> ""
  }

  fun watch(u: User): WatchSnapshot {
    val approved = u.executorStatus == "approved"
    val feed = feed(u).filter { it.relation == "feed" }.map { WatchFeedOrder(it.id, it.categoryTitle, it.description, it.createdAt) }
    val mine = orders.values.filter { it.customerId == u.id }.map { WatchMyOrder(it.id, it.status, respsOf(it).size, it.activityAt) }
    val chats = responses.values.filter { it.executorId == u.id || (customerOf(it).id == u.id && it.status != "lost") }.map { r ->
      val o = orders[r.orderId]!!
      val peer = if (o.customerId == u.id) users[r.executorId]!! else users[o.customerId]!!
      val last = r.messages.lastOrNull()
      WatchChat(r.id, o.id, peer.name, last?.createdAt ?: r.createdAt, last?.text ?: "", last?.actorId ?: "", r.status, o.status, priceStamp(r))
    }
    val open = setOf("open", "in_progress", "awaiting_confirm")
    val work = mine.any { it.status in open } ||
      chats.any { it.status == "active" || (it.status == "won" && it.orderStatus in setOf("in_progress", "awaiting_confirm")) }
    return WatchSnapshot(approved || work, u.id, approved, feed, mine, chats)
  }

  // ── Support ──
  fun ticketDetail(t: Ticket) = SupportTicketDetail(t.id, t.kind, t.status, t.createdAt, t.updatedAt, t.messages.toList())

  fun ticketCard(t: Ticket) = SupportTicketCard(
    t.id, t.kind, t.status, t.createdAt, t.updatedAt, t.messages.lastOrNull()?.text?.take(120) ?: "",
    t.messages.any { it.fromAdmin && it.createdAt > t.seenAt },
  )

  fun adminTicket(t: Ticket) = user(t.userId).let { u ->
    AdminSupportDetail(t.id, u.id, u.name, u.phone, t.kind, t.status, t.createdAt, t.updatedAt, t.messages.toList())
  }

  // ── Admin views ──
  fun userRow(u: User) = AdminUserRow(
    u.id, u.name, u.phone, u.executorStatus, subActive(u), u.subscriptionUntil, rating(u), reviewCount(u), u.createdAt,
    u.isAdmin, false, u.isMinor, u.parentName, u.parentPhone, u.marketplaceStatus,
  )

  fun orderRow(o: Order): AdminOrderRow {
    val c = users[o.customerId]!!
    val e = assignee(o)
    return AdminOrderRow(
      o.id, catTitle(o.categoryId), o.description, o.address, o.status, o.createdAt, o.price, o.priceMax, o.free, o.pensioner,
      c.name, c.phone, e?.name, e?.phone,
    )
  }

  fun chatRow(r: Resp): AdminChatRow {
    val o = orders[r.orderId]!!
    val c = users[o.customerId]!!
    val e = users[r.executorId]!!
    val last = r.messages.lastOrNull()
    return AdminChatRow(
      r.id, o.id, catTitle(o.categoryId), o.status, r.status, r.price, r.priceMin, r.priceMax, r.free,
      c.name, c.phone, e.name, e.phone, r.messages.size, last?.text, last?.createdAt,
    )
  }

  fun adminMsg(m: Msg) = (users[m.senderId]).let { s ->
    AdminChatMessage(m.id, s?.name ?: "Система", s?.phone ?: "", m.text, m.createdAt, m.kind, m.durationMs)
  }

  fun marketRow(u: User) = AdminMarketplaceRow(
    u.id, u.name, u.phone, u.marketplaceStatus, u.marketplaceNote, u.marketplaceAt,
    u.docIds.mapNotNull { docs[it] }.map { ExecutorDocumentDto(it.id, it.kind, it.createdAt) },
  )

  fun paymentRow(p: Payment) = user(p.userId).let { AdminPayment(p.id, it.id, it.name, it.phone, p.createdAt, p.status) }

  fun reviewRow(r: Review): AdminReviewRow {
    val o = orders[r.orderId]!!
    val author = users[r.authorId]!!
    val subject = users[r.subjectId]!!
    return AdminReviewRow(
      r.id, o.id, r.stars, r.text, r.createdAt, catTitle(o.categoryId), users[o.customerId]!!.name, assignee(o)?.name ?: "",
      author.name, subject.name, if (subject.id == o.customerId) "customer" else "executor",
    )
  }

  fun overview(): AdminOverview {
    val all = orders.values
    fun count(s: String) = all.count { it.status == s }
    val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    return AdminOverview(
      users = users.size, executors = users.values.count { it.executorStatus == "approved" },
      pendingExecutors = users.values.count { it.executorStatus == "pending" },
      ordersOpen = count("open"), ordersInProgress = count("in_progress"), ordersAwaiting = count("awaiting_confirm"),
      ordersDone = count("completed"), ordersCancelled = count("cancelled"), chats = responses.size,
      messages = responses.values.sumOf { it.messages.size }, reviews = reviews.size,
      rating = reviews.map { it.stars }.takeIf { it.isNotEmpty() }?.average(),
      subscriptions = users.values.count { subActive(it) },
      paymentsPending = payments.values.count { it.status == "pending" },
      paymentsConfirmed = payments.values.count { it.status == "confirmed" },
      callsToday = calls.count { it.createdAt >= today }, cancellations = cancels.size,
      supportOpen = tickets.values.count { it.status == "open" },
      marketplacePending = users.values.count { it.marketplaceStatus == "pending" },
      categories = categories.map { c -> AdminCategoryStat(c.title, all.count { it.categoryId == c.id }, all.count { it.categoryId == c.id && it.status == "completed" }) },
      recentCancellations = cancels.reversed().take(10).map { it.second },
    )
  }
}
