package common.util;

/**
 * Marks the package-private TypedArg constructor apart from the private one; it carries nothing.
 */
final class ConstructorTag {
    private ConstructorTag() {
    }
}
