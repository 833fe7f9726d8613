package com.obrorio.well_message.bean

/**
 * Pairs one message with the users listed as its readers; neither field may be null.
 */
data class ReaderBean(
    val readers: List<UserProfile>,
    val message: MessageBean
)
