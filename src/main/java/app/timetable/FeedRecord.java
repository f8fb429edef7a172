/*
 * Splits one feed line on the literal "<,>" and stores the pieces as raw strings, without
 * converting any of them. The line needs at least 26 fields, or an ArrayIndexOutOfBoundsException
 * is thrown. Field 1 and fields 20 to 24 are read into locals and dropped, so mapY comes from
 * field 25.
 */
package app.timetable;

public class FeedRecord {
  public String code;
  public String kind;
  public String agency;
  public String stopId;
  public String stopName;
  public String arrival;
  public String departure;
  public String headsign;
  public String serviceId;
  public String tripId;
  public String blockId;
  public String shapeId;
  public String direction;
  public String startTime;
  public String endTime;
  public String latitude;
  public String longitude;
  public String color;
  public String mapX;
  public String mapY;

  public FeedRecord(String line) {
    // The limit of -1 keeps trailing empty fields, so a line that ends in empty columns still has
    // all 26 positions.
    String[] parts = line.split("<,>", -1);
    code = parts[0];
    String routeCode = parts[1];
    kind = parts[2];
    agency = parts[3];
    stopId = parts[4];
    stopName = parts[5];
    arrival = parts[6];
    departure = parts[7];
    headsign = parts[8];
    serviceId = parts[9];
    tripId = parts[10];
    blockId = parts[11];
    shapeId = parts[12];
    direction = parts[13];
    startTime = parts[14];
    endTime = parts[15];
    latitude = parts[16];
    longitude = parts[17];
    color = parts[18];
    mapX = parts[19];
    String skip20 = parts[20];
    String skip21 = parts[21];
    String skip22 = parts[22];
    String skip23 = parts[23];
    String skip24 = parts[24];
    mapY = parts[25];
  }
}
