/*
 * Tracks the cost of a partial route: minutes riding and waiting, distance, transfers, and a
 * startTime to endTime window. applyStep, applyTrip and removeTrip each pick one private variant.
 * Timed variants query TimetableRepository.findNextTrain or findPreviousTrain and move the window
 * later in forward search or earlier in backward search. Untimed variants add fixed link, line and
 * trip values and leave the times alone. accumulate and subtract fold a whole other Tally in or
 * out.
 */
package app.timetable;

import java.util.Date;

/**
 * Running totals in minutes for a partial route. Each step is dispatched on
 * ServiceState.forwardSearch and on whether sourceMode is 1 (timetable times) or not (fixed
 * link durations).
 */
public class Tally {
    /**
     * Window of the partial route in timed mode; only the timed variants, accumulate and subtract
     * move it.
     */
    public Date startTime;
    public Date endTime;
    /**
     * Minutes spent riding: link durations in untimed mode, interval lengths (end minus start) in
     * timed mode.
     */
    public int duration = 0;
    /**
     * Minutes of waiting. Untimed steps take it from the rail line's duration and from flagged
     * trips' delay; timed steps take it from the gap to the chosen train.
     */
    public int delay = 0;
    public int distance = 0;
    /**
     * Rises for each added trip whose flag is nonzero and falls when such a trip is removed.
     */
    public int transfers = 0;

    /**
     * Opens an empty window at ServiceState.serviceDate, so that field must be set before a Tally
     * is built this way.
     */
    public Tally() {
        this.duration = 0;
        this.delay = 0;
        this.distance = 0;
        this.transfers = 0;
        this.startTime = ServiceState.serviceDate;
        this.endTime = this.startTime;
    }

    public Tally(Tally other) {
        // A null source leaves every counter at 0 and both times null, unlike the no-argument
        // constructor.
        if (other == null) {
            return;
        }
        this.duration = other.duration;
        this.delay = other.delay;
        this.distance = other.distance;
        this.transfers = other.transfers;
        this.startTime = other.startTime;
        this.endTime = other.endTime;
    }

    /**
     * Backward untimed step. It assigns rather than adds, so earlier counters are overwritten and
     * transfers stay as they were.
     */
    private boolean applySegment(int linkId) {
        Link link = TimetableRepository.getLink(linkId);
        delay = TimetableRepository.getRailLine(link.railLineId).duration;
        duration = link.duration;
        distance = link.distance;
        return true;
    }

    /**
     * Backward timed step: finds a train before endTime and places the window so it ends at the
     * time that search returns.
     */
    private boolean shiftBackward(int linkId) {
        boolean ok = true;

        // One-element array used as an out-parameter: findPreviousTrain writes the arrival it
        // chose into times[0].
        Date[] times = { this.endTime };
        Interval next = TimetableRepository.findPreviousTrain(-1, linkId, times);
        Date startTime = times[0];

        if (next == null) {
            ok = false;
        } else {
            // Example: endTime at minute 600, chosen time 590, interval 570 to 590. This gives
            // delay 10 and duration 20, and the window becomes 570 to 590.
            delay = (int) (this.endTime.getTime() - startTime.getTime()) / 60000;
            duration = next.end - next.start;
            distance = TimetableRepository.getLink(linkId).distance;
            this.startTime = new Date(startTime.getTime() + (duration * 60000 * -1));
            this.endTime = startTime;
        }

        return ok;
    }

    /**
     * Forward untimed step, with the same assignments as applySegment.
     */
    private boolean applyPlain(int linkId) {
        Link link = TimetableRepository.getLink(linkId);
        delay = TimetableRepository.getRailLine(link.railLineId).duration;
        duration = link.duration;
        distance = link.distance;
        return true;
    }

    /**
     * Adds a link to an untimed tally. Only a flagged trip counts as a transfer and adds its
     * delay, its line duration and its distance.
     */
    private boolean addTrip(int tripId, int linkId) {
        Link link = TimetableRepository.getLink(linkId);
        // Backward search reads trips through getWayTo, while the forward counterpart addTripPlain
        // uses getWayFrom.
        TripRecord tripRecord = TimetableRepository.getWayTo(tripId);
        RouteRecord line = TimetableRepository.getRailLine(link.railLineId);
        duration += link.duration;
        distance += link.distance;
        if (tripRecord.flag != 0) {
            transfers++;
            delay += tripRecord.delay + line.duration;
            distance += tripRecord.distance;
        }
        return true;
    }

    /**
     * Forward timed step: the window moves to start at the chosen departure and end one run time
     * later.
     */
    private boolean shiftForward(int linkId) {
        boolean ok = true;

        Date[] times = { this.startTime };
        Interval next = TimetableRepository.findNextTrain(-1, linkId, times);
        Date endTime = times[0];

        if (next == null) {
            ok = false;
        } else {
            // Here startTime is the field, still holding the old start. Example: old start minute
            // 480, departure 485, interval 100 to 130. This gives delay 5, duration 30 and a
            // window of 485 to 515.
            delay = (int) (endTime.getTime() - startTime.getTime()) / 60000;
            duration = next.end - next.start;
            distance = TimetableRepository.getLink(linkId).distance;
            this.startTime = endTime;
            this.endTime = new Date(endTime.getTime() + (duration * 60000));
        }

        return ok;
    }

