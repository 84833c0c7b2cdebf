package geometry;

/**
 * A city zone's outline as the server sends it in "polygon"; nothing reads its points yet.
 */
public class Polygon {
}
