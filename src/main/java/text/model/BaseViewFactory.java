/*
 * An abstract base that adds nothing to ViewFactory, so subclasses must implement create.
 */
package text.model;

public abstract class BaseViewFactory implements ViewFactory {
}
