package ru.zenrenix.taxophone.provider.special_transport_provider.models;

/**
 * What the user may still do to the special-transport order being made.
 */
public class SpecialTransportAccess {
    private final boolean editable;

    public SpecialTransportAccess(boolean editable) {
        this.editable = editable;
    }

    /** Vehicles and their times can still be changed. */
    public boolean isEditable() {
        return editable;
    }
}
