/*
 * Marks a chat item as either a message or a file.
 */
package app.presence

enum class ChatItemType {
    message,
    file
}
