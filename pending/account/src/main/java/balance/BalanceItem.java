package balance;

import java.util.Date;

import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;

/**
 * A row of the balance history: a day's header, an operation, or the divider after a day.
 */
public class BalanceItem {
    private final BalanceDetailAdapter.ViewType type;
    private final Date date;
    private final String title;
    private final Double sum;
    private final AccountHistoryItem.OperationKind operationKind;
    private final AccountHistoryItem.OperationType operationType;

    public BalanceItem(BalanceDetailAdapter.ViewType type, Date date, String title, Double sum,
                       AccountHistoryItem.OperationKind operationKind, AccountHistoryItem.OperationType operationType) {
        this.type = type;
        this.date = date;
        this.title = title;
        this.sum = sum;
        this.operationKind = operationKind;
        this.operationType = operationType;
    }

    public BalanceDetailAdapter.ViewType getType() {
        return type;
    }

    /** When the operation was, in server time; a header's is its day's. */
    public Date getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    /** The amount without its sign, which the operation type gives. */
    public Double getSum() {
        return sum;
    }

    public AccountHistoryItem.OperationKind getOperationKind() {
        return operationKind;
    }

    public AccountHistoryItem.OperationType getOperationType() {
        return operationType;
    }
}
