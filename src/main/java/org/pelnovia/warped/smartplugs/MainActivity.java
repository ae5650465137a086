/*
 * Puts a DeviceListFragment into R.id.fragmentContainer on first creation. When the list calls
 * onShowDevice, a DeviceFragment replaces it in a back-stack transaction, so both Back and Up pop
 * back to the list. The options menu opens SettingsActivity.
 */
package org.pelnovia.warped.smartplugs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the device list and, on top of it on the back stack, the details of one device.
 */
public class MainActivity extends AppCompatActivity
        implements OnDeviceListFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, new DeviceListFragment())
                    .commit();
        }
    }

    @Override
    public void onShowDevice(Device device) {
        // addToBackStack is what lets a pop undo this replace; without it the stack stays empty,
        // Up does nothing and Back closes the activity.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, DeviceFragment.newInstance(device))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the details for the list, as Up does, and leaves the app from the list.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Unlike Back, Up never leaves the activity: on the list the stack is empty and
            // popBackStack does nothing.
            getFragmentManager().popBackStack();
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
