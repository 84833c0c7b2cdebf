package app.crew;

/**
 * The crew type choice as screens outside the main menu see it.
 */
public interface CrewTypesProvider {

    /** The user has picked a crew type since the last reset. */
    boolean hasSelectedCrewType();

    /** Ends the pending pick; the picked type stays while the crew type list still has it. */
    void resetSelectedCrewType();
}
