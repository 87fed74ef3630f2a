package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;

import com.belroNex.API.API;
import com.belroNex.API.Entities.EmitterConfig;
import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.AppHost;
import com.belroNex.Pubsub.paho.EmitterSubscriber;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferNotificationView;
import com.google.gson.JsonParser;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import dispatch.DispatchServer;

/** J3: staying in sync with the dispatch office, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Stands where the config names the PubNub origin (no PubNub service can be had here), or an
     * MQTT broker that never answers: it takes the app's connections, keeps what each sends first,
     * holds them open and answers nothing, as an origin that never replies would. It lives as long as the JVM, so the app's own reconnects
     * after a test wait on it rather than spin on a refused port.
     */
    static final class Listener {
        final ServerSocket socket;
        final List<String> firsts = new java.util.concurrent.CopyOnWriteArrayList<String>();
        private final List<Socket> held = new java.util.concurrent.CopyOnWriteArrayList<Socket>();

        Listener() throws Exception {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        Socket s = socket.accept();
                        held.add(s);
                        byte[] b = new byte[512];
                        int n = s.getInputStream().read(b);
                        if (n > 0) firsts.add(new String(b, 0, n, StandardCharsets.ISO_8859_1));
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    private static Listener origin;
    private static Server broker;
    private static final List<String> subscribed = new java.util.concurrent.CopyOnWriteArrayList<String>();

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(true);
    }

    private void gpsFix(double lat, double lng) {
        LocationManager lm = (LocationManager) host.service.get().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    private int syncs() {
        int n = 0;
        for (DispatchServer.Event e : host.server.events("/drivers/7")) if (e.method.equals("GET") && e.path.equals("/drivers/7")) n++;
        return n;
    }

    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) host.service.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        host.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
    }

    @Test
    public void thePollCarriesTheGpsAndItsReplyDrivesTheScreens() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "sync_delay", 300);
        host.server.setValue("config", "offline_sync_delay", 1500);
        host.startLoggedIn();
        gpsFix(53.4801, -2.2431);
        host.click("home_available_button");
        assertTrue(host.waitFor(() -> host.server.driverStatus(7) == 1, 5000));

        // online, the app polls every pushed sync_delay with its position in the query
        assertTrue(host.waitFor(() -> {
            for (DispatchServer.Event e : host.server.events("/drivers/7"))
                if (e.method.equals("GET") && "53.4801,-2.2431".equals(e.query.get("l"))) return true;
            return false;
        }, 5000));
        // four more polls come well before the offline delay (1.5 s) would bring them (at least 4.5 s)
        int before = syncs();
        long start = System.currentTimeMillis();
        assertTrue(host.waitFor(() -> syncs() - before >= 4, 15000));
        long took = System.currentTimeMillis() - start;
        assertTrue("4 polls at 300 ms took " + took + " ms", took < 4000);
        assertEquals("1", host.server.events("/drivers/7").get(host.server.events("/drivers/7").size() - 1).query.get("ge"));

        // the reply's offers bring up the offer; its message count shows at home
        OfferNotificationView offer = host.waitForScreen(OfferNotificationView.class, 8000);
        assertNotNull(String.valueOf(host.visibleScreen()), offer);
        assertTrue(AppHost.texts(offer).toString(), AppHost.texts(offer).toString().contains("to Piccadilly Station")
                || AppHost.texts(offer).toString().contains("to Salford Quays"));
    }

    @Test
    public void aStatusPostedWithoutNetworkIsQueuedAndReplayedWhenTheNetworkIsBack() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "sync_delay", 500);
        host.startLoggedIn();
        host.click("home_available_button");
        host.waitForScreen(OfferNotificationView.class, 8000);
        host.click("offer_notification_accept_button");
        ActiveBookingView active = host.waitForScreen(ActiveBookingView.class, 8000);
        assertNotNull(String.valueOf(host.visibleScreen()), active);
        int booking = host.server.bookingDriver(100) == 7 ? 100 : 101;

        network(false);
        host.click("active_booking_details_madecontact_button");
        host.waitFor(() -> false, 1000);
        assertEquals("ENROUTE", host.server.bookingStatus(booking));
        assertTrue(host.server.events("/bookings/" + booking).stream().noneMatch(e -> e.method.equals("POST")));

        network(true);
        assertTrue(host.waitFor(() -> "ARRIVED".equals(host.server.bookingStatus(booking)), 25000));
        DispatchServer.Event replay = null;
        for (DispatchServer.Event e : host.server.events("/bookings/" + booking)) if (e.method.equals("POST")) replay = e;
        assertEquals("ARRIVED", replay.param("status"));
    }

    @Test
    public void anMqttChannelConnectsWhereTheConfigSaysAndItsMessageSyncs() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "offline_sync_delay", 60000);
        MqttClient office = mqttChannel("subscribe", "driver_sync", "driver_7", "k7");
        host.startLoggedIn();

        // the app connects to the broker the config names and subscribes to keygen/channel
        assertTrue(host.waitFor(() -> subscribed.contains("k7/driver_7"), 15000));

        // the office publishes on the channel: the app syncs at once
        host.waitFor(() -> false, 1000);
        int before = syncs();
        office.publish("k7/driver_7", new MqttMessage("{\"type\":\"sync\",\"body\":{}}".getBytes()));
        office.disconnect();
        assertTrue(host.waitFor(() -> syncs() > before, 15000));
    }

    @Test
    public void theBookingStatusIsPublishedOnTheConfiguredChannelOnceTheOfficeListens() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "sync_delay", 500);
        MqttClient office = mqttChannel("publish", "driver_position", "positions", "p7");
        List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<String>();
        office.subscribe("p7/positions", (topic, message) -> heard.add(new String(message.getPayload())));
        host.startLoggedIn();

        // the app asks who listens on the channel; the presence answer names the office
        assertTrue(host.waitFor(() -> subscribed.contains("emitter/presence/"), 15000));
        office.publish("emitter/presence/", new MqttMessage("{\"event\":\"status\",\"channel\":\"positions\",\"who\":[{\"id\":\"office\"}]}".getBytes()));
        host.waitFor(() -> false, 500);

        host.click("home_available_button");
        host.waitForScreen(OfferNotificationView.class, 8000);
        host.click("offer_notification_accept_button");
        assertNotNull(host.waitForScreen(ActiveBookingView.class, 8000));
        int booking = host.server.bookingDriver(100) == 7 ? 100 : 101;
        host.click("active_booking_details_madecontact_button");
        assertTrue(String.valueOf(heard), host.waitFor(() -> heard.stream().anyMatch(m -> m.contains("\"event\":\"booking\"")
                && m.contains("\"status\":\"ARRIVED\"") && m.contains("\"booking_id\":" + booking)), 15000));
        office.disconnect();
    }

    @Test
    public void startingAnMqttChannelAgainWhileItIsStillConnectingLeavesItToThatConnect() throws Exception {
        if (origin == null) origin = new Listener();
        EmitterConfig config = new EmitterConfig();
        config.fromJSONObject(new JSONObject().put("host", "127.0.0.1").put("port", origin.socket.getLocalPort()));
        PubsubChannel channel = new PubsubChannel();
        channel.fromJSONObject(new JSONObject().put("provider", "emitter").put("channel", "driver_7").put("keygen", "k7"));
        EmitterSubscriber subscriber = new EmitterSubscriber(config, channel, message -> { });
        try {
            // the broker takes the connection and answers nothing, so the first connect is still under way
            subscriber.start();
            subscriber.start();
        } finally {
            subscriber.stop();
        }
    }

    /** One emitter channel of the app's in the client config, on the office's broker; the office's own client, connected. */
    private MqttClient mqttChannel(String direction, String name, String channel, String keygen) throws Exception {
        if (broker == null) broker = mqttBroker();
        host.server.setValue("client_config", "emitter", map("host", "127.0.0.1", "port", broker.getPort()));
        host.server.setValue("client_config", "pubsub_channels", map(direction, map(name, map("provider", "emitter", "channel", channel, "keygen", keygen))));
        MqttClient office = new MqttClient("tcp://127.0.0.1:" + broker.getPort(), "office", new MemoryPersistence());
        office.connect();
        return office;
    }

    /** The office's MQTT broker on a free loopback port, telling which topics its clients subscribe to. */
    private static Server mqttBroker() throws Exception {
        Properties config = new Properties();
        config.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
        try (ServerSocket free = new ServerSocket(0)) {
            config.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(free.getLocalPort()));
        }
        config.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        config.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        Server server = new Server();
        server.startServer(new MemoryConfig(config), Arrays.asList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "subscriptions";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                subscribed.add(message.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        return server;
    }

    @Test
    public void aPubnubChannelSubscribesAtTheConfiguredOriginAndItsMessageSyncs() throws Exception {
        host = new AppHost(0);
        if (origin == null) origin = new Listener();
        host.server.setValue("config", "offline_sync_delay", 60000);
        host.server.setValue("client_config", "pubnub", map("origin", "127.0.0.1:" + origin.socket.getLocalPort(), "ssl", "0", "prefix", "co1_"));
        host.server.setValue("client_config", "pubsub_channels", map("subscribe",
                map("driver_sync", map("provider", "pubnub", "channel", "driver_7", "keygen", "sub-k7:pub-k7"))));
        host.startLoggedIn();

        // PubNub long-polls the origin the config names for the prefixed channel
        assertTrue(String.valueOf(origin.firsts), host.waitFor(() -> {
            for (String request : origin.firsts) if (request.startsWith("GET /v2/subscribe/sub-k7/co1_driver_7/0")) return true;
            return false;
        }, 15000));

        host.waitFor(() -> false, 1000);
        int before = syncs();
        Object subscriber = ReflectionHelpers.getField(ReflectionHelpers.getField(API.getInstance(), "mDriverSync"), "mSubscriber");
        com.pubnub.api.callbacks.SubscribeCallback callback = ReflectionHelpers.getField(subscriber, "mCallback");
        callback.message(null, PNMessageResult.builder().channel("co1_driver_7")
                .message(JsonParser.parseString("{\"type\":\"message\",\"body\":{}}")).build());
        assertTrue(host.waitFor(() -> syncs() > before, 15000));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
