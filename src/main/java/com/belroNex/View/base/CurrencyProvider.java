package com.belroNex.View.base;

import android.content.Context;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.DriverMC.R;

/**
 * Maps the configured currency code to a display symbol.
 */
public class CurrencyProvider {

    //NOTE if you need another currency symbol that is not in the list below add that currency symbol  to Resource String
    //Add a string in  string file use that id here
    public static String getCurrencySymbol(Context context){
        String currencyCode = ClientConfig.getInstance().getCurrency();
        String currencyName ="";
        //for now just 3 currencies are enabled
        if("EUR".equalsIgnoreCase(currencyCode)){
            currencyName = context.getString(R.string.currency_symbol_eur);
        }else if("USD".equalsIgnoreCase(currencyCode)){
            currencyName = context.getString(R.string.currency_symbol_usd);
        }else if("GBP".equalsIgnoreCase(currencyCode)){
            currencyName = context.getString(R.string.currency_symbol_gbp);
        }else{
            // Any other code is shown as it is. A null code returns null.
            currencyName = currencyCode;
        }
        return currencyName;
    }

}
