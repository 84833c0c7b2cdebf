/*
 * Turns one card element of the form {id, attributes: {number, brand, authorized, payment_system,
 * family_available}} into a BankCard for the Gson instances that CardApi builds.
 */
package card.payment;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;

class CardDeserializer implements JsonDeserializer<BankCard> {
    @Override
    public BankCard deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject data = element.getAsJsonObject();
        BankCard card = new BankCard();

        card.setCardId(data.get("id").getAsString());
        JsonObject attributes = data.get("attributes").getAsJsonObject();
        // Mask letters X become asterisks, so "1234XXXXXXXX5678" is stored as "1234********5678".
        card.setCardNumber(attributes.get("number").getAsString().replace('X', '*'));
        card.setBrand(attributes.get("brand").getAsString());
        card.setAuthorized(attributes.get("authorized").getAsBoolean());
        card.setPaymentSystem(attributes.get("payment_system").getAsString());
        card.setFamilyAvailable(attributes.get("family_available").getAsBoolean());

        return card;
    }
}
