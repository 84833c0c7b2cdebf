package info;

/**
 * A panel ViewsInjector takes; nothing in the app builds one or reads its members.
 */
public class InfoPanel {
}
