// The Route servlet of the stand-in for the program's server: a plain stand-in for a routing
// engine, not a routing engine. route12 (type 6) and reroute12 (7) answer a route from
// the position sent (fla, flo) through each destination sent (la<i>, lo<i>, street sn<i>), as
// straight legs: a plain junction at the start, a turn at each destination on the way (left or
// right by the bend of the legs) and an arrival at the last, each leg driven at one speed of the
// route mode (rm 7 is walking), with the lengths and times of the legs in the subtitle. It is written
// in the layout that Route.read and ServerRequest.parseRouteResult read, with no vector maps; where
// the request asks for traffic (tpv), the messages of the Traffic servlet's data that lie on the
// legs follow, placed by their distance along the route. avoidInfo (38) answers that the straight
// legs have no way around the messages it names.
package standin.programserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.pridatra.core.request.ProtocolWriter;
import standin.Http;

final class RouteServlet implements Servlet {
    /** Junction types of the route layout: a plain junction, a turn (+1 left, +2 right), the destination. */
    private static final int PLAIN = 52, TURN = 4, LEFT = 1, RIGHT = 2, DESTINATION = 44;
    /** Metres a traffic message may lie from a leg and still be on the route. */
    private static final double ON_ROUTE = 300;

    private final TrafficServlet mTraffic;

    RouteServlet(TrafficServlet traffic) {
        mTraffic = traffic;
    }

    @Override
    public boolean answer(String user, String cmd, Map<String, String> params, byte[] body, ProtocolWriter out)
            throws IOException, Refusal {
        switch (cmd) {
            case "route12":
            case "reroute12":
                writeRoute(params, out);
                return true;
            case "avoidInfo":
                writeNoDetour(params.getOrDefault("avoid", ""), out);
                return true;
            default:
                return false;
        }
    }

    private void writeRoute(Map<String, String> params, ProtocolWriter out) throws IOException, Refusal {
        int count = Integer.parseInt(params.getOrDefault("ndest", "0"));
        if (count < 1 || !params.containsKey("fla")) {
            throw new Refusal(70, "A route needs a position and a destination");
        }
        // The points of the route in 1e-5 degrees: the position, then each destination.
        List<int[]> points = new ArrayList<int[]>();
        points.add(new int[] { Integer.parseInt(params.get("fla")), Integer.parseInt(params.get("flo")) });
        for (int i = 0; i < count; i++) {
            points.add(new int[] { Integer.parseInt(params.get("la" + i)), Integer.parseInt(params.get("lo" + i)) });
        }
        int speed = "7".equals(params.get("rm")) ? 6 : 50;
        double[] legs = new double[count];
        double total = 0;
        for (int i = 0; i < count; i++) {
            int[] a = points.get(i), b = points.get(i + 1);
            legs[i] = Http.metres(a[0] / 100000.0, a[1] / 100000.0, b[0] / 100000.0, b[1] / 100000.0);
            total += legs[i];
        }
        int seconds = (int) Math.round(total * 3.6 / speed);

        String last = params.get("sn" + (count - 1));
        out.writeByte(1);
        out.writeString(last != null ? last : "Destination");
        out.writeShortString(describe(legs, speed));
        out.writeString(null);
        long timestamp = System.currentTimeMillis();
        out.writeLong(timestamp);
        out.writeByte(count);
        out.writeShort(count);
        out.writeShort(count + 1);
        out.writeInt(count + 1);
        junction(out, points.get(0), null, PLAIN, speed, -1, null);
        for (int i = 0; i < count; i++) {
            String street = params.get("sn" + i);
            if (i == count - 1) {
                junction(out, points.get(i + 1), "You have reached your destination", DESTINATION, speed, i, street);
            } else {
                int side = bend(points.get(i), points.get(i + 1), points.get(i + 2)) > 0 ? RIGHT : LEFT;
                junction(out, points.get(i + 1), side == RIGHT ? "Turn right" : "Turn left", TURN + side, speed, i, street);
            }
        }
        // Four ints that Route.read skips: the route's metres and seconds, and two zeros.
        out.writeInt((int) Math.round(total));
        out.writeInt(seconds);
        out.writeInt(0);
        out.writeInt(0);
        // One route id, then the flag that parseRouteResult skips.
        out.writeByte(1);
        out.writeLong(timestamp);
        out.writeBoolean(false);
        // The map header of receiveMaps: no vector maps. With traffic asked it counts one map that
        // is neither sent nor missing, the case in which the route's traffic follows.
        boolean traffic = params.containsKey("tpv");
        out.writeShort(0);
        out.writeShort(-1);
        out.writeShort(traffic ? 1 : 0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        if (traffic) {
            writeTraffic(points, out);
        }
    }

    /** One junction of the route, in Route.read's order; street is the name shown with its instruction. */
    private static void junction(ProtocolWriter out, int[] at, String text, int type, int speed, int stop, String street)
            throws IOException {
        out.writeInt(at[0]);
        out.writeInt(at[1]);
        out.writeString(text);
        out.writeByte(0);
        out.writeByte(speed / 2);
        out.writeByte(0);
        out.writeByte(type);
        out.writeString(null);
        out.writeString(null);
        out.writeByte(stop);
        out.writeByte(0);
        out.writeString(null);
        if (type != PLAIN) {
            // The prompt, no sub-events, the extent, the street.
            out.writeShortString(null);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeString(street);
        }
        out.writeShort(0);
    }

    /** The traffic of the route (TileData.readFrom of an enhanced tile): the messages on its legs. */
    private void writeTraffic(List<int[]> points, ProtocolWriter out) throws IOException {
        List<TrafficServlet.Message> on = new ArrayList<TrafficServlet.Message>();
        List<Integer> along = new ArrayList<Integer>();
        double start = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            int[] a = points.get(i), b = points.get(i + 1);
            double length = Http.metres(a[0] / 100000.0, a[1] / 100000.0, b[0] / 100000.0, b[1] / 100000.0);
            for (TrafficServlet.Message message : mTraffic.messages()) {
                int[] at = message.at;
                double t = fraction(a, b, at);
                int[] near = lerp(a, b, t);
                if (Http.metres(at[0] / 100000.0, at[1] / 100000.0, near[0] / 100000.0, near[1] / 100000.0) <= ON_ROUTE
                        && !on.contains(message)) {
                    on.add(message);
                    along.add((int) Math.round(start + t * length));
                }
            }
            start += length;
        }
        // Messages without their descriptions (details2 gives them), then the enhanced header: code,
        // seconds valid, no incidents, no header.
        out.writeBoolean(false);
        out.writeInt(0);
        out.writeShort(600);
        out.writeShort(0);
        out.writeBoolean(false);
        out.writeShort(on.size());
        for (int i = 0; i < on.size(); i++) {
            TrafficServlet.writeMessage(on.get(i), along.get(i), out);
        }
        // No layers.
        out.writeByte(0);
    }

