/*
 * Factory for group specs: of wraps the editors in GroupSpecImpl, and empty returns null, so
 * callers must check for null.
 */
package text.model;

import textimpl.GroupSpecImpl;

public abstract class GroupSpec {

	protected GroupSpec() {
	}

	public static GroupSpec of(TextEditor... children) {
		return new GroupSpecImpl(children);
	}

	public static GroupSpec empty() {
		return null;
	}

	public abstract GroupSpec copy();

	public abstract GroupSpec withStart(int start);

	public abstract GroupSpec withEnd(int end);
}
