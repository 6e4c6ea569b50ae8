/*
 * Lists every admin screen. The objects are fixed pages, and the data classes carry the id of the
 * user, order, chat, support ticket or marketplace user to open; equality compares that id.
 */
package ru.dornevel.doska.ui

/** Destinations inside the admin console. */
sealed class AdminDest {
    data object Home : AdminDest()
    data object Marketplace : AdminDest()
    data object Calls : AdminDest()
    data object Chats : AdminDest()
    data object Orders : AdminDest()
    data object Support : AdminDest()
    data object Users : AdminDest()
    data object Stats : AdminDest()
    data object Reviews : AdminDest()
    data object Queue : AdminDest()
    data class SupportTicket(val id: String) : AdminDest()
    data class User(val id: String) : AdminDest()
    data class MarketplaceUser(val id: String) : AdminDest()
    data class Chat(val id: String) : AdminDest()
    data class Order(val id: String) : AdminDest()
}
