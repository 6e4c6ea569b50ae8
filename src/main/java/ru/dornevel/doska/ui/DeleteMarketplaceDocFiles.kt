/*
 * Deletes each given file without checking whether any deletion succeeded.
 */
package ru.dornevel.doska.ui

import java.io.File

internal suspend fun deleteMarketplaceDocFiles(files: List<File>) {
    files.forEach { it.delete() }
}
