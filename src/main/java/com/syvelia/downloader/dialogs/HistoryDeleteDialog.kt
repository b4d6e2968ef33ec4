package com.syvelia.downloader.dialogs

// Confirms clearing the whole browsing history
class HistoryDeleteDialog : ConfirmDeleteDialog() {
    override fun message() = "Clear all browsing history?"

    override val confirmText = "Clear"
}
