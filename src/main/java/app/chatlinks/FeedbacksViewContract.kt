package app.chatlinks

import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks

/**
 * The screen listing the company's contact channels; a tapped channel goes to onClick.
 */
interface FeedbacksViewContract {
    fun showChatsLinks(onClick: (MessengerType) -> Unit, links: ChatsLinks?)

    fun showMessage(message: String)
}
