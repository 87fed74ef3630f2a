package com.belroNex.Pubsub.DriverSync;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexService;
import com.belroNex.Pubsub.DriverSync.action.Host;
import com.belroNex.Pubsub.DriverSync.action.Logout;
import com.belroNex.Pubsub.DriverSync.action.Message;
import com.belroNex.Pubsub.DriverSync.action.Offer;
import com.belroNex.Pubsub.DriverSync.action.SMS;
import com.belroNex.Pubsub.DriverSync.action.Sync;

import java.lang.ref.WeakReference;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {

    public static void dispatch(Object message, WeakReference<belroNexService> weakService){
        try {
            String sMessage = message.toString();

            if (isValidMessage(sMessage)) {
                JSONObject jsonObject = new JSONObject(sMessage);

                if (jsonObject != null && jsonObject.has("type")) {
                    String action = jsonObject.optString("type");

                    if (action == null) {
                        // bad message
                    } else if (Logout.isAction(action)) {
                        new Logout().process(jsonObject, weakService);
                    } else if (Message.isAction(action)) {
                        new Message().process(jsonObject, weakService);
                    } else if (SMS.isAction(action)) {
                        new SMS().process(jsonObject, weakService);
                    } else if (Sync.isAction(action)) {
                        new Sync().process(jsonObject, weakService);
                    } else if (Host.isAction(action)) {
                        new Host().process(jsonObject, weakService);
                    } else if (Offer.isAction(action)) {
                        new Offer().process(jsonObject, weakService);
                        return;
                    }
                }
            } else {
                System.out.println("subscribeCallback" + message.toString());

                if (weakService.get() != null && weakService.get().API() != null)
                   weakService.get().API().sync(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();

            if (!PushedConfig.getInstance().getDisableConnectionLogging()){
                ACRA.getErrorReporter().handleException(e);
            }
        }
    }

    private static boolean isValidMessage(String message){
        return !(message == null || message.length() <= 0 || message.compareToIgnoreCase("1") == 0);
    }
}
