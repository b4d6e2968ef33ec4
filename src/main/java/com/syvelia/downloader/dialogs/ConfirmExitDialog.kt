package com.syvelia.downloader.dialogs

// Confirms leaving the app; the confirm button is OnButtonClick.onDeleteClick
class ConfirmExitDialog : ConfirmDeleteDialog() {
    override fun message() = "Do you want to exit?"

    override val confirmText = "Exit"
}
