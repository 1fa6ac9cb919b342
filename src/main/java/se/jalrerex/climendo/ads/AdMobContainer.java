/*
 * Provides RecyclerView view holders for ad rows in a list. The ad row holder finds the AdView in
 * its row layout and starts loading an ad as soon as it is built, using a request that marks a
 * fixed set of devices as test devices. The header row holder only wraps its view.
 */
package se.jalrerex.climendo.ads;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import se.jalrerex.climendo_basic.R;

public class AdMobContainer
{
    private Context context;

    public AdMobContainer(Context context)
    {
        this.context = context;
    }

    /**
     * Non-static inner class, so it can only be created through an AdMobContainer instance, for
     * example container.new AdMobRowViewHolder(view).
     */
    public class AdMobRowViewHolder extends RecyclerView.ViewHolder
    {
        public AdView adView;

        public AdMobRowViewHolder(View itemView)
        {
            super(itemView);
            adView = itemView.findViewById(R.id.ad_view);
            // Each constructed holder sends one ad request immediately. A recycled holder keeps
            // its loaded ad rather than requesting again.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("D9B22C622EEA13B69CCDA066990DF989")
                    .addTestDevice("107C409F2B6C80CEB6F4636537E7F9D7")
                    .addTestDevice("D712B588E854082D2E7F457CD5C6AFEC")
                    .addTestDevice("037C25947940BCF96DDF653A4C7922D7")
                    .addTestDevice("9749260C8A3FCDE95403B484E9030B24")
                    .build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Static, so it can be created without a container instance; it carries no ad logic of its
     * own.
     */
    public static class AdHeaderRowViewHolder extends RecyclerView.ViewHolder
    {
        public AdHeaderRowViewHolder(View itemView)
        {
            super(itemView);
        }
    }
}
