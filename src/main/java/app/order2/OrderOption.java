/*
 * Holds one order option as an id plus a selected flag that can change after creation. Equality
 * and the hash use the id alone, so lists and sets treat the same option, selected or not, as one
 * entry.
 */
package app.order2;

public class OrderOption {

    private final int id;
    private boolean selected;

    public OrderOption(int id) {
        this.id = id;
    }

    public OrderOption(int id, boolean selected) {
        this.id = id;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderOption that = (OrderOption) o;
        return getId() == that.getId();
    }

    @Override
    public int hashCode() {
        return id;
    }
}
