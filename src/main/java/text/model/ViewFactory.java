/*
 * Builds a group spec for a given position within a text source.
 */
package text.model;

public interface ViewFactory {

	GroupSpec create(final TextPosition textPosition, final TextSource textSource);
}
