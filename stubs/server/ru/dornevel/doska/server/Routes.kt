// Stands in for the app's own backend, which is not in the repo: every path the client calls,
// doing the work on the in-memory State.
package ru.dornevel.doska.server

import ru.dornevel.doska.data.*

private const val DAY = 24 * 60 * 60 * 1000L
private val ACTIVE_ORDER = setOf("in_progress", "awaiting_confirm")

private fun Call.party(r: Resp): Resp = r.also {
  if (it.executorId != user.id && st.customerOf(it).id != user.id) fail(403, "Это чужой чат")
}

private fun Call.customer(o: Order) = o.also { if (it.customerId != user.id) fail(403, "Это может сделать только заказчик") }

private fun Call.assigneeOf(o: Order) = o.also { if (st.assignee(it)?.id != user.id) fail(403, "Это может сделать только исполнитель заказа") }

private fun Call.sendable(r: Resp) = party(r).also { if (st.closedNote(it, st.orders[it.orderId]!!) != null) fail(400, "Чат закрыт") }

private fun Call.text(): String = obj().s("text")?.trim().orEmpty().ifEmpty { fail(400, "Напишите сообщение") }

private fun Call.sendText(): Reply {
  val r = sendable(st.resp(id))
  st.addMsg(r, user.id, user, text())
  return OK
}

private fun Call.deleteMessage(): Reply {
  val m = st.messages[id] ?: fail(404, "Сообщение не найдено")
  if (m.senderId != user.id || m.kind == "deleted" || st.now() - m.createdAt > 180_000) {
    fail(403, "Удалить можно только своё сообщение в первые 3 минуты")
  }
  m.kind = "deleted"
  m.text = "Сообщение удалено"
  m.durationMs = null
  m.media = null
  return OK
}

private fun media(blob: Blob?): Reply = blob?.let { Reply(200, it.bytes, it.type) } ?: fail(404, "Файл не найден")

private fun Call.messageMedia(kind: String): Reply {
  val m = st.messages[id] ?: fail(404, "Сообщение не найдено")
  if (!user.isAdmin) party(st.resp(m.responseId))
  return media(m.media.takeIf { m.kind == kind })
}

private fun State.hideMine(u: User) = mine(u).forEach { u.hidden += it.id }

private fun State.decideExecutor(u: User, approve: Boolean, consent: Boolean) {
  if (approve && u.isMinor && !consent) fail(400, "Для подростка нужно согласие родителя")
  u.executorStatus = if (approve) "approved" else "rejected"
  if (approve && u.isMinor) u.parentConsent = true
}

private fun State.decidePayment(p: Payment, approve: Boolean) {
  if (p.status != "pending") fail(400, "Заявка уже рассмотрена")
  p.status = if (approve) "confirmed" else "rejected"
  val u = user(p.userId)
  if (approve) u.subscriptionUntil = maxOf(now(), u.subscriptionUntil ?: 0) + 30 * DAY
}

private fun State.decideMarketplace(u: User, decision: String, note: String) {
  if (u.marketplaceStatus == "none") fail(400, "Документы не отправлены")
  when (decision) {
    "grant" -> { u.marketplaceStatus = "approved"; u.marketplaceNote = "" }
    "reject", "revoke" -> { u.marketplaceStatus = "rejected"; u.marketplaceNote = note }
    else -> fail(400, "Неизвестное решение")
  }
  u.marketplaceAt = now()
}

