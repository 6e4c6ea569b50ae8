/*
 * Wraps Api calls in runBlocking so tests can seed data synchronously, each call carrying the
 * token of the account it acts for. account signs a phone up with the shared PASSWORD. executor,
 * taken and deal chain the calls a real order needs, in order: create, respond, price, accept,
 * done, confirm, review. The companion's numbers are reused by the tests for sign-in and dialling
 * checks.
 */
package ru.dornevel.doska.ui

import java.io.File
import kotlinx.coroutines.runBlocking
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.AuthResult
import ru.dornevel.doska.data.CreateOrderBody
import ru.dornevel.doska.data.DecideBody
import ru.dornevel.doska.data.FinishBody
import ru.dornevel.doska.data.IdDto
import ru.dornevel.doska.data.Me
import ru.dornevel.doska.data.PriceBody
import ru.dornevel.doska.data.ReviewBody
import ru.dornevel.doska.data.StartBody
import ru.dornevel.doska.data.StartResult

/** Other accounts' data for the admin tests, made through the server stand-in's HTTP API as their phones would. */
class AdminSeed(private val base: String) {
    /**
     * A null token is used only for the sign-up calls.
     */
    fun api(token: String?) = Api(base, token)

    fun account(phone: String, name: String): AuthResult = runBlocking {
        // start comes before finish for the same phone; the token and user id in the finish result
        // drive every later call.
        api(null).post<StartResult>("/auth/start", StartBody(phone))
        api(null).post<AuthResult>("/auth/finish", FinishBody(phone, "", PASSWORD, name))
    }

    /**
     * The response is read as Unit and dropped.
     */
    fun post(who: AuthResult, path: String, body: Any? = null): Unit = runBlocking { api(who.token).post<Unit>(path, body) }

    fun id(who: AuthResult, path: String, body: Any? = null): String = runBlocking { api(who.token).post<IdDto>(path, body).id }

    fun me(who: AuthResult): Me = runBlocking { api(who.token).get<Me>("/me") }

    /** An executor application in «Помощь по дому»; approved at once when [admin] is given. */
    fun executor(phone: String, name: String, admin: AuthResult? = null, minor: Boolean = false): AuthResult {
        val u = account(phone, name)
        // Parent fields join the apply map only for a minor; PARENT is the number
        // minorNeedsParentConsent expects to be dialled.
        val teen = if (minor) mapOf("isMinor" to true, "parentName" to "Ольга", "parentPhone" to PARENT) else emptyMap()
        post(u, "/executor/apply", mapOf("workName" to name, "categoryIds" to listOf("cat-home")) + teen)
        // Approval also confirms parent consent, so a minor passed with an admin is approved at
        // once.
        if (admin != null) post(admin, "/admin/executors/${u.user.id}", DecideBody(approve = true, parentConsentConfirmed = true))
        return u
    }

    fun order(customer: AuthResult, text: String = "Починить кран"): String =
        id(customer, "/orders", CreateOrderBody("cat-home", text, "ул. Садовая, 1"))

    /** The executor's response at 500 ₽, accepted by the customer: the order is in progress. Answers the response id. */
    fun taken(customer: AuthResult, executor: AuthResult, order: String): String {
        // The price is set on the response before the customer accepts it.
        val resp = id(executor, "/orders/$order/respond")
        post(executor, "/responses/$resp/price", PriceBody(price = 500))
        post(customer, "/responses/$resp/accept")
        return resp
    }

    /** A finished order with the customer's review. Answers the order id. */
    fun deal(customer: AuthResult, executor: AuthResult): String {
        val order = order(customer)
        taken(customer, executor, order)
        // The executor marks the order done, then the customer confirms and leaves a 5 with text.
        post(executor, "/orders/$order/done")
        post(customer, "/orders/$order/confirm")
        post(customer, "/orders/$order/review", ReviewBody(5, "Всё отлично"))
        return order
    }

    /**
     * ms is sent with the file as the clip's length.
     */
    fun voice(who: AuthResult, resp: String, file: File, ms: Int) = runBlocking { api(who.token).uploadVoice(resp, file, ms) }

    fun passport(who: AuthResult, files: List<File>) = runBlocking {
        val ids = api(who.token).uploadMarketplaceDocs(files).ids
        // The two kinds match the two photos passportFor uploads.
        api(who.token).post<Unit>("/me/marketplace", mapOf("documentIds" to ids, "kinds" to listOf("passport_main", "passport_reg")))
    }

    companion object {
        const val ADMIN = "79990000001"
        const val PARENT = "79995550000"
        const val PASSWORD = "secret1"
    }
}
