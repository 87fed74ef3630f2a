package com.belroNex.Pubsub.DriverSync.action;

import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Driver.belroNexService;
import com.belroNex.Pubsub.DriverSync.model.Type;

import java.lang.ref.WeakReference;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class Host implements PushAction {
    public static boolean isAction(String action){
        return Type.host.name().equalsIgnoreCase(action);
    }

    @Override
    public void process(JSONObject jsonObject, WeakReference<belroNexService> weakService){

        if (jsonObject.has("body")){
            try {
                JSONObject jsonBody = jsonObject.getJSONObject("body");

                if (jsonBody.has("host")) {
                    processHost(jsonBody, weakService);
                }

                if (jsonBody.has("ssl")) {
                    processSsl(jsonBody, weakService);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                if (!PushedConfig.getInstance().getDisableConnectionLogging()){
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }
    }

    private void processHost(JSONObject jsonObject, WeakReference<belroNexService> weakService) {
        String host = jsonObject.optString("host");

        if (host != null && host.length() > 0){
            Driverauth.getInstance().setHost(host);
            belroNexDriverPreference.getInstance(weakService.get()).setHost(host);
        }
    }

    private void processSsl(JSONObject jsonObject, WeakReference<belroNexService> weakService){
        boolean ssl = (jsonObject.optString("ssl").equals("1") || jsonObject.optString("ssl").compareToIgnoreCase("true") == 0) ? true : false;
        Driverauth.getInstance().setSSL(ssl);
        belroNexDriverPreference.getInstance(weakService.get()).setSSL(ssl);
    }
}
