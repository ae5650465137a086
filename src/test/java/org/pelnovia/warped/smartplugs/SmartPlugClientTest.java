/*
 * Wires a SmartPlugClient to a private Otto bus and a MockWebServer, posts one request event at a
 * time, and checks which Done or Error event comes back. The server answers with a good body, a
 * null body, an error status, or not at all. reply() is the shared step: it queues the answer,
 * posts, and idles the main looper until the reply appears, since callbacks run there. Error
 * events carry the string resource the UI would show.
 */
package org.pelnovia.warped.smartplugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelnovia.warped.smartplugs.events.LoadDeviceEvent;
import org.pelnovia.warped.smartplugs.events.LoadDeviceEventDone;
import org.pelnovia.warped.smartplugs.events.LoadDevicesEvent;
import org.pelnovia.warped.smartplugs.events.LoadDevicesEventDone;
import org.pelnovia.warped.smartplugs.events.LoadDeviceEventError;
import org.pelnovia.warped.smartplugs.events.LoadDevicesEventError;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEvent;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEventDone;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEventError;
import org.robolectric.RobolectricTestRunner;

/** Each request ends in one Done or Error event, over real HTTP to a server this test controls. */
@RunWith(RobolectricTestRunner.class)
public class SmartPlugClientTest {

    private final MockWebServer mServer = new MockWebServer();
    /**
     * A private bus keeps these events away from BusProvider's shared one and its subscribers.
     */
    private final Bus mBus = new Bus();
    private final List<Object> mReplies = new ArrayList<>();
    private final Device mKettle = new Device(DeviceTest.smartMeDevice("{}"));

    @Before
    public void setUp() throws Exception {
        mServer.start();
        // Set before the client is built, since SmartMeClient reads this property only at
        // construction.
        System.setProperty(SmartMeClient.PROPERTY_BASE_URL, mServer.url("/").toString());
        mBus.register(new SmartPlugClient(mBus, "alice", "secret"));
        // The replies have no other subscriber, so the bus hands them on as dead events.
        mBus.register(new Object() {
            @Subscribe
            public void onDeadEvent(DeadEvent event) {
                mReplies.add(event.event);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void loadDevicesMapsEachAnswer() throws Exception {
        // reply() returns Object, so a reply of the wrong type fails here with a
        // ClassCastException.
        LoadDevicesEventDone done = (LoadDevicesEventDone) reply(ok("[" + DeviceTest.KETTLE + "]"), new LoadDevicesEvent());
        assertEquals("Kettle", done.getDevices().get(0).getName());
        RecordedRequest request = mServer.takeRequest();
        assertEquals("GET /api/Devices HTTP/1.1", request.getRequestLine());
        // The header is Credentials.basic of the username and password passed in setUp, added by
        // the interceptor to each request.
        assertEquals("Basic YWxpY2U6c2VjcmV0", request.getHeader("Authorization"));

        // A body of null gives no list, which counts as a loading failure.
        assertEquals(R.string.snackbar_loading_failed, loadDevicesError(ok("null")));
        // Only 401 maps to the authentication message; 500 and a lost connection share the loading
        // one.
        assertEquals(R.string.snackbar_authentication_failed, loadDevicesError(code(401)));
        assertEquals(R.string.snackbar_loading_failed, loadDevicesError(code(500)));
        // down() comes last, as the server stays shut for the rest of the test.
        assertEquals(R.string.snackbar_loading_failed, loadDevicesError(down()));
    }

    @Test
    public void loadDeviceMapsEachAnswer() throws Exception {
        LoadDeviceEventDone done = (LoadDeviceEventDone) reply(ok(DeviceTest.KETTLE), new LoadDeviceEvent(mKettle));
        assertEquals("Kettle", done.getDevice().getName());
        // The path carries the device's Id, "1" for the kettle.
        assertEquals("/api/Devices/1", mServer.takeRequest().getPath());

        assertEquals(R.string.snackbar_loading_failed, loadDeviceError(ok("null")));
        assertEquals(R.string.snackbar_authentication_failed, loadDeviceError(code(401)));
        assertEquals(R.string.snackbar_loading_failed, loadDeviceError(code(404)));
        assertEquals(R.string.snackbar_loading_failed, loadDeviceError(down()));
    }

    @Test
    public void switchDeviceStateMapsEachAnswer() throws Exception {
        // A 200 with an empty body is enough for Done.
        assertTrue(reply(code(200), new SwitchDeviceStateEvent(mKettle)) instanceof SwitchDeviceStateEventDone);
        RecordedRequest request = mServer.takeRequest();
        // The kettle is on, so the PUT asks for false as a query parameter.
        assertEquals("PUT /api/Devices/1?switchState=false HTTP/1.1", request.getRequestLine());

        assertEquals(R.string.snackbar_authentication_failed, switchError(code(401)));
        // Failures other than 401 use a switching message of their own, not the loading one.
        assertEquals(R.string.snackbar_switching_device_state_failed, switchError(code(404)));
        assertEquals(R.string.snackbar_switching_device_state_failed, switchError(down()));
    }

    private static MockResponse ok(String body) {
        return new MockResponse().setBody(body);
    }

    private static MockResponse code(int code) {
        return new MockResponse().setResponseCode(code);
    }

    /** Takes the server down, so the next request fails to connect. */
    private MockResponse down() throws Exception {
        // Returning null makes reply() queue nothing, so the request meets the shut server.
        mServer.shutdown();
        return null;
    }

    private int loadDevicesError(MockResponse answer) {
        return ((LoadDevicesEventError) reply(answer, new LoadDevicesEvent())).getErrorMessage();
    }

    private int loadDeviceError(MockResponse answer) {
        return ((LoadDeviceEventError) reply(answer, new LoadDeviceEvent(mKettle))).getErrorMessage();
    }

    private int switchError(MockResponse answer) {
        return ((SwitchDeviceStateEventError) reply(answer, new SwitchDeviceStateEvent(mKettle))).getErrorMessage();
    }

    /** Posts the request with the server's next answer set, and returns the one reply. */
    private Object reply(MockResponse answer, Object request) {
        if (answer != null) {
            mServer.enqueue(answer);
        }
        // Cleared only after queuing, so just the reply to this post is collected.
        mReplies.clear();
        mBus.post(request);
        // Replies come through the main looper, as Retrofit callbacks are posted there. The loop
        // parks 10 ms of real time while OkHttp works, idles the looper, and fails after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (mReplies.isEmpty()) {
            assertTrue("no reply", System.currentTimeMillis() < end);
            LockSupport.parkNanos(10_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A second reply arriving within the same wait would fail here.
        assertEquals(1, mReplies.size());
        return mReplies.get(0);
    }
}
