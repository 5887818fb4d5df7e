/*
 * Holds the pause menu's fixed item texts, the two config sources, label strings and option codes
 * given at construction, plus selection and cursor state. It also formats a millisecond count as a
 * race time.
 */
package unnamed;

public final class PauseMenu {

    public boolean confirmed = false;
    public boolean dismissed = false;

    public static final String[][] menuItems = { { "Resume Race" }, { "Restart Race" }, { "Sound", "OFF", "ON" }, { "Abort Race" }, { "Exit To Main menu" }, { "Exit Game" } };
    public int[] optionCodes;
    public int[][] optionValues;
    public TrackConfig menuSource;
    public TrackConfig labelSource;
    public String[] labels;
    public int selectedIndex = -1;
    public int cursor = 0;
    public int hoverIndex;

    public PauseMenu(TrackConfig menuSource, TrackConfig labelSource, String[] labels, int[] optionCodes) {
        String[][] confirmItems = new String[][] { { "Are you sure?", "No", "Yes" } };
        this.menuSource = menuSource;
        this.labelSource = labelSource;
        this.labels = labels;
        this.optionCodes = optionCodes;
    }

    /**
     * Splits the count into minutes, seconds and hundredths, each padded to at least two digits.
     * For example, 83450 gives 1 minute, 23 seconds and 45 hundredths, so the result is
     * "01:23:45".
     */
    public final String formatTime(int millis) {
        String minutes = this.padTwoDigits(millis / 1000 / 60);
        String seconds = this.padTwoDigits(millis / 1000 % 60);
        String hundredths = this.padTwoDigits(millis / 10 % 100);
        return new StringBuffer().append(minutes).append(":").append(seconds).append(":").append(hundredths).toString();
    }
    
    /**
     * Negative values are flipped to positive first. Only values below 10 get a leading zero, so
     * 125 minutes still prints as three digits.
     */
    private String padTwoDigits(int value) {
        if (value < 0) {
            value = -value;
        }
        if (value < 10) {
            return new StringBuffer().append("0").append(value).toString();
        }
        return new StringBuffer().append("").append(value).toString();
    }
}
