package com.belroNex.Pubsub.DriverSync.action;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexService;
import com.belroNex.Pubsub.DriverSync.model.Type;

import java.lang.ref.WeakReference;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class Sync implements PushAction {
    public static boolean isAction(String action){
        return Type.sync.name().equalsIgnoreCase(action);
    }

    @Override
    public void process(JSONObject jsonObject, WeakReference<belroNexService> weakService){
        if (weakService.get() != null && weakService.get().API() != null) {
            APIResponse<Driver> response = new APIResponse<Driver>();

            if (jsonObject.has("body")) {
                try {
                    response.fromJSON(jsonObject.optString("body"), Driver.class);
                    weakService.get().API().processResponse(response, true);

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (!PushedConfig.getInstance().getDisableConnectionLogging()) {
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
            }
        }
    }
}
