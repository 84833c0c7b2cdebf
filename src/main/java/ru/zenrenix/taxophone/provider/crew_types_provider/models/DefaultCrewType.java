package ru.zenrenix.taxophone.provider.crew_types_provider.models;

/**
 * The stand-in type used when an order's or the client's crew type is unknown: id 0, no name, no
 * features.
 */
public class DefaultCrewType extends CrewType {

    public DefaultCrewType() {
        id = 0;
        name = "";
    }
}
