/*
 * Retrofit interface for the device service: GET the device list, GET one device by id, and PUT a
 * device's switch state as a query parameter, expecting no response body.
 */
package org.pelnovia.warped.smartplugs;

import java.util.List;

import org.pelnovia.warped.smartplugs.model.SmartMeDevice;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiServiceSmartMe {

    @GET("api/Devices")
    Call<List<SmartMeDevice>> getDevices();

    @GET("api/Devices/{id}")
    Call<SmartMeDevice> getDevice(
            @Path("id") String id
    );

    @PUT("api/Devices/{id}")
    Call<Void> switchDeviceState(
            @Path("id") String id,
            @Query("switchState") String switchState
    );
}
