package app.timetable;

public class CodeRecord {
  public String code;
  public String name;
  public String start;
  public String end;

  /**
   * Needs at least four comma-separated fields; start and end stay as raw strings.
   */
  public CodeRecord(String line) {
    String[] parts = line.split(",", -1);
    code = parts[0];
    name = parts[1];
    start = parts[2];
    end = parts[3];
  }
}
