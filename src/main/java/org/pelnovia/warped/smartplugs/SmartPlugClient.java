/*
 * Turns request events from the bus into asynchronous calls on SmartMeClient's API service and
 * answers each one with a Done or Error event on the same bus. Each @Subscribe handler builds a
 * Retrofit call from the event's fields and enqueues it. The callback then maps the outcome: 200
 * gives Done, 401 gives an authentication message, and other codes and transport failures give a
 * generic failure message. Credentials are fixed at construction, so changing them needs a new
 * instance. Error events carry string resource ids rather than text, which leaves the subscriber
 * to show the message.
 */
package org.pelnovia.warped.smartplugs;

import androidx.annotation.NonNull;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;
import java.util.List;

import org.pelnovia.warped.smartplugs.events.LoadDeviceEvent;
import org.pelnovia.warped.smartplugs.events.LoadDeviceEventDone;
import org.pelnovia.warped.smartplugs.events.LoadDeviceEventError;
import org.pelnovia.warped.smartplugs.events.LoadDevicesEvent;
import org.pelnovia.warped.smartplugs.events.LoadDevicesEventDone;
import org.pelnovia.warped.smartplugs.events.LoadDevicesEventError;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEvent;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEventDone;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEventError;
import org.pelnovia.warped.smartplugs.model.SmartMeDevice;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

class SmartPlugClient {

    /**
     * The bus that results are posted to, supplied by the creator.
     */
    private final Bus mBus;
    private final SmartMeClient mSmartMeClient;

    public SmartPlugClient(@NonNull Bus bus,
                           @NonNull String username,
                           @NonNull String password) {
        mBus = bus;
        // The credentials are bound to this client for its whole lifetime.
        mSmartMeClient = new SmartMeClient(username, password);
    }

    @Subscribe
    public void onLoadDeviceEvent(LoadDeviceEvent event) {
        // enqueue returns at once, so the result reaches the bus later through the callback, not
        // through this method.
        Call<SmartMeDevice> call = mSmartMeClient.getApiService().getDevice(event.getId());

        call.enqueue(new Callback<SmartMeDevice>() {

            @Override
            public void onResponse(@NonNull Call<SmartMeDevice> call,
                                   @NonNull Response<SmartMeDevice> response) {
                // Only exactly 200 counts as success. Other 2xx codes such as 204 go to the error
                // branch with the loading message.
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    // A 200 without a body is reported as a loading failure, not as an empty
                    // result.
                    if (response.body() != null) {
                        Timber.d("onLoadDeviceEvent: onResponse: \"%s\".", response.body());
                        mBus.post(new LoadDeviceEventDone(response.body()));
                    } else {
                        Timber.w("onLoadDeviceEvent: onResponse: response body is null.");
                        mBus.post(new LoadDeviceEventError(R.string.snackbar_loading_failed));
                    }
                } else {
                    Timber.w("onLoadDeviceEvent: onResponse: bad response code %d.",
                             response.code());

                    // A 401 selects the authentication message so bad credentials can be told
                    // apart from other failures. A 500, for example, gives the loading message.
                    int stringId = HttpURLConnection.HTTP_UNAUTHORIZED == response.code() ?
                            R.string.snackbar_authentication_failed :
                            R.string.snackbar_loading_failed;

                    mBus.post(new LoadDeviceEventError(stringId));
                }
            }

            @Override
            public void onFailure(@NonNull Call<SmartMeDevice> call,
                                  @NonNull Throwable t) {
                Timber.w("onLoadDeviceEvent: onFailure: something went wrong.");
                // Network errors and failures to build or parse the request reach this branch. The
                // Throwable is not passed on, so they all show the same generic message.
                mBus.post(new LoadDeviceEventError(R.string.snackbar_loading_failed));
            }
        });
    }

    @Subscribe
    public void onLoadDevicesEvent(LoadDevicesEvent event) {
        // Follows the same flow as onLoadDeviceEvent but fetches every device, and Done carries
        // the whole list.
        Call<List<SmartMeDevice>> call = mSmartMeClient.getApiService().getDevices();

        call.enqueue(new Callback<List<SmartMeDevice>>() {

            @Override
            public void onResponse(@NonNull Call<List<SmartMeDevice>> call,
                                   @NonNull Response<List<SmartMeDevice>> response) {
                // As with a single device, only exactly 200 counts as success.
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    if (response.body() != null) {
                        Timber.d("onLoadDevicesEvent: onResponse: \"%s\".", response.body());
                        // An empty list still counts as success and is posted as Done.
                        mBus.post(new LoadDevicesEventDone(response.body()));
                    } else {
                        Timber.w("onLoadDevicesEvent: onResponse: response body is null.");
                        mBus.post(new LoadDevicesEventError(R.string.snackbar_loading_failed));
                    }
                } else {
                    Timber.w("onLoadDevicesEvent: onResponse: bad response code %d.",
                            response.code());

                    // A 401 selects the authentication message, and every other non-200 code
                    // selects the loading message.
                    int stringId = HttpURLConnection.HTTP_UNAUTHORIZED == response.code() ?
                            R.string.snackbar_authentication_failed :
                            R.string.snackbar_loading_failed;

                    mBus.post(new LoadDevicesEventError(stringId));
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<SmartMeDevice>> call,
                                  @NonNull Throwable t) {
                Timber.w("onLoadDevicesEvent: onFailure: something went wrong.");
                // Transport failures get the generic loading message, and the cause is dropped.
                mBus.post(new LoadDevicesEventError(R.string.snackbar_loading_failed));
            }
        });
    }

    @Subscribe
    public void onSwitchDeviceStateEvent(SwitchDeviceStateEvent event) {
        // The response type is Void, so no body is expected and only the status code decides the
        // outcome.
        Call<Void> call = mSmartMeClient.getApiService().switchDeviceState(event.getId(),
                                                                           event.getState());

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(@NonNull Call<Void> call,
                                   @NonNull Response<Void> response) {
                // There is no body check here, unlike the load handlers, because the call returns
                // nothing.
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    Timber.d("onSwitchDeviceStateEvent: onResponse: code %d.", response.code());
                    mBus.post(new SwitchDeviceStateEventDone());
                } else {
                    Timber.w("onSwitchDeviceStateEvent: onResponse: bad response code %d.",
                            response.code());

                    // For codes other than 401, the fallback is the switching message rather than
                    // the loading one.
                    int stringId = HttpURLConnection.HTTP_UNAUTHORIZED == response.code() ?
                            R.string.snackbar_authentication_failed :
                            R.string.snackbar_switching_device_state_failed;

                    mBus.post(new SwitchDeviceStateEventError(stringId));
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call,
                                  @NonNull Throwable t) {
                Timber.w("onSwitchDeviceStateEvent: onFailure: something went wrong.");
                // A transport failure while switching is reported with the same switching message
                // as a bad status code.
                mBus.post(new SwitchDeviceStateEventError(R.string.snackbar_switching_device_state_failed));
            }
        });
    }
}
