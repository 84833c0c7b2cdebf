package app.crew;

/**
 * The crew type choice as screens outside the main menu see it.
 */
public interface CrewTypesProvider {

    /** The user has picked a crew type since the last reset. */
    boolean hasSelectedCrewType();

    /** Forgets the user's pick and goes back to the default crew type. */
    void resetSelectedCrewType();
}
