/*
 * Common view of an order: its id, server state string and creation type.
 */
package app.order2;

public interface OrderSource {
    
    long getOrderId();
    
    String getState();
    
    OrderType getType(); 

    enum OrderType {
        UNCREATED, CREATED
    }
}