/** Executor profile fields shared by /executor/apply and PATCH /me; checked before anything changes. */
private fun State.profile(u: User, o: kotlinx.serialization.json.JsonObject) {
  val name = (o.s("workName") ?: o.s("name"))?.trim()?.takeIf { it.isNotEmpty() } ?: u.name
  val minor = o.b("isMinor") ?: u.isMinor
  val cats = o.list("categoryIds") ?: u.categoryIds
  val parentName = if (!o.containsKey("isMinor")) u.parentName else if (minor) o.s("parentName")?.trim().orEmpty() else ""
  val parentPhone = if (!o.containsKey("isMinor")) u.parentPhone else if (minor) o.s("parentPhone")?.filter { it.isDigit() }.orEmpty() else ""
  if (cats.any { cat(it) == null }) fail(400, "Неизвестная категория")
  if (minor && "cat-marketplace" in cats) fail(400, "Маркетплейс доступен только с 18 лет")
  if (minor && (parentName.isEmpty() || parentPhone.isEmpty())) fail(400, "Укажите имя и телефон родителя")
  u.name = name; u.isMinor = minor; u.categoryIds = cats; u.parentName = parentName; u.parentPhone = parentPhone
}

private fun Call.setPrice(): Reply {
  val r = party(st.resp(id))
  val o = st.orders[r.orderId]!!
  if (r.executorId != user.id) fail(403, "Цену называет исполнитель")
  if (r.status != "active" || o.status != "open") fail(400, "Цену уже не изменить")
  val b = obj()
  if (b.b("free") == true) {
    r.free = true; r.price = null; r.priceMin = null; r.priceMax = null
    st.system(r, user, "Исполнитель поможет бесплатно")
  } else {
    val min = b.i("priceMin") ?: b.i("price") ?: fail(400, "Укажите цену")
    val max = b.i("priceMax")?.takeIf { it != min }
    if (min < 0 || (max != null && max < min)) fail(400, "Проверьте цену: «до» не меньше «от»")
    r.free = false; r.price = min; r.priceMin = min; r.priceMax = max
    st.system(r, user, "Предложена цена: " + (if (max != null) "$min–$max ₽" else "$min ₽"))
  }
  return OK
}

private fun Call.accept(): Reply {
  val r = party(st.resp(id))
  val o = customer(st.orders[r.orderId]!!)
  if (o.status != "open" || r.status != "active") fail(400, "Заказ уже не ждёт исполнителя")
  if (!r.free && r.price == null) fail(400, "Исполнитель ещё не назвал цену")
  st.respsOf(o).filter { it.status == "active" && it !== r }.forEach { it.status = "lost" }
  r.status = "won"
  o.status = "in_progress"; o.responseId = r.id; o.activityAt = st.now()
  o.price = r.priceMin ?: r.price; o.priceMax = r.priceMax; o.free = r.free
  st.system(r, user, "Заказчик согласился. Заказ в работе.")
  return OK
}

private fun Call.upload(kind: String, field: String): Reply {
  val r = sendable(st.resp(id))
  val parts = parts()
  val file = parts.firstOrNull { it.filename != null || it.name == field } ?: fail(400, "Файл не получен")
  if (kind == "image") {
    if (st.photosLeft(st.orders[r.orderId]!!) <= 0) fail(400, "Лимит фото в чате исчерпан (3 на заказ)")
    st.addMsg(r, user.id, user, "Фото", "image", null, Blob(file.type, file.bytes))
  } else {
    val ms = parts.find { it.name == "durationMs" && it.filename == null }?.let { String(it.bytes).trim().toIntOrNull() }
    st.addMsg(r, user.id, user, "Голосовое сообщение", "voice", ms, Blob(file.type, file.bytes))
  }
  return OK
}

private fun Call.startAuth(): Reply {
  val b = decode<StartBody>()
  val phone = b.phone.filter { it.isDigit() }
  if (!Regex("7\\d{10}").matches(phone)) fail(400, "Введите номер из 11 цифр, начиная с 7")
  st.calls += AdminCallRow(phone, ex.remoteAddress.address.hostAddress, st.now())
  if (st.byPhone(phone) != null && !b.reset) return ok(StartResult("password"))
  st.callStarts += phone
  return ok(StartResult("call", st.code(), st.byPhone(phone) == null))
}

