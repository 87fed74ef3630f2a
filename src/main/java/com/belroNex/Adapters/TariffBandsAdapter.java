/*
 * Lists the mileage bands of one tariff. Each row gets a condition label from the band's distance
 * range, plus either a price cap for hackney tariffs or a time cap. Distance, time, extra and
 * minimum fare sections each appear only when their value is non-zero. getView reads the tariff's
 * hackney flag and time rounding, so setTariff has to be called before rows are rendered.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Tariff;
import com.belroNex.API.Entities.TariffMileageBand;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.belroNexBaseView;

public class TariffBandsAdapter extends ArrayAdapter<TariffMileageBand>
{
    LayoutInflater mInflator;
    
    /**
     * Tariff owning the bands; read in getView for the hackney flag and the time rounding.
     */
    private Tariff mTariff;
    
    public TariffBandsAdapter(@NonNull Context context, @LayoutRes int resource)
    {
        super(context, resource);
        
        mInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }  
    
    /**
     * Only stores the tariff; rows already on screen show it once they are redrawn.
     */
    public void setTariff(Tariff tariff)
    {
        mTariff = tariff;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        
        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);            
            v = inflater.inflate(R.layout.tariff_band, null);
            belroNexBaseView.setFontRecursive(v, belroNexDriverPreference.getInstance(getContext()).getFont());
        }

        TariffMileageBand tariffBand = getItem(position);
        
        if (tariffBand != null)
        {
            TextView tariffBandConditions = (TextView) v.findViewById(R.id.tariff_band_conditions);
            
            if(tariffBandConditions != null)
            {
                String textConditionTime = null;
                
                // A hackney tariff describes each band by its maximum price, and any other tariff
                // by its maximum time when that is non-zero; otherwise the extra condition stays
                // null.
                if(mTariff.isHackney())
                    textConditionTime = String.format(String.format(getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrencySymbol(), tariffBand.getMaxPrice()));
                else if (tariffBand.getMaxTime() != 0)
                    textConditionTime = String.format(getContext().getString(R.string.tariff_band_name_max_time), tariffBand.getMaxTime());
                
                // Without an extra condition the plain distance-range template is used; otherwise
                // the "more" template appends it as the fourth argument.
                if(textConditionTime == null)
                    tariffBandConditions.setText(String.format(getContext().getString(R.string.tariff_band_name),
                                                                       tariffBand.getDistanceFromUnit(),
                                                                       tariffBand.getDistanceToUnit(),
                                                                       ClientConfig.getInstance().getDistanceUnits()));
                else
                    tariffBandConditions.setText(String.format(getContext().getString(R.string.tariff_band_name_more),                                                               
                                                               tariffBand.getDistanceFromUnit(),
                                                               tariffBand.getDistanceToUnit(),
                                                               ClientConfig.getInstance().getDistanceUnits(),
                                                               textConditionTime));
            }
            
            TextView tariffBandDistanceFare = (TextView) v.findViewById(R.id.tariff_band_distance_fare);
            ViewGroup tariffBandDistanceFareContainer = (ViewGroup) v.findViewById(R.id.tariff_band_distance_fare_container);
            // Each section is hidden before its check so a recycled row never keeps a section
            // shown for a previous band.
            tariffBandDistanceFareContainer.setVisibility(View.GONE);
            
            if(tariffBand.getPricePerUnit() != 0)
            {
                tariffBandDistanceFareContainer.setVisibility(View.VISIBLE);
                tariffBandDistanceFare.setText(String.format(getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrencySymbol(), tariffBand.getPricePerUnit()));
            }
            
            TextView tariffBandTimeFare = (TextView) v.findViewById(R.id.tariff_band_time_fare);
            ViewGroup tariffBandTimeFareContainer = (ViewGroup) v.findViewById(R.id.tariff_band_time_fare_container);
            tariffBandTimeFareContainer.setVisibility(View.GONE);
            
            // The shown time fare is pricePerTime × 3600 / timeRounding; for example 0.005 with
            // rounding 60 gives 0.005 × 3600 / 60 = 0.30.
            if(tariffBand.getPricePerTime() != 0 && mTariff != null)
            {
                tariffBandTimeFareContainer.setVisibility(View.VISIBLE);
                tariffBandTimeFare.setText(String.format(getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrencySymbol(), (tariffBand.getPricePerTime()*3600)/mTariff.getTimeRounding()));
            }
            
            TextView tariffBandExtras = (TextView) v.findViewById(R.id.tariff_band_extras);
            ViewGroup tariffBandExtrasContainer = (ViewGroup) v.findViewById(R.id.tariff_band_extras_container);
            tariffBandExtrasContainer.setVisibility(View.GONE);
            
            // Extras are shown with the currency symbol only when non-zero.
            if(tariffBand.getExtraPrice() != 0)
            {
                tariffBandExtrasContainer.setVisibility(View.VISIBLE);
                tariffBandExtras.setText(String.format(getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrencySymbol(), tariffBand.getExtraPrice()));
            }
            
            TextView tariffBandMinPrice = (TextView) v.findViewById(R.id.tariff_band_min_price);
            ViewGroup tariffBandMinPriceContainer = (ViewGroup) v.findViewById(R.id.tariff_band_min_price_container);
            tariffBandMinPriceContainer.setVisibility(View.GONE);
            
            // The minimum price section appears only when the band sets a non-zero minimum.
            if(tariffBand.getMinPrice() != 0)
            {
                tariffBandMinPriceContainer.setVisibility(View.VISIBLE);
                tariffBandMinPrice.setText(String.format(getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrencySymbol(), tariffBand.getMinPrice()));
            }
        }

        return v;
    }
}
