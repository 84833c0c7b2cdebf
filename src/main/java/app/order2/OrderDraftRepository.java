package app.order2;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A draft put aside while the client looks at a running order, with the tariff, requirements and
 * payment chosen for it, to be taken up again later.
 */
public class OrderDraftRepository {
    private static final OrderDraftRepository instance = new OrderDraftRepository();

    private Order2 draft;
    private CrewType crewType;
    private List<Requirement> requirements;
    private String paymentType;
    private String cardId;
    private boolean bonusUsed;

    public static OrderDraftRepository getInstance() {
        return instance;
    }

    public Order2 getDraft() {
        return draft;
    }

    public OrderDraftRepository setDraft(Order2 draft) {
        this.draft = draft;
        return this;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public OrderDraftRepository setCrewType(CrewType crewType) {
        this.crewType = crewType;
        return this;
    }

    /**
     * A tariff chosen while a draft is put aside becomes that draft's.
     */
    public void updateCrewType(CrewType crewType) {
        if (draft != null) {
            this.crewType = crewType;
        }
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public OrderDraftRepository setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
        return this;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public OrderDraftRepository setPaymentType(String paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    public String getCardId() {
        return cardId;
    }

    public OrderDraftRepository setCardId(String cardId) {
        this.cardId = cardId;
        return this;
    }

    public boolean isBonusUsed() {
        return bonusUsed;
    }

    public OrderDraftRepository setBonusUsed(boolean bonusUsed) {
        this.bonusUsed = bonusUsed;
        return this;
    }

    /**
     * Forgets the draft and what was chosen for it.
     */
    public void clear() {
        draft = null;
        crewType = null;
        requirements = null;
        paymentType = null;
        cardId = null;
        bonusUsed = false;
    }
}
