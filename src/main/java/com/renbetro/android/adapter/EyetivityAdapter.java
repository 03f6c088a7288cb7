/*
 * Binds each Eyetivity to a list row. It picks a title and a symbol by type, bolds unread entries,
 * loads a boss portrait with Picasso, shows how long ago the entry was created, and forwards
 * clicks to a listener. The list given to the constructor backs both the ArrayAdapter and the
 * position lookups in getView. Picasso callbacks change the portrait's visibility through a
 * Handler created at construction.
 */
package com.renbetro.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetro.android.R;
import com.renbetro.android.communication.OnListViewItemInteractionListener;
import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.util.Enums;
import com.renbetro.android.view.AwesomeTextView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.altevel.androidutil.work.ImageManager;

public class EyetivityAdapter extends ArrayAdapter<Eyetivity> {

    private static final String TAG = EyetivityAdapter.class.getName();

    private List<Eyetivity> mEyetivites;
    private ImageManager mImageManager;
    /**
     * May be null; both click handlers check it on every event.
     */
    private OnListViewItemInteractionListener mListener;
    /**
     * Handler() binds to the looper of the thread that runs the constructor, so posts land on the
     * UI thread only if the adapter is built there.
     */
    private Handler mUIHandler;

    public EyetivityAdapter(Context context, List<Eyetivity> eyetivites,
                            ImageManager imageManager,
                            OnListViewItemInteractionListener listener){
        super(context, R.layout.layout_eyetivity_item, eyetivites);
        mEyetivites = eyetivites;
        mImageManager = imageManager;
        mListener = listener;
        mUIHandler = new Handler();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when one is offered; each call below resets the title, symbol,
            // typeface, portrait, date and listeners, so nothing from the previous item remains.
            if(v == null) {
                v = View.inflate(getContext(), R.layout.layout_eyetivity_item, null);
            }
            final Eyetivity eyetivity = mEyetivites.get(position);
            final Context context = getContext();
            TextView titleView = (TextView) v.findViewById(R.id.title_eyetivity_item);
            AwesomeTextView symbolView = (AwesomeTextView) v.findViewById(R.id.symbol_eyetivity_item);
            // A null mapping means the raw type is unknown: the row's text is blanked and an error
            // is logged.
            Enums.EyetivityType type = Enums.EyetivityType.get(eyetivity.getType());
            if(type == null){
                titleView.setText("");
                symbolView.setText("");
                Log.e(TAG, "Eyetivity type is null!");
            }
            else if(type.equals(Enums.EyetivityType.BossAvailable)) {
                titleView.setText(context.getString(R.string.eyetivities_types_bossAvailable,
                        eyetivity.getBossName(),
                        eyetivity.getRegionName()));
                symbolView.setAwesomeText(context.getString(R.string.eyetivities_types_symbol_bossAvailable));
            } else if(type.equals(Enums.EyetivityType.BossDefeated)) {
                titleView.setText(context.getString(R.string.eyetivities_types_bossDefeated,
                        eyetivity.getBossName()));
                symbolView.setAwesomeText(context.getString(R.string.eyetivities_types_symbol_bossDefeated));

            } else if(type.equals(Enums.EyetivityType.BossNotAvailable)) {
                titleView.setText(context.getString(R.string.eyetivities_types_bossNoLongerAvailable,
                        eyetivity.getBossName(),
                        eyetivity.getRegionName()));
                symbolView.setText("");
            } else if(type.equals(Enums.EyetivityType.TreasureDelivery)){
                titleView.setText(context.getString(R.string.eyetivities_types_treasureDelivery,
                        eyetivity.getRegionName()));
                symbolView.setAwesomeText(context.getString(R.string.eyetivities_types_symbol_bossAvailable));
            } else{
                titleView.setText("");
                symbolView.setText("");
                Log.e(TAG, "The eyetivity type"+type.getType()+"is not handled");
            }

            Enums.EyetivityStatus status = Enums.EyetivityStatus.get(eyetivity.getStatus());
            // The else branch resets a recycled bold title back to normal.
            if(status.equals(Enums.EyetivityStatus.Unread)){
                titleView.setTypeface(null, Typeface.BOLD);
            } else{
                titleView.setTypeface(null, Typeface.NORMAL);
            }

            final ImageView portraitView = (ImageView) v.findViewById(R.id.img_portrait_eyetivity_item);
            // The URL is the image base format filled with the server URL, followed by the boss
            // image path built from this eyetivity's boss key.
            String url = context.getString(R.string.config_image_base_url_fmt, context.getString(R.string.config_server_url))
                + context.getString(R.string.image_request_boss_eyetivity_fmt, eyetivity.getBossKey());
            // Clears and hides the portrait first, so a recycled row does not show the previous
            // boss while loading; only a successful load makes it visible.
            portraitView.setImageBitmap(null);
            portraitView.setVisibility(View.INVISIBLE);
            Picasso.with(getContext()).load(Uri.parse(url))
                    .into(portraitView, new Callback() {
                        @Override
                        public void onSuccess() {
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    portraitView.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            // On failure the portrait stays hidden.
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    portraitView.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });

            TextView dayView = (TextView) v.findViewById(R.id.text_date_eyetivity_item);
            setDateText(context, dayView, eyetivity.getCreationDate());
            //Setup the listeners
            v.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if(mListener != null)
                        mListener.onItemClicked(eyetivity);
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View view){
                    // Returns true, consuming the long press, only when a listener exists;
                    // otherwise the press is left unconsumed.
                    boolean ret = false;
                    if(mListener != null) {
                        mListener.onItemLongClicked(eyetivity);
                        ret = true;
                    }
                    return ret;
                }
            });
            return v;
    }

    // Shows how long ago the date was, in days, hours or minutes
    private void setDateText(Context c, TextView dateView, Date date){
        // The age is now minus the creation time in milliseconds, and the largest unit with a
        // positive count is used. For example, 5,400,000 ms (90 minutes) gives 0 days and then 1
        // hour, so hourAgo; 3 days and 2 hours gives daysAgo with 3.
        Date currentTime = Calendar.getInstance().getTime();
        final long timeDiff = currentTime.getTime() - date.getTime();
        // 86,400,000 fits in an int, and dividing the long difference by it yields a long.
        final int DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
        final int HOUR_IN_MILLIS = 1000 * 60 * 60;
        final int MIN_IN_MILLIS = 1000 * 60;

        long nbUnits = timeDiff / DAY_IN_MILLIS;
        // A count of zero or less falls through to the next smaller unit, so a creation date in
        // the future ends at the now string.
        if(nbUnits <= 0) {
            nbUnits = timeDiff / HOUR_IN_MILLIS;
            if(nbUnits <= 0) {
                nbUnits = timeDiff / MIN_IN_MILLIS;
                if(nbUnits <= 0) {
                    dateView.setText(c.getString(R.string.eyetivities_date_now));
                } else {
                    dateView.setText(c.getString(R.string.eyetivities_date_minutesAgo, nbUnits));
                }
            } else {
                if(nbUnits == 1)
                    dateView.setText(c.getString(R.string.eyetivities_date_hourAgo));
                else
                    dateView.setText(c.getString(R.string.eyetivities_date_hoursAgo, nbUnits));
            }
        } else {
            if(nbUnits == 1)
                dateView.setText(c.getString(R.string.eyetivities_date_dayAgo));
            else
                dateView.setText(c.getString(R.string.eyetivities_date_daysAgo, nbUnits));
        }
    }

}
