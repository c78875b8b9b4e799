/*
 * Holds a single attribute resource id as a raw integer constant.
 */
package config;

public abstract class AttrIds {
	public static final int attrId = 2130772017;
}
