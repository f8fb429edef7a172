package app.timetable;

public class Config {
    public String modeCode = "";
    public int baseDay = 0;
    public int baseWeek = 0;
    public int baseYear = 0;
    public int journeyLimit = 0;
    public int sourceModeValue = 0;
    public int dayTypeValue = 0;

    /**
     * config.csv: mode code (V001 to V032, as the search key ends), result count, source mode (1
     * to 3, the key order of Comparators.compareSpans), day type (1 departure, 2 arrival, 3 first
     * train, 4 last train). The file has no column for the base day, week and year, which stay 0.
     */
    public Config(String line) {
        // Limit -1 keeps trailing empty fields, so an empty trailing count field throws
        // NumberFormatException from parseInt rather than an index error.
        String[] parts = line.split(",", -1);

        this.modeCode = parts[0];
        this.journeyLimit = Integer.parseInt(parts[1]);
        this.sourceModeValue = Integer.parseInt(parts[2]);
        this.dayTypeValue = Integer.parseInt(parts[3]);
    }
}
