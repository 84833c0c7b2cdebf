package entities;

/**
 * Base of the records the app keeps in its local store.
 */
public abstract class BaseEntity {
}
