/*
 * Lets the driver mark zones as eligible or not through a multi-choice list whose check marks
 * mirror each zone's eligibility. show loads the driver's zones from the server into the adapter.
 * Tapping a row first restores its check mark, then asks the server to flip that zone's
 * eligibility, with a confirmation dialog when the zone is currently eligible. The server's
 * answer, not the tap, decides the row's final check state and the zone's stored flag.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.Adapters.ZonesClearAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;

public class ZonesClearView extends belroNexBaseView {

    private ZonesClearAdapter mZonesAdapter;

    public ZonesClearView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    public void onInitialize() {
        this.setContentView(R.layout.zones_clear);

        final ListView zonesView = (ListView) findView(R.id.zones_clear_list);

        mZonesAdapter = new ZonesClearAdapter(ZonesClearView.this.getContext(), R.layout.zones_clear_row);

        zonesView.setAdapter(mZonesAdapter);

        zonesView.setItemsCanFocus(false);
        // Multiple choice mode gives each row its own checked state, which is set explicitly from
        // eligibility rather than left to the list's tap toggling.
        zonesView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        zonesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

                final Zone zone = mZonesAdapter.getItem(position);

                if (zone != null) {

                    // The list toggled the row on tap; keep it at the zone's current value until
                    // the server answers.
                    zonesView.setItemChecked(position, zone.getEligible());

                    // Only turning a zone off needs confirmation, since the request sends the
                    // negated flag, which is false here; cancelling leaves the row as restored
                    // above.
                    if (zone.getEligible()) {

                        new AlertDialog.Builder(ZonesClearView.this.Service())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.zones_clear_confirm_title)
                        .setMessage(R.string.zones_clear_confirm_message)
                        .setPositiveButton(R.string.zones_clear_confirm_ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        updateZone(zone, position, zonesView);
                                    }
                                })
                                .setNegativeButton(R.string.zones_clear_confirm_cancel, null)
                                .show();
                    }
                    else
                        updateZone(zone, position, zonesView);
                }
            }

        });

        Button back = (Button) findView(R.id.zones_clear_back_button);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button home = (Button) findView(R.id.zones_clear_home_button);
        home.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Service().showPreviousView(HomeView.class, ZonesClearView.class);
            }
        });

    }

    /**
     * Sends the negation of the zone's current flag. On success with a body, both the zone object
     * and the row's check mark take the server's value; a success without a body changes nothing,
     * and any failure goes to showError. The update runs on the UI thread because it touches the
     * ListView.
     */
    private void updateZone(final Zone zone, final int position, final ListView zonesView) {

        Service().API().updateZone(
                zone.getID(),
                !zone.getEligible(),
                R.string.loader_default_title,
                new ResponseRunnable<Zone>() {

                    @Override public void run(final APIResponse<Zone> result) {
                        Service().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if (result != null && result.succeded()) {
                                    if(result.getResponse() != null){
                                        zone.setEligible(result.getResponse().getEligible());
                                        zonesView.setItemChecked(position, result.getResponse().getEligible());
                                    }
                                }
                                else {
                                    Service().showError(result);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Delegates to the base implementation, which ignores repeated presses while its mOnBack flag
     * is set.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each load replaces the adapter's contents. The list is cleared before the result is checked,
     * so an error leaves it empty while showError reports it; check states are not set here.
     */
    public void show() {
        Service().API().driverZones(
                R.string.loader_default_title,
                new ResponseRunnable<Zone[]>() {

                    @Override public void run(final APIResponse<Zone[]> result) {
                        Service().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                mZonesAdapter.clear();

                                if (result != null && result.succeded()) {

                                    if(result.getResponse() != null){

                                        for (Zone zone : result.getResponse())
                                            mZonesAdapter.add(zone);
                                    }
                                }
                                else {
                                    Service().showError(result);
                                }
                            }
                        });
                    }
                }, 0, "position;neq0", "title;asc");
    }
}