    /**
     * Backward timed extension: waiting and run time are added to the totals, and only startTime
     * moves earlier.
     */
    private boolean extendTrip(int tripId, int linkId) {
        boolean ok = true;
        TripRecord tripRecord = TimetableRepository.getWayTo(tripId);
        
        Date[] times = { this.startTime };
        // An unflagged trip searches with -1 as the trip id; a flagged trip passes its own id.
        Interval next = (tripRecord.flag == 0) ?
            TimetableRepository.findPreviousTrain(-1, linkId, times) :
            TimetableRepository.findPreviousTrain(tripId, linkId, times);
        Date startTime = times[0];

        if (next == null) {
            ok = false;
        } else {
            delay += (this.startTime.getTime() - startTime.getTime()) / 60000;
            duration += next.end - next.start;
            distance += TimetableRepository.getLink(linkId).distance;
            if (tripRecord.flag != 0) {
                transfers++;
                distance += tripRecord.distance;
            }
            // Example: start minute 600, chosen time 590, run of 15 minutes. Delay grows by 10 and
            // the new start is 575.
            this.startTime = new Date(startTime.getTime() + (next.end - next.start) * 60000 * -1);
        }
        return ok;
    }

    private boolean addTripPlain(int tripId, int linkId) {
        Link link = TimetableRepository.getLink(linkId);
        // Forward search reads trips through getWayFrom, matching removeTripSimple.
        TripRecord tripRecord = TimetableRepository.getWayFrom(tripId);
        RouteRecord line = TimetableRepository.getRailLine(link.railLineId);
        duration += link.duration;
        distance += link.distance;
        if (tripRecord.flag != 0) {
            transfers++;
            delay += tripRecord.delay + line.duration;
            distance += tripRecord.distance;
        }
        return true;
    }

    /**
     * Forward timed extension mirroring extendTrip: only endTime moves, and it moves later.
     */
    private boolean extendTripPlain(int tripId, int linkId) {
        boolean ok = true;
        TripRecord tripRecord = TimetableRepository.getWayFrom(tripId);

        Date[] times = { this.endTime };
        Interval next = TimetableRepository.findNextTrain((tripRecord.flag == 0) ? -1 : tripId, 
            linkId, times);
        Date endTime = times[0];

        if (next == null) {
            ok = false;
        } else {
            delay += (endTime.getTime() - this.endTime.getTime()) / 60000;
            duration += next.end - next.start;
            distance += TimetableRepository.getLink(linkId).distance;
            if (tripRecord.flag != 0) {
                transfers++;
                distance += tripRecord.distance;
            }
            // Example: end minute 500, chosen departure 505, run of 20 minutes. Delay grows by 5
            // and endTime becomes 525.
            this.endTime = new Date(endTime.getTime() + (next.end - next.start) * 60000);
        }

        return ok; 
    }

    /**
     * Subtracts the same amounts addTrip adds, using the same getWayTo lookup.
     */
    private boolean removeTripPlain(int linkId, int tripId) {
        Link link = TimetableRepository.getLink(linkId);
        RouteRecord line = TimetableRepository.getRailLine(link.railLineId);
        TripRecord tripRecord = TimetableRepository.getWayTo(tripId);
        duration -= link.duration;
        distance -= link.distance;
        if (tripRecord.flag != 0) {
            transfers--;
            delay -= tripRecord.delay + line.duration;
            distance -= tripRecord.distance;
        }
        return true;
    }

    /**
     * Backward timed removal. It searches again from endTime and subtracts the interval, link
     * distance and wait found there, not stored values.
     */
    private boolean removeTripBack(int linkId, int tripId) {
        boolean ok = true;
        TripRecord tripRecord = TimetableRepository.getWayTo(tripId);

        Date[] times = { this.endTime };
        Interval next = TimetableRepository.findPreviousTrain(-1, linkId, times);
        Date startTime = times[0];

        if (next == null) {
            ok = false;
        } else {
            duration -= next.end - next.start;
            distance -= TimetableRepository.getLink(linkId).distance;
            delay -= (this.endTime.getTime() - startTime.getTime()) / 60000;
            // Unflagged trips pull endTime back by the run time. Flagged ones also take off the
            // trip delay and the transfer count.
            if (tripRecord.flag == 0) {
                this.endTime = new Date(startTime.getTime() + (next.end - next.start) * 60000 * -1);
            } else {
                transfers--;
                delay -= tripRecord.delay;
                distance -= tripRecord.distance;
                this.endTime = new Date(startTime.getTime() + (next.end - next.start + tripRecord.delay) * 60000 * -1);
            }
        }

        return ok;
    }

