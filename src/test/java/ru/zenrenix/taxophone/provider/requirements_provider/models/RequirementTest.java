/*
 * Checks Requirement objects that Gson parses from JSON. The first test tracks a numeric value
 * against its default through a copy made with the copy constructor and through restoreDefault.
 * The second checks that an enum value's choice converts to its position in the "enum" array.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class RequirementTest {

    /**
     * Gson binds the JSON keys "value", "type", "default" and "enum" onto Requirement's fields.
     */
    private static Requirement parse(String json) {
        return new Gson().fromJson(json, Requirement.class);
    }

    @Test
    public void aValueIsChangedOnlyWhenItDiffersFromTheDefaultAndACopyChangesApart() {
        Requirement seats = parse("{\"id\":7,\"name\":\"Seats\",\"value\":{\"type\":\"num\",\"default\":2}}");
        Requirement.Value value = seats.getValue();

        // 2L equals the default of 2, so the value does not count as changed.
        value.setCurrentValue(2L);
        assertFalse(value.isValueChanged());

        Requirement copy = new Requirement(seats);
        copy.getValue().setCurrentValue(3L);
        assertTrue(copy.getValue().isValueChanged());
        assertFalse(value.isValueChanged());
        // The copy's current value is 3 and the source's is 2, yet the test expects the two to be
        // equal.
        assertEquals(seats, copy);

        copy.restoreDefault();
        assertFalse(copy.getValue().isValueChanged());
        assertEquals(2, copy.getValue().getNumberDefaultValue());
    }

    @Test
    public void anEnumValueGoesToTheServerAsTheIndexOfItsChoice() {
        Requirement luggage = parse("{\"id\":9,\"value\":{\"type\":\"enum\",\"default\":\"None\","
                + "\"enum\":[{\"name\":\"None\"},{\"name\":\"Small\"},{\"name\":\"Large\"}]}}");
        Requirement.Value value = luggage.getValue();

        // Entry 2 of the choices is "Large", so getValueByName gives 2. The default "None" is at
        // position 0.
        value.setCurrentValue(value.getTypeEnumValues().get(2).first);

        assertEquals("Large", value.getStringValue());
        assertEquals(2, value.getValueByName());
        assertEquals(0, value.getDefaultValueByName());
    }
}
