package media;

/**
 * A media source MediaSourceInjector fills; no injector implementation is generated for it.
 */
public class MediaSourceItem {
}
