package app.timetable;

import java.util.ArrayList;
import java.util.List;

/**
 * One ride of a journey on one way. Stations are station codes, times yyyyMMddHHmm; the
 * intermediate stations and their times run in travel order.
 */
public class JourneyLeg {
    /**
     * Strings default to empty and lists to empty, so an unfilled leg has no null fields.
     */
    public String departureCode = "";
    public String arrivalCode = "";
    public String departureTime = "";
    public String arrivalTime = "";
    public String stopCount = "";
    public String lineCode = "";
    public String directionCode = "";
    public String fare = "";
    public String distance = "";
    public List<String> intermediateCodes = new ArrayList<>();
    public List<String> stopTimes = new ArrayList<>();
}
