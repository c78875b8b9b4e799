/*
 * Holds read-only settings that are put together through AppConfigBuilder. The builder starts with
 * defaults, takes its hint from a string resource, and each setter returns the builder for
 * chaining. build copies every builder field into a new AppConfig through the private constructor.
 * Several setters and getters use fields with other names: the pin length is kept in maxLines and
 * the fingerprint-key flag in bold.
 */
package config;

import android.content.Context;

import java.io.Serializable;

public class AppConfig implements Serializable {

	private String title = "";
	private String subtitle = "";
	private boolean bold = false;
	private boolean visible = false;
	private String hint = "";
	/**
	 * The constructor overwrites this value, so a built config has the builder's columns, which
	 * default to 0 rather than 1.
	 */
	private int columns = 1;
	private int maxLines = 4;
	private boolean italic = false;
	private boolean animated = true;
	private boolean shadowed = true;
	private boolean underlined = false;
	private String footer = "";

	public static class AppConfigBuilder {

		/**
		 * title, subtitle, underlined and footer have no setters, so every built config keeps
		 * these defaults.
		 */
		private String title = "";
		private String subtitle = "";
		private boolean bold = false;
		private boolean visible = false;
		private String hint = "";
		private int columns = 0;
		private int maxLines = 4;
		private boolean italic = false;
		private boolean animated = true;
		private boolean shadowed = true;
		private boolean underlined = false;
		private String footer = "";

		public AppConfigBuilder(Context context) {
			// A null context throws here. The hint can still be replaced with setHint.
			this.hint = context.getResources().getString(StringIds.stringIdE);
		}

		public AppConfig build() {
			return new AppConfig(this);
		}

		public AppConfigBuilder setFingerprintKey(boolean fingerprintKey) {
			this.bold = fingerprintKey;
			return this;
		}

		public AppConfigBuilder setHint(String hint) {
			this.hint = hint;
			return this;
		}

		public AppConfigBuilder setColumns(int columns) {
			this.columns = columns;
			return this;
		}

		public AppConfigBuilder setAnimated(boolean animated) {
			this.animated = animated;
			return this;
		}

		public AppConfigBuilder setShadowed(boolean shadowed) {
			this.shadowed = shadowed;
			return this;
		}

		public AppConfigBuilder setPinLength(int pinLength) {
			this.maxLines = pinLength;
			return this;
		}

		public AppConfigBuilder setItalic(boolean italic) {
			this.italic = italic;
			return this;
		}

		public AppConfigBuilder setShowFingerprintAtOnce(boolean showFingerprintAtOnce) {
			// Stored as visible and read back by showsFingerprintAtOnce.
			this.visible = showFingerprintAtOnce;
			return this;
		}

	}

	public int getPinLength() {
		return maxLines;
	}

	public String getTitle() {
		return title;
	}

	public int getColumns() {
		return columns;
	}

	public String getFooter() {
		return footer;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getHint() {
		return hint;
	}

	public boolean showsFingerprintAtOnce() {
		return visible;
	}

	public boolean isItalic() {
		return italic;
	}

	public boolean isShadowed() {
		return shadowed;
	}

	public boolean isAnimated() {
		return animated;
	}

	public boolean isUnderlined() {
		return underlined;
	}

	public boolean hasFingerprintKey() {
		return bold;
	}

	private AppConfig(AppConfigBuilder builder) {
		this.title = builder.title;
		this.subtitle = builder.subtitle;
		this.bold = builder.bold;
		this.visible = builder.visible;
		this.hint = builder.hint;
		this.columns = builder.columns;
		this.maxLines = builder.maxLines;
		this.italic = builder.italic;
		this.animated = builder.animated;
		this.shadowed = builder.shadowed;
		this.underlined = builder.underlined;
		this.footer = builder.footer;
	}
}
