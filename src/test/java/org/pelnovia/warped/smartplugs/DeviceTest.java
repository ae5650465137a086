/*
 * Checks how Device is built from the API model: unit conversion, number formatting, the value
 * date in local time, a Parcel round trip, the dropping of entries a loaded list cannot convert,
 * and the state a switch request asks for. KETTLE and smartMeDevice also feed the other test
 * classes' fixtures.
 */
package org.pelnovia.warped.smartplugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelnovia.warped.smartplugs.events.LoadDevicesEventDone;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEvent;
import org.pelnovia.warped.smartplugs.model.SmartMeDevice;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Shared fixture: the other tests build the kettle and its API responses from this JSON.
     */
    static final String KETTLE = "{\"Id\":\"1\",\"Name\":\"Kettle\",\"Serial\":7," +
            "\"DeviceEnergyType\":1,\"FamilyType\":3,\"ActivePower\":1.5,\"ActivePowerUnit\":\"kW\"," +
            "\"CounterReading\":12.5,\"CounterReadingUnit\":\"kWh\",\"SwitchOn\":true," +
            "\"Voltage\":230,\"Current\":6.5,\"PowerFactor\":0.95,\"Temperature\":21.5," +
            "\"ValueDate\":\"2026-06-15T08:30:00\"}";

    /**
     * Captured when JUnit makes the instance, before a test changes the default zone, and put back
     * in tearDown.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();

    /** The kettle as the API sends it, with the given fields replaced. */
    static SmartMeDevice smartMeDevice(String changes) {
        // Fields of changes replace or add the kettle's top-level fields of the same name, and
        // Gson then maps the result as it would an API answer; "{}" leaves the kettle as is.
        Gson gson = new Gson();
        JsonObject json = gson.fromJson(KETTLE, JsonObject.class);
        gson.fromJson(changes, JsonObject.class).entrySet()
                .forEach(change -> json.add(change.getKey(), change.getValue()));
        return gson.fromJson(json, SmartMeDevice.class);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
    }

    @Test
    public void formatsShowWattsAndTheValueDateInTheLocalZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        Device kettle = new Device(smartMeDevice("{}"));

        assertEquals("1500.000 W", kettle.getActivePower());
        // A value already in W keeps its number: 40 shows as 40.000 W.
        assertEquals("40.000 W", new Device(smartMeDevice("{\"ActivePower\":40,\"ActivePowerUnit\":\"W\"}")).getActivePower());
        // ValueDate is read as UTC and shown two hours later in this zone.
        assertEquals("15.06.2026 10:30:00", kettle.getValueDate());
        // A date that cannot be parsed shows as "" instead of throwing.
        assertEquals("", new Device(smartMeDevice("{\"ValueDate\":\"yesterday\"}")).getValueDate());
        assertEquals("12.500 kWh", kettle.getCounterReading());
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        Device kettle = new Device(smartMeDevice("{}"));
        Parcel parcel = Parcel.obtain();
        kettle.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        Device copy = Device.CREATOR.createFromParcel(parcel);

        assertEquals("1", copy.getId());
        assertEquals("Kettle", copy.getName());
        assertTrue(copy.getSwitchState());
        assertEquals(kettle.getActivePower(), copy.getActivePower());
        assertEquals(kettle.getTemperature(), copy.getTemperature());
        assertEquals(kettle.getVoltage(), copy.getVoltage());
        assertEquals(kettle.getCurrent(), copy.getCurrent());
        assertEquals(kettle.getPowerFactor(), copy.getPowerFactor());
        assertEquals(kettle.getCounterReading(), copy.getCounterReading());
        assertEquals(kettle.getValueDate(), copy.getValueDate());
    }

    @Test
    public void loadedListDropsAnEntryItCannotConvert() {
        LoadDevicesEventDone done = new LoadDevicesEventDone(List.of(
                smartMeDevice("{}"),
                smartMeDevice("{\"Name\":\"Broken\",\"DeviceEnergyType\":99}"),
                smartMeDevice("{\"Name\":\"Lamp\"}")));

        // The entry with DeviceEnergyType 99 is dropped, while the other two keep their order.
        assertEquals(2, done.getDevices().size());
        assertEquals("Kettle", done.getDevices().get(0).getName());
        assertEquals("Lamp", done.getDevices().get(1).getName());
    }

    @Test
    public void switchAsksForTheOppositeState() {
        // The kettle is on, so a switch asks for "false"; the state travels as text.
        assertEquals("false", new SwitchDeviceStateEvent(new Device(smartMeDevice("{}"))).getState());
        SwitchDeviceStateEvent off = new SwitchDeviceStateEvent(new Device(smartMeDevice("{\"SwitchOn\":false}")));
        assertEquals("true", off.getState());
        assertEquals("1", off.getId());
    }
}
