/*
 * Holds a single dimension resource id as a raw integer constant.
 */
package config;

public abstract class DimenIds {
	public static final int dimenId = 2131165284;
}
