/*
 * Parses one comma-separated station line of at least 26 fields. Latitude and longitude go through
 * Double.parseDouble, which throws NumberFormatException on non-numeric text; every other kept
 * field stays a raw string. Fields 5 to 16, 18, 22, 24 and 25 are read into locals and dropped,
 * which still forces the line to reach field 25.
 */
package app.timetable;

public class Station {
  public String code;
  public double latitude;
  public double longitude;
  public String currency;
  public String currencySymbol;
  public String subLanguage;
  public String kind;
  public String platform;
  public String sequence;
  public String label;

  public Station(String line) {
    String[] parts = line.split(",", -1);
    code = parts[0];
    latitude = Double.parseDouble(parts[1]);
    longitude = Double.parseDouble(parts[2]);
    currency = parts[3];
    currencySymbol = parts[4];
    String extra5 = parts[5];
    String extra6 = parts[6];
    String extra7 = parts[7];
    String extra8 = parts[8];
    String extra9 = parts[9];
    String extra10 = parts[10];
    String extra11 = parts[11];
    String extra12 = parts[12];
    String extra13 = parts[13];
    String extra14 = parts[14];
    String extra15 = parts[15];
    String extra16 = parts[16];
    subLanguage = parts[17];
    String extra18 = parts[18];
    kind = parts[19];
    platform = parts[20];
    sequence = parts[21];
    String extra22 = parts[22];
    label = parts[23];
    String extra24 = parts[24];
    String extra25 = parts[25];
  }
}