private fun Call.finishAuth(): Reply {
  val b = decode<FinishBody>()
  val phone = b.phone.filter { it.isDigit() }
  if (phone !in st.callStarts) fail(400, "Сначала запросите вход по номеру")
  if (b.password.length < 4) fail(400, "Пароль — не короче 4 символов")
  val u = st.byPhone(phone)?.also { it.password = b.password }
    ?: st.newUser(phone, b.name?.trim()?.ifEmpty { null } ?: fail(400, "Укажите, как к вам обращаться"), b.password)
  st.callStarts -= phone
  return ok(st.session(u))
}

private fun Call.marketDecision(userId: String, decision: String, note: String): User {
  admin
  return st.user(userId).also { st.decideMarketplace(it, decision, note) }
}

fun routes() = Routes().apply {
  // ── Sign-in ──
  post("/auth/start") { startAuth() }
  post("/auth/finish") { finishAuth() }
  post("/auth/login") {
    val b = decode<LoginBody>()
    val u = st.byPhone(b.phone.filter { it.isDigit() })?.takeIf { it.password == b.password }
      ?: fail(400, "Неверный номер или пароль")
    ok(st.session(u))
  }

  // ── Profile, categories, executor application ──
  get("/me") { ok(st.me(user)) }
  patch("/me") {
    val u = user
    st.profile(u, obj())
    ok(st.me(u))
  }
  get("/categories") { ok(st.categories) }
  post("/executor/apply") {
    val u = user
    val b = obj()
    if (b.list("categoryIds").isNullOrEmpty()) fail(400, "Выберите хотя бы одну категорию")
    st.profile(u, b)
    if (u.executorStatus != "approved") u.executorStatus = "pending"
    ok(st.me(u))
  }
  post("/me/payment") {
    val u = user
    if (st.payments.values.none { it.userId == u.id && it.status == "pending" }) {
      st.next("p").let { st.payments[it] = Payment(it, u.id, st.now()) }
    }
    ok(st.me(u))
  }

  // ── Marketplace documents ──
  post("/me/marketplace-docs") {
    val u = user
    val files = files("files").ifEmpty { fail(400, "Прикрепите фото паспорта") }
    ok(IdsDto(files.map { f -> Doc(st.next("d"), u.id, "", st.now(), Blob(f.type, f.bytes)).also { st.docs[it.id] = it }.id }))
  }
  post("/me/marketplace") {
    val u = user
    val b = obj()
    val ids = b.list("documentIds").orEmpty()
    val kinds = b.list("kinds").orEmpty()
    if (u.isMinor) fail(403, "Маркетплейс доступен только с 18 лет")
    if (ids.size < 2) fail(400, "Нужно хотя бы 2 фото паспорта")
    ids.forEachIndexed { i, d ->
      val doc = st.docs[d]?.takeIf { it.userId == u.id } ?: fail(404, "Документ не найден")
      doc.kind = kinds.getOrElse(i) { "passport_extra" }
    }
    u.docIds = ids; u.marketplaceStatus = "pending"; u.marketplaceNote = ""; u.marketplaceAt = st.now()
    ok(st.me(u))
  }
  get("/media/executor-docs/{id}") {
    val d = st.docs[id] ?: fail(404, "Файл не найден")
    if (d.userId != user.id && !user.isAdmin) fail(403, "Нет доступа к документу")
    media(d.blob)
  }

  // ── Orders ──
  get("/orders/mine") { ok(st.mine(user)) }
  get("/feed") {
    val u = user
    ok(Feed(u.executorStatus.takeIf { it in setOf("approved", "pending", "rejected") } ?: "none", st.feed(u), 0, st.subActive(u)))
  }
  post("/orders/hide-all") { st.hideMine(user); OK }
  post("/orders/mine/hide-all") { st.hideMine(user); OK }
  post("/orders") {
    val b = decode<CreateOrderBody>()
    if (st.cat(b.categoryId) == null) fail(400, "Выберите категорию")
    if (b.description.isBlank()) fail(400, "Опишите, что нужно сделать")
    val o = Order(st.next("o"), user.id, b.categoryId, b.description.trim(), b.address.trim(), b.pensioner, st.now())
    st.orders[o.id] = o
    ok(IdDto(o.id))
  }
  get("/orders/{id}") { ok(st.detail(st.order(id), user)) }
  post("/orders/{id}/photos") {
    val o = customer(st.order(id))
    val files = files("photos").ifEmpty { fail(400, "Фото не получены") }
    if (o.photoIds.size + files.size > 3) fail(400, "Не больше 3 фото к заказу")
    files.forEach { f -> st.next("f").let { st.photos[it] = Blob(f.type, f.bytes); o.photoIds += it } }
    OK
  }
  get("/media/orders/photos/{id}") { user; media(st.photos[id]) }
  post("/orders/{id}/respond") {
    val o = st.order(id)
    val u = user
    st.myResponse(o, u)?.let { return@post ok(IdDto(it.id)) }
    if (o.status != "open" || !st.canTake(u, o)) fail(403, "Откликнуться на этот заказ нельзя")
    val r = Resp(st.next("r"), o.id, u.id, st.now())
    st.responses[r.id] = r
    o.activityAt = r.createdAt
    ok(IdDto(r.id))
  }
  post("/orders/{id}/cancel") {
    val o = customer(st.order(id))
    if (o.status != "open") fail(400, "Отменить можно только заказ, который ещё ждёт исполнителя")
    o.status = "cancelled"; o.activityAt = st.now()
    st.respsOf(o).filter { it.status == "active" }.forEach { st.system(it, user, "Заказчик отменил заказ") }
    OK
  }
  post("/orders/{id}/done") {
    val o = assigneeOf(st.order(id))
    if (o.status != "in_progress") fail(400, "Заказ не в работе")
    o.status = "awaiting_confirm"; o.doneAt = st.now(); o.activityAt = st.now()
    st.system(st.resp(o.responseId!!), user, "Исполнитель отметил работу выполненной")
    OK
  }
  post("/orders/{id}/give-up") {
    val o = assigneeOf(st.order(id))
    if (o.status != "in_progress") fail(400, "Заказ не в работе")
    val r = st.resp(o.responseId!!)
    r.status = "cancelled"
    st.system(r, user, "Исполнитель отказался от заказа")
    st.respsOf(o).filter { it.status == "lost" }.forEach { it.status = "active" }
    o.status = "open"; o.responseId = null; o.price = null; o.priceMax = null; o.free = false; o.activityAt = st.now()
    st.cancels += user.id to AdminCancel(o.id, user.name, st.catTitle(o.categoryId), st.now())
    OK
  }
  post("/orders/{id}/confirm") {
    val o = customer(st.order(id))
    if (o.status != "awaiting_confirm") fail(400, "Исполнитель ещё не отметил работу выполненной")
    o.status = "completed"; o.confirmedAt = st.now(); o.activityAt = st.now()
    st.system(st.resp(o.responseId!!), user, "Заказчик подтвердил выполнение")
    OK
  }
  post("/orders/{id}/review") {
    val o = st.order(id)
    val u = user
    val subject = when (u.id) {
      o.customerId -> st.assignee(o)
      st.assignee(o)?.id -> st.user(o.customerId)
      else -> null
    } ?: fail(403, "Оценить заказ могут только его участники")
    if (o.status != "completed") fail(400, "Оценка — после завершения заказа")
    if (st.reviewOf(o, u.id) != null) fail(400, "Вы уже оставили отзыв")
    val b = decode<ReviewBody>()
    if (b.stars !in 1..5) fail(400, "Оценка — от 1 до 5")
    st.reviews += Review(st.next("v"), o.id, u.id, subject.id, b.stars, b.text.trim(), st.now())
    OK
  }
  post("/orders/{id}/hide") { user.hidden += st.order(id).id; OK }
  post("/orders/{id}/skip") { user.hidden += st.order(id).id; OK }

  // ── Chats ──
  get("/responses/{id}") { ok(st.chat(party(st.resp(id)), user)) }
  post("/responses/{id}/messages") { sendText() }
  post("/responses/{id}/message") { sendText() }
  post("/responses/{id}/photos") { upload("image", "photo") }
  post("/responses/{id}/voice") { upload("voice", "audio") }
  post("/responses/{id}/price") { setPrice() }
  post("/responses/{id}/accept") { accept() }
  post("/messages/{id}/delete") { deleteMessage() }
  delete("/messages/{id}") { deleteMessage() }
  get("/media/messages/{id}/image") { messageMedia("image") }
  get("/media/messages/{id}/audio") { messageMedia("voice") }

  // ── Support ──
  get("/support/tickets") { val u = user; ok(SupportTicketList(st.tickets.values.filter { it.userId == u.id }.sortedByDescending { it.updatedAt }.map { st.ticketCard(it) })) }
  post("/support/tickets") {
    val b = decode<SupportCreateBody>()
    if (b.kind !in setOf("problem", "idea")) fail(400, "Выберите тип обращения")
    if (b.text.isBlank()) fail(400, "Напишите текст обращения")
    val t = Ticket(st.next("t"), user.id, b.kind, st.now())
    t.messages += SupportMessageDto(st.next("s"), false, b.text.trim(), t.createdAt)
    t.seenAt = t.createdAt
    st.tickets[t.id] = t
    ok(st.ticketDetail(t))
  }
  get("/support/tickets/{id}") {
    val t = st.tickets[id]?.takeIf { it.userId == user.id } ?: fail(404, "Обращение не найдено")
    t.seenAt = st.now()
    ok(st.ticketDetail(t))
  }
  post("/support/tickets/{id}/messages") {
    val t = st.tickets[id]?.takeIf { it.userId == user.id } ?: fail(404, "Обращение не найдено")
    t.updatedAt = st.now(); t.seenAt = t.updatedAt; t.status = "open"
    t.messages += SupportMessageDto(st.next("s"), false, text(), t.updatedAt)
    ok(st.ticketDetail(t))
  }

  // ── Push registration and the watch snapshot ──
  post("/notify/token") { val b = decode<DeviceTokenBody>(); user.pushToken = b.token; user.notifyNewOrders = b.notifyNewOrders; OK }
  post("/notify/token/clear") { user.pushToken = null; OK }
  get("/notify/watch") { ok(st.watch(user)) }

  // ── Admin ──
  get("/admin/overview") { admin; ok(st.overview()) }
  get("/admin/stats") { admin; ok(st.overview()) }
  get("/admin/queue") {
    admin
    ok(AdminQueue(
      st.users.values.filter { it.executorStatus == "pending" }.map {
        AdminExecutor(it.id, it.name, it.phone, it.categoryIds.map { c -> st.catTitle(c) }, it.isMinor, it.parentName, it.parentPhone)
      },
      st.payments.values.filter { it.status == "pending" }.map { st.paymentRow(it) },
      st.payments.values.filter { it.status == "confirmed" }.reversed().take(20).map { st.paymentRow(it) },
    ))
  }
  post("/admin/users/{id}/approve") {
    admin
    st.decideExecutor(st.user(id), obj().b("approve") ?: true, query["parentConfirmed"] == "true")
    OK
  }
  post("/admin/executors/{id}") {
    admin
    val b = decode<DecideBody>()
    st.decideExecutor(st.user(id), b.approve, b.parentConsentConfirmed)
    OK
  }
  post("/admin/payments/{id}/review") { admin; st.decidePayment(st.payments[id] ?: fail(404, "Заявка не найдена"), obj().b("approve") ?: true); OK }
  post("/admin/payments/{id}/confirm") { admin; st.decidePayment(st.payments[id] ?: fail(404, "Заявка не найдена"), true); OK }
  post("/admin/payments/{id}/reject") { admin; st.decidePayment(st.payments[id] ?: fail(404, "Заявка не найдена"), false); OK }
  get("/admin/marketplace-docs") {
    admin
    val s = query["status"]?.takeIf { it.isNotBlank() }
    ok(AdminMarketplaceList(st.users.values.filter { it.marketplaceStatus != "none" && (s == null || it.marketplaceStatus == s) }
      .sortedByDescending { it.marketplaceAt }.map { st.marketRow(it) }))
  }
  post("/admin/marketplace-docs/review") {
    val b = obj()
    val u = marketDecision(b.s("userId") ?: fail(400, "Не указан пользователь"), b.s("decision") ?: "", b.s("reason") ?: b.s("note") ?: "")
    ok(st.marketRow(u))
  }
  post("/admin/marketplace-docs/{id}") {
    val b = decode<DecideBody>()
    marketDecision(id, if (b.approve) "grant" else "reject", b.note)
    OK
  }
  get("/admin/users") {
    admin
    val q = query["q"]?.trim().orEmpty()
    val digits = q.filter { it.isDigit() }
    ok(AdminUsers(st.users.values.reversed().filter {
      q.isEmpty() || it.name.contains(q, true) || (digits.isNotEmpty() && it.phone.contains(digits))
    }.map { st.userRow(it) }))
  }
  get("/admin/users/{id}") {
    admin
    val u = st.user(id)
    ok(AdminUserDetail(
      st.userRow(u), u.categoryIds.map { st.catTitle(it) }, st.orders.values.count { it.customerId == u.id },
      st.responses.values.count { it.executorId == u.id }, st.cancels.count { it.first == u.id },
      st.orders.values.reversed().filter { it.customerId == u.id || st.assignee(it)?.id == u.id }.take(10).map { st.orderRow(it) },
    ))
  }
  get("/admin/orders") { admin; ok(AdminOrders(st.orders.values.reversed().map { st.orderRow(it) })) }
  get("/admin/orders/{id}") {
    admin
    val o = st.order(id)
    val review = st.reviewOf(o, o.customerId)
    ok(AdminOrderDetail(st.orderRow(o), o.doneAt, o.confirmedAt, review?.stars, review?.text, st.respsOf(o).map { r ->
      val e = st.user(r.executorId)
      AdminOrderResponse(r.id, e.name, e.phone, r.status, r.price, r.priceMin, r.priceMax, r.free, r.createdAt, r.messages.size)
    }))
  }
  get("/admin/chats") { admin; ok(AdminChats(st.responses.values.reversed().map { st.chatRow(it) })) }
  get("/admin/chats/{id}") { admin; val r = st.resp(id); ok(AdminChatDetail(st.chatRow(r), r.messages.map { st.adminMsg(it) })) }
  get("/admin/support") {
    admin
    ok(AdminSupportList(st.tickets.values.sortedByDescending { it.updatedAt }.map { t ->
      st.adminTicket(t).let { AdminSupportRow(it.id, it.userId, it.userName, it.userPhone, it.kind, it.status, it.createdAt, it.updatedAt, t.messages.lastOrNull()?.text?.take(120) ?: "") }
    }))
  }
  get("/admin/support/{id}") { admin; ok(st.adminTicket(st.tickets[id] ?: fail(404, "Обращение не найдено"))) }
  post("/admin/support/{id}/reply") {
    admin
    val t = st.tickets[id] ?: fail(404, "Обращение не найдено")
    t.updatedAt = st.now(); t.status = "answered"
    t.messages += SupportMessageDto(st.next("s"), true, text(), t.updatedAt)
    ok(st.adminTicket(t))
  }
  get("/admin/reviews") { admin; ok(AdminReviews(st.reviews.reversed().map { st.reviewRow(it) })) }
  get("/admin/calls") { admin; ok(AdminCalls(st.calls.reversed())) }
}
