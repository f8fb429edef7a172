package app.timetable;

public class FareRecord {
    public String name = "";
    public String city = "";
    public String phone = "";
    public String email = "";
    public String notes = "";
    public String extra = "";

    public FareRecord() {
        this.name = "";
        this.city = "";
        this.phone = "";
        this.email = "";
        this.notes = "";
        this.extra = "";
    }

    public FareRecord(String line) {
        // "<,>" has no regex metacharacters, so it splits on that literal three-character
        // sequence. The line must yield six fields; empty fields are kept as "".
        String[] parts = line.split("<,>", -1);

        this.name = parts[0];
        this.city = parts[1];
        this.phone = parts[2];
        this.email = parts[3];
        this.notes = parts[4];
        this.extra = parts[5];
    }
}
