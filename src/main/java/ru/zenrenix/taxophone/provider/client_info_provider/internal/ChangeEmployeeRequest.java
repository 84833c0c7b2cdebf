/*
 * Builds the body of a change to a family account's members: one of three static factories fixes
 * the action ("add", "edit" or "delete") along with the fields that action needs, and toJson turns
 * it into the request object. Callers branch on the isXAction checks and read the phone. The
 * constructor is private and only the factories call it, so every instance carries one of the
 * three actions.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.internal;

import com.google.gson.JsonObject;

/**
 * A change to the family account's members: a new member (name and phone), an edit of a member's
 * name or phone (null when unchanged), or a member's removal.
 */
public class ChangeEmployeeRequest {
    private final String action;
    private final String ownerId;
    private final int employeeId;
    private final String name;
    private final String phone;

    private ChangeEmployeeRequest(String action, String ownerId, int employeeId, String name, String phone) {
        this.action = action;
        this.ownerId = ownerId;
        this.employeeId = employeeId;
        this.name = name;
        this.phone = phone;
    }

    public static ChangeEmployeeRequest getForEmployeeCreate(String ownerId, String name, String phone) {
        return new ChangeEmployeeRequest("add", ownerId, 0, name, phone);
    }

    public static ChangeEmployeeRequest getForEmployeeEdit(String ownerId, int employeeId, String name, String phone) {
        return new ChangeEmployeeRequest("edit", ownerId, employeeId, name, phone);
    }

    public static ChangeEmployeeRequest getForEmployeeDelete(String ownerId, int employeeId) {
        // A removal carries no name or phone, so its body holds only action, owner_id and id; for
        // example, ("7", 3) gives {"action":"delete","owner_id":"7","id":3}.
        return new ChangeEmployeeRequest("delete", ownerId, employeeId, null, null);
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Each check compares the action string, so exactly one of the three is true for any instance
     * the factories build.
     */
    public boolean isAddAction() {
        return "add".equals(action);
    }

    public boolean isEditAction() {
        return "edit".equals(action);
    }

    public boolean isDeleteAction() {
        return "delete".equals(action);
    }

    /** The server's body; fields left null are not sent. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("action", action);
        json.addProperty("owner_id", ownerId);
        json.addProperty("id", employeeId);
        if (name != null) {
            json.addProperty("name", name);
        }
        if (phone != null) {
            json.addProperty("phone", phone);
        }
        return json;
    }
}
