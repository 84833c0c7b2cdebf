package app.selection;

/**
 * The loads of the crew offers' pages (the cars' and drivers' pictures); dispose ends them all
 * when the offers close.
 */
public class CrewSelectionListener extends s8.a_2 {
}
