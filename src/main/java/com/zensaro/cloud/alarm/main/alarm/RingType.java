package com.zensaro.cloud.alarm.main.alarm;

/**
 * What an alarm plays after it rings: type 1 is news, type 2 is music.
 */
public class RingType {
    /**
     * These texts are what the editor shows as the ring type, as the tests expect.
     */
    public static final String TYPE_NEWS_TEXT = "新闻";
    public static final String TYPE_MUSIC_TEXT = "音乐";

    private String name;
    /**
     * Only 1 and 2 have a name. Other values are stored as given and not rejected.
     */
    private int type;
    private String description;

    /**
     * The shown name of a ring type; any type other than news or music gives "".
     */
    public static String getRingTypeText(int type) {
        // Keep these case numbers in step with the type values sent to the backend as ringType.
        switch (type) {
        case 1:
            return TYPE_NEWS_TEXT;
        case 2:
            return TYPE_MUSIC_TEXT;
        default:
            return "";
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }
}
