/*
 * CATEGORIES and SORTING are parallel arrays indexed by page position, so they must keep the same
 * length and order.
 */
package by.selmeria.topvideo;

public class Constants {

    public static final String CATEGORY = "racing";

    public static final String[] CATEGORIES = new String[] {"New", "Top"};
    public static final String[] SORTING = new String[] {"created", "field_google_play_downloads_value"};

    public static final String HEYZAP_ID = "YOUR_HEYZAP_ID";
}
