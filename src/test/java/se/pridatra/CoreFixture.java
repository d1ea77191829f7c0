package se.pridatra;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.MessageSink;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.core.request.UserManagerDelegate;
import se.pridatra.gps.Core;
import se.pridatra.gps.CoreCallback;
import se.pridatra.model.NotificationHandler;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.Config;
import se.pridatra.palette.api.FastMath;
import se.pridatra.palette.api.Logger;
import se.pridatra.palette.api.Storage;
import se.pridatra.palette.api.Strings;
import se.pridatra.tiles.TrafficHeader;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.util.SpeedWarning;

/**
 * Fills AppServices with the few services the core needs in tests and starts the core on the
 * shipped config.properties. The "network" answers each request from {@link #responses}.
 */
public final class CoreFixture {
    /** Blobs the core stored, by id. */
    public static final Hashtable<Integer, byte[]> blobs = new Hashtable<>();
    /** Response bodies by request type. */
    public static final Hashtable<Integer, byte[]> responses = new Hashtable<>();

    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        started = true;
        final Storage storage = proxy(Storage.class, (m, a) -> {
            if (m.equals("putBlob")) blobs.put((Integer) a[0], (byte[]) a[1]);
            return m.equals("readBlob") ? blobs.get((Integer) a[0]) : null;
        });
        final Config network = proxy(Config.class, (m, a) -> {
            if (m.equals("setSorter")) {
                final ServerRequest request = (ServerRequest) a[0];
                request.setReader(new CountingDataInputStream(responses.get(request.type), false));
                request.parseResponse();
            }
            return m.equals("transform") ? a[0] : null;
        });
        AppServices.init(null, null, proxy(Logger.class, (m, a) -> null), new MathOnly(), network,
                storage, (Strings) id -> "text" + id, null, null, null);
        Core.init(new CoreCallback() {
            public CountingDataInputStream getStore() {
                return new CountingDataInputStream(CoreFixture.class.getResourceAsStream("/config.properties"), false);
            }

            public void onEvent(byte event, Object data) {
            }
        }, proxy(UserManagerDelegate.class, (m, a) -> null), proxy(MessageSink.class, (m, a) -> null),
                new NotificationHandler() {
                    public void onStatus(TrafficHeader status) {}
                    public void onObjectAdded(TrafficMessage notification) {}
                    public void onEventAdded(SpeedWarning notification) {}
                    public void onObjectRemoved(TrafficMessage notification) {}
                    public void onEventRemoved(SpeedWarning notification) {}
                    public void onEventChanged(SpeedWarning notification) {}
                    public void onConnected() {}
                    public void onDisconnected() {}
                });
    }

    interface Handler {
        Object call(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                (p, m, a) -> {
                    final Object r = handler.call(m.getName(), a);
                    final Class<?> t = m.getReturnType();
                    if (r != null || !t.isPrimitive() || t == void.class) return r;
                    return t == boolean.class ? Boolean.FALSE : t == long.class ? (Object) 0L : (Object) 0;
                });
    }

    /** The platform arithmetic in plain Math; angles of the table functions in degrees. */
    static final class MathOnly implements FastMath {
        public float floorFloat(float x) { return (float) Math.sqrt(x); }
        public double floorValue(double x) { return Math.acos(x); }
        public int compareFloats(float y, float x) { return (int) Math.toDegrees(Math.atan2(y, x)); }
        public double ceilValue(double x) { return Math.atan(x); }
        public int toIntRounded(float x) { return (int) (x + (x < 0f ? -0.5f : 0.5f)); }
        public float cosine(float deg) { return (float) Math.cos(Math.toRadians(deg)); }
        public float sine(float deg) { return (float) Math.sin(Math.toRadians(deg)); }
        public float cosineDegrees(float deg) { return cosine(deg); }
        public double sqrtValue(double x) { return Math.log(x); }
        public double squareValue(double x) { return Math.exp(x); }
        public float fractionPart(float rad) { return (float) Math.sin(rad); }
        public float clampFloat(float rad) { return (float) Math.cos(rad); }
    }
}
