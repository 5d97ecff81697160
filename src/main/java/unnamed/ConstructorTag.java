package unnamed;

/**
 * Chooses the WidgetCodec constructor that sets kind 29.
 */
public class ConstructorTag {
}
