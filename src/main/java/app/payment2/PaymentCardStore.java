package app.payment2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;

/**
 * The cards last loaded from the payment gate, kept in memory: the user's own, and each group's
 * under its group code.
 */
public class PaymentCardStore {
    private static List<BankCard> cards;
    private static final Map<String, List<BankCard>> groupCards = new HashMap<>();

    /** Null until cards are loaded. */
    public static synchronized List<BankCard> getCards() {
        return cards;
    }

    public static synchronized void cacheCards(List<BankCard> list) {
        cards = new ArrayList<>(list);
    }

    public static synchronized void storeCardItem(BankCard card) {
        if (cards == null) {
            cards = new ArrayList<>();
        }
        cards.add(card);
    }

    /** The card the gate dropped leaves the list. */
    public static synchronized void cacheCard(BankCard card) {
        if (cards != null) {
            cards.removeIf(cached -> cached.getCardId().equals(card.getCardId()));
        }
    }

    public static synchronized void clearCards() {
        cards = null;
    }

    /** How many cards are known, so a reload can wait for one more. */
    public static synchronized int getRequestCount() {
        return cards == null ? 0 : cards.size();
    }

    /** Never null: a group with no loaded cards has an empty list. */
    public static synchronized List<BankCard> getCardsByClient(String groupCode) {
        List<BankCard> list = groupCards.get(groupCode);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static synchronized void storeCards(String groupCode, List<BankCard> list) {
        groupCards.put(groupCode, new ArrayList<>(list));
    }

    public static synchronized void clearGroupCards() {
        groupCards.clear();
    }
}
