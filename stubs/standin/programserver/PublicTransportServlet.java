// The PublicTransport servlet of the program server stand-in (ProgramServer hands it each request
// of a known user to PublicTransport?cmd=...). search answers with the journeys between the two
// positions sent, from the stops and lines of transit.json: for each line the stops to get on
// and off that make the shortest trip (walking to and from them at the data's walking speed, no
// further than its longest walk), at the line's next departures after the time asked (sDate, else
// now) or its last ones that arrive by it (eDate); each journey a walk, the line, a walk. Two
// places closer than the data's walkOnly distance are refused (70) with how far apart they are.
package standin.programserver;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.pridatra.core.request.ProtocolWriter;
import standin.Http;

final class PublicTransportServlet implements Servlet {
    private static final int JOURNEYS = 3;

    private final JSONObject mTransit = Wire.data("transit.json");

    PublicTransportServlet() throws IOException {
    }

    /** One way to ride a line: get on at a stop, get off at a later one. */
    private static final class Ride {
        JSONObject line;
        List<String> stops;
        List<Integer> minutes;
        int on;
        int off;
        double walkTo;
        double walkFrom;
        /** The departure from the first stop of the ride's direction, in seconds. */
        long start;
    }

    @Override
    public boolean answer(String user, String cmd, Map<String, String> params, byte[] body, ProtocolWriter out)
            throws IOException, Refusal {
        if (!cmd.equals("search")) {
            return false;
        }
        double[] from = { Wire.micro(params.get("fLat")), Wire.micro(params.get("fLon")) };
        double[] to = { Wire.micro(params.get("tLat")), Wire.micro(params.get("tLon")) };
        double apart = Http.metres(from[0], from[1], to[0], to[1]);
        if (apart < mTransit.optDouble("walkOnly")) {
            throw new Refusal(70, params.get("sFromN") + " and " + params.get("sToN") + " are only "
                    + Math.round(apart) + " m apart: walk there.");
        }
        boolean arriveBy = params.containsKey("eDate");
        long time = arriveBy ? Long.parseLong(params.get("eDate"))
                : params.containsKey("sDate") ? Long.parseLong(params.get("sDate")) : System.currentTimeMillis() / 1000;
        List<Ride> journeys = new ArrayList<Ride>();
        JSONArray lines = mTransit.optJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            for (boolean back : new boolean[] { false, true }) {
                Ride ride = best(lines.optJSONObject(i), back, from, to);
                if (ride != null) {
                    journeys.addAll(departures(ride, time, arriveBy));
                }
            }
        }
        journeys.sort(Comparator.comparingLong((Ride ride) -> arriveBy ? -departure(ride) : arrival(ride)));
        journeys = new ArrayList<Ride>(journeys.subList(0, Math.min(JOURNEYS, journeys.size())));
        journeys.sort(Comparator.comparingLong(PublicTransportServlet::departure));
        out.write(journeys.size());
        for (Ride ride : journeys) {
            out.write(3);
            JSONObject on = stop(ride, ride.on);
            JSONObject off = stop(ride, ride.off);
            long departure = departure(ride);
            long arrival = arrival(ride);
            walk(out, params.get("sFromN"), from, departure - walkSeconds(ride.walkTo), on.optString("name"), point(on),
                    departure, ride.walkTo);
            out.writeString((ride.off - ride.on) + " stops");
            out.write(ride.line.optInt("mode"));
            out.writeString(ride.line.optString("name"));
            out.writeString("towards " + stop(ride, ride.stops.size() - 1).optString("name"));
            out.writeInt(0);
            out.writeString(on.optString("name"));
            out.writeInt((int) departure);
            out.writeInt(Wire.toMicro(on.optDouble("lat")));
            out.writeInt(Wire.toMicro(on.optDouble("lon")));
            out.writeString(off.optString("name"));
            out.writeInt((int) arrival);
            out.writeInt(Wire.toMicro(off.optDouble("lat")));
            out.writeInt(Wire.toMicro(off.optDouble("lon")));
            walk(out, off.optString("name"), point(off), arrival, params.get("sToN"), to,
                    arrival + walkSeconds(ride.walkFrom), ride.walkFrom);
        }
        return true;
    }

    /** The stops to get on and off the line in that direction that make the shortest trip. */
    private Ride best(JSONObject line, boolean back, double[] from, double[] to) {
        List<String> stops = new ArrayList<String>();
        List<Integer> minutes = new ArrayList<Integer>();
        JSONArray names = line.optJSONArray("stops");
        JSONArray times = line.optJSONArray("minutes");
        int last = times.optInt(times.length() - 1);
        for (int i = 0; i < names.length(); i++) {
            int k = back ? names.length() - 1 - i : i;
            stops.add(names.optString(k));
            minutes.add(back ? last - times.optInt(k) : times.optInt(k));
        }
        Ride best = null;
        double shortest = Double.MAX_VALUE;
        for (int on = 0; on < stops.size(); on++) {
            for (int off = on + 1; off < stops.size(); off++) {
                JSONObject onStop = mTransit.optJSONObject("stops").optJSONObject(stops.get(on));
                JSONObject offStop = mTransit.optJSONObject("stops").optJSONObject(stops.get(off));
                double walkTo = Http.metres(from[0], from[1], onStop.optDouble("lat"), onStop.optDouble("lon"));
                double walkFrom = Http.metres(offStop.optDouble("lat"), offStop.optDouble("lon"), to[0], to[1]);
                double trip = walkSeconds(walkTo) + 60 * (minutes.get(off) - minutes.get(on)) + walkSeconds(walkFrom);
                if (walkTo <= mTransit.optDouble("maxWalk") && walkFrom <= mTransit.optDouble("maxWalk") && trip < shortest) {
                    shortest = trip;
                    best = new Ride();
                    best.line = line;
                    best.stops = stops;
                    best.minutes = minutes;
                    best.on = on;
                    best.off = off;
                    best.walkTo = walkTo;
                    best.walkFrom = walkFrom;
                }
            }
        }
        return best;
    }

    /**
     * The ride at the line's next two departures that reach the stop after the walk from time,
     * or at its last two that arrive by time; today's timetable, else tomorrow's.
     */
    private List<Ride> departures(Ride ride, long time, boolean arriveBy) {
        List<Ride> found = new ArrayList<Ride>();
        ZonedDateTime day = Instant.ofEpochSecond(time).atZone(ZoneId.systemDefault()).toLocalDate()
                .atStartOfDay(ZoneId.systemDefault());
        int first = LocalTime.parse(ride.line.optString("first")).toSecondOfDay();
        int every = 60 * ride.line.optInt("every");
        int trips = (LocalTime.parse(ride.line.optString("last")).toSecondOfDay() - first) / every + 1;
        for (int d = 0; d < 2 && found.size() < 2; d++) {
            long midnight = day.plusDays(arriveBy ? -d : d).toEpochSecond();
            for (int n = 0; n < trips && found.size() < 2; n++) {
                Ride at = copy(ride, midnight + first + (long) (arriveBy ? trips - 1 - n : n) * every);
                if (arriveBy ? arrival(at) + walkSeconds(at.walkFrom) <= time : departure(at) - walkSeconds(at.walkTo) >= time) {
                    found.add(at);
                }
            }
        }
        return found;
    }

    private static Ride copy(Ride ride, long start) {
        Ride copy = new Ride();
        copy.line = ride.line;
        copy.stops = ride.stops;
        copy.minutes = ride.minutes;
        copy.on = ride.on;
        copy.off = ride.off;
        copy.walkTo = ride.walkTo;
        copy.walkFrom = ride.walkFrom;
        copy.start = start;
        return copy;
    }

    private static long departure(Ride ride) {
        return ride.start + 60 * ride.minutes.get(ride.on);
    }

    private static long arrival(Ride ride) {
        return ride.start + 60 * ride.minutes.get(ride.off);
    }

    private JSONObject stop(Ride ride, int index) {
        return mTransit.optJSONObject("stops").optJSONObject(ride.stops.get(index));
    }

    private static double[] point(JSONObject stop) {
        return new double[] { stop.optDouble("lat"), stop.optDouble("lon") };
    }

    private long walkSeconds(double metres) {
        return Math.round(metres / mTransit.optDouble("walkSpeed"));
    }

    /** A walking leg (mode 1), as Segment(CountingDataInputStream) reads it: its length in speed. */
    private static void walk(ProtocolWriter out, String fromName, double[] from, long start, String toName, double[] to,
            long end, double metres) throws IOException {
        out.writeString(null);
        out.write(1);
        out.writeString("Walk");
        out.writeString(null);
        out.writeInt((int) Math.round(metres));
        out.writeString(fromName);
        out.writeInt((int) start);
        out.writeInt(Wire.toMicro(from[0]));
        out.writeInt(Wire.toMicro(from[1]));
        out.writeString(toName);
        out.writeInt((int) end);
        out.writeInt(Wire.toMicro(to[0]));
        out.writeInt(Wire.toMicro(to[1]));
    }
}