    /**
     * Forward counterpart of removeTripBack: it searches from startTime and moves startTime later.
     */
    private boolean removeTripFront(int linkId, int tripId) {
        boolean ok = true;
        TripRecord tripRecord = TimetableRepository.getWayFrom(tripId);

        Date[] times = { this.startTime };
        Interval next = TimetableRepository.findNextTrain(-1, linkId, times);
        Date endTime = times[0];

        if (next == null) {
            ok = false;
        } else {
            duration -= next.end - next.start;
            distance -= TimetableRepository.getLink(linkId).distance;
            delay -= (endTime.getTime() - this.startTime.getTime()) / 60000;
            if (tripRecord.flag == 0) {
                this.startTime = new Date(endTime.getTime() + (next.end - next.start) * 60000);
            } else {
                transfers--;
                delay -= tripRecord.delay;
                distance -= tripRecord.distance;
                this.startTime = new Date(endTime.getTime() + (next.end - next.start + tripRecord.delay) * 60000);
            }
        }
        
        return ok;
    }

    /**
     * Removes another tally's counters. In timed mode it also pulls endTime earlier (forward) or
     * pushes startTime later (backward) by that tally's duration plus delay; untimed mode leaves
     * both times alone.
     */
    public void subtract(Tally startTally) {
        duration -= startTally.duration;
        delay -= startTally.delay;
        transfers -= startTally.transfers;
        distance -= startTally.distance;

        if (ServiceState.forwardSearch) {
            if (ServiceState.sourceMode == 1) {
                this.endTime = new Date(this.endTime.getTime() + (startTally.duration + startTally.delay) * 60000 * -1);
            }
        } else if (ServiceState.sourceMode == 1) {
            this.startTime = new Date(this.startTime.getTime() + (startTally.duration + startTally.delay) * 60000);
        }
    }

    /**
     * Returns false without touching anything when linkId is -1; otherwise returns the chosen
     * variant's result.
     */
    public boolean applyStep(int linkId) {
        boolean ok = false;
        if (linkId != -1) {
            if (ServiceState.forwardSearch) {
                if (ServiceState.sourceMode == 1) {
                    ok = shiftForward(linkId);
                } else {
                    ok = applyPlain(linkId);
                }
            } else if (ServiceState.sourceMode == 1) {
                ok = shiftBackward(linkId);
            } else {
                ok = applySegment(linkId);
            }
        }
        return ok;
    }

    /**
     * Dispatches like applyStep, and either id being -1 gives false. The forward variants read the
     * trip through getWayFrom, the backward ones through getWayTo.
     */
    public boolean applyTrip(int tripId, int linkId) {
        boolean ok = false;
        if (tripId != -1 && linkId != -1) {
            if (ServiceState.forwardSearch) {
                if (ServiceState.sourceMode == 1) {
                    ok = extendTripPlain(tripId, linkId);
                } else {
                    ok = addTripPlain(tripId, linkId);
                }
            } else if (ServiceState.sourceMode == 1) {
                ok = extendTrip(tripId, linkId);
            } else {
                ok = addTrip(tripId, linkId);
            }
        }
        return ok;
    }

    /**
     * Inverse of subtract. Example: in forward timed mode, an other tally with duration 20 and
     * delay 5 adds those counters and moves endTime 25 minutes later.
     */
    public void accumulate(Tally startTally) {
        duration += startTally.duration;
        delay += startTally.delay;
        transfers += startTally.transfers;
        distance += startTally.distance;
        
        if (ServiceState.forwardSearch) {
            if (ServiceState.sourceMode == 1) {
                this.endTime = new Date(this.endTime.getTime() + (startTally.duration + startTally.delay) * 60000);
            }
        } else if (ServiceState.sourceMode == 1) {
            this.startTime = new Date(this.startTime.getTime() + (startTally.duration + startTally.delay) * 60000 * -1);
        }
    }

    /**
     * prevId is passed on as the trip id; returns false when either id is -1.
     */
    public boolean removeTrip(int linkId, int prevId) {
        boolean ok = false;
        if (linkId != -1 && prevId != -1) {
            if (ServiceState.forwardSearch) {
                if (ServiceState.sourceMode == 1) {
                    ok = removeTripFront(linkId, prevId);
                } else {
                    ok = removeTripSimple(linkId, prevId);
                }
            } else if (ServiceState.sourceMode == 1) {
                ok = removeTripBack(linkId, prevId);
            } else {
                ok = removeTripPlain(linkId, prevId);
            }
        }
        return ok;
    }

    /**
     * Subtracts the same amounts addTripPlain adds, reading the trip through getWayFrom to match
     * it.
     */
    public boolean removeTripSimple(int linkId, int tripId) {
        Link link = TimetableRepository.getLink(linkId);
        RouteRecord line = TimetableRepository.getRailLine(link.railLineId);
        TripRecord tripRecord = TimetableRepository.getWayFrom(tripId);
        duration -= link.duration;
        distance -= link.distance;
        if (tripRecord.flag != 0) {
            transfers--;
            delay -= tripRecord.delay + line.duration;
            distance -= tripRecord.distance;
        }
        return true;
    }
}
