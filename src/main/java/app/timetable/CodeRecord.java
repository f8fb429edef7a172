package app.timetable;

public class CodeRecord {
  public String code;
  public String name;
  public String mainLanguage;
  public String subLanguage;

  /**
   * Needs at least four comma-separated fields; mainLanguage and subLanguage stay as raw strings.
   */
  public CodeRecord(String line) {
    String[] parts = line.split(",", -1);
    code = parts[0];
    name = parts[1];
    mainLanguage = parts[2];
    subLanguage = parts[3];
  }
}
