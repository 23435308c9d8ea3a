/*
 * Groups integer resource identifiers into nested classes by kind.
 */
package com.paypal.api;

public final class ResourceIds {
    public static final class Layouts {
	public static final int layoutMain = 0x7f030000;
    }
    public static final class Images {
	public static final int imageBanner = 0x7f040001;
	public static final int imageThumb = 0x7f040000;
    }
    /**
     * Declares no constants.
     */
    public static final class Placeholders {
    }
    public static final class Icons {
	public static final int iconLogo = 0x7f020000;
    }
}
