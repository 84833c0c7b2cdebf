package funds;

/**
 * A source of funds that FundsSourceInjector fills; nothing fills or reads it yet.
 */
public class FundsSourceItem {
}
