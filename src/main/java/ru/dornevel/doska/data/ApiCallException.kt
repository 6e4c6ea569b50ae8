package ru.dornevel.doska.data

/**
 * Ошибка вызова API бэкенда; [code] — код ответа.
 */
class ApiCallException(message: String, val code: Int) : Exception(message)
