package app.timetable;

import java.util.ArrayList;
import java.util.List;

/**
 * One planned journey as the screens show it. Times are yyyyMMddHHmm, counts and minutes are
 * decimal strings.
 */
public class Item {
    /**
     * Every field starts as an empty string and legs as an empty list, never null.
     */
    public String routeNo = "";
    public String departureTime = "";
    public String arrivalTime = "";
    public String totalMinutes = "";
    public String rideMinutes = "";
    public String waitMinutes = "";
    public String transferCount = "";
    public String fare = "";
    public String distance = "";
    public List<JourneyLeg> legs = new ArrayList<>();
}