    /**
     * The answer to avoiding the messages named (ids, comma-separated): straight legs have no way
     * around them, so a title and a text naming them, no detour and no message avoided.
     */
    private void writeNoDetour(String avoid, ProtocolWriter out) throws IOException {
        StringBuilder named = new StringBuilder();
        for (String id : avoid.split(",")) {
            for (TrafficServlet.Message message : mTraffic.messages()) {
                if (Integer.toString(message.id).equals(id.trim())) {
                    named.append(named.length() > 0 ? ", " : "").append(message.title).append(" on ").append(message.road);
                }
            }
        }
        out.writeString("No detour");
        out.writeShortString("No way around " + (named.length() > 0 ? named : "it") + " was found; the route stays as it is.");
        out.writeBoolean(false);
        out.writeShort(0);
    }

    /** "12.3 km, 15 min": the length and time of each leg. */
    private static String describe(double[] legs, int speed) {
        StringBuilder text = new StringBuilder();
        for (double leg : legs) {
            text.append(text.length() > 0 ? "; " : "").append(String.format(java.util.Locale.ROOT, "%.1f km, %d min",
                    leg / 1000, Math.round(leg * 3.6 / speed / 60)));
        }
        return text.toString();
    }

    /** Where along the leg a..b the point nearest p lies, from 0 to 1. */
    private static double fraction(int[] a, int[] b, int[] p) {
        double cos = Math.cos(Math.toRadians(a[0] / 100000.0));
        double ax = a[1] * cos, bx = b[1] * cos, px = p[1] * cos;
        double dx = bx - ax, dy = b[0] - a[0];
        double squared = dx * dx + dy * dy;
        return squared == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (p[0] - a[0]) * dy) / squared));
    }

    private static int[] lerp(int[] a, int[] b, double t) {
        return new int[] { (int) Math.round(a[0] + (b[0] - a[0]) * t), (int) Math.round(a[1] + (b[1] - a[1]) * t) };
    }

    /** Positive where the way a, b, c bends to the right (clockwise seen from above). */
    private static double bend(int[] a, int[] b, int[] c) {
        double cos = Math.cos(Math.toRadians(b[0] / 100000.0));
        double x1 = (b[1] - a[1]) * cos, y1 = b[0] - a[0];
        double x2 = (c[1] - b[1]) * cos, y2 = c[0] - b[0];
        return x2 * y1 - y2 * x1;
    }
}
