package app.chatlinks

/**
 * The ways to reach the company: by phone, by e-mail, or in a messenger.
 */
enum class MessengerType {
    PHONE,
    MAIL,
    WHATSAPP,
    VIBER,
    TELEGRAM,
    OK,
    VK,
    INSTAGRAM,
    FACEBOOK
}
