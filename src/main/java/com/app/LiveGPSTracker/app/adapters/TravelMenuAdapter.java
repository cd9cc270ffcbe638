/*
 * Shows a searchable list of trips in a RecyclerView, marks one trip as selected by its id, and
 * relays row taps and play/stop button presses to listeners set by the caller. The constructor
 * copies the given trips into a working list and keeps the given list as the full set; search and
 * invalidate rebuild the working list from that full set. Each bind colours a row from the trip's
 * own flags and from a status read out of a site-id map supplied through setMap. Play/stop
 * enablement follows whether the GPS service is running at bind time and is then toggled by the
 * buttons with short delays.
 */
package com.app.LiveGPSTracker.app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.ServiceManagerImpl;
import com.app.LiveGPSTracker.app.TravelManager;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class TravelMenuAdapter extends RecyclerView.Adapter<TravelMenuAdapter.TravelMenuViewHolder> {

    /**
     * Codes passed to OnButtonClickListener.OnClick to tell which row button was pressed.
     */
    public static final int PLAY = 0;
    public static final int STOP = 1;

    /**
     * Working list shown by the adapter; search and invalidate clear and refill it, so positions
     * index this list and not allTravels.
     */
    private ArrayList<TravelManager.Travel> travels;
    /**
     * Full set of trips, kept as the very list object the constructor received.
     */
    private ArrayList<TravelManager.Travel> allTravels;
    /**
     * Id of the selected trip, not its position; 0 means none yet, and onBindViewHolder then takes
     * the first row's id.
     */
    private int selected = 0;
    private Context context;
    private static final int ITEM_HOLDER = 1;
    private static final int GROUP_HOLDER = 2;
    private RecyclerView recyclerView;
    /**
     * Maps a site id, as a string, to a load status stored as a numeric string; onBindViewHolder
     * parses it to pick row colours.
     */
    private HashMap<String, String> map = new HashMap<>();

    public interface OnItemClickListener {
        void OnClick(TravelManager.Travel travel, int pos);
    }

    public interface OnButtonClickListener {
        void OnClick(int btn);
    }

    private OnItemClickListener listener;
    private OnButtonClickListener buttonClickListener;

    private SharedPreferences preferences;

    public TravelMenuAdapter(Context context, ArrayList<TravelManager.Travel> travels, RecyclerView rv) {

        this.context = context;
        this.travels = travels;
        this.recyclerView = rv;

        // Replaces the reference assigned above with a separate copy, so filtering the working
        // list leaves the caller's list untouched.
        this.travels = new ArrayList<>();
        this.travels.addAll(travels);
        allTravels = travels;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);


        if (travels == null || travels.size() == 0)
            return;

        // Starts with the first trip selected, so a fresh adapter highlights row 0.
        selected = travels.get(0).getId();
    }

    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }

    public HashMap<String, String> getMap() {
        return this.map;
    }

    /**
     * Selects by position in the working list. If a search left it empty, it is first refilled
     * from the full set. A position past the end falls back to the first row: with 3 rows, pos 5
     * selects the id at index 0.
     */
    public void setSelection(int pos) {

        if (travels.size() == 0)
            travels.addAll(allTravels);
        if (travels.size() == 0)
            return;


        if (pos < travels.size())
            selected = travels.get(pos).getId();
        else
            selected = travels.get(0).getId();

        Logger.v("TravelMenuAdapter", "Set current travel id: " + String.valueOf(selected), false);

        notifyDataSetChanged();
    }

    /**
     * An id of 0 is treated as no choice and sends control to setSelection(0), which selects the
     * first row; any other id is stored as is, even if no listed trip has it.
     */
    public void setSelectionId(int id) {

        if (id != 0) {
            selected = id;

            Logger.v("TravelMenuAdapter", "Set current travel id: " + String.valueOf(selected), false);

            notifyDataSetChanged();
        }
        else
            setSelection(id);
    }

    public int getSelectedItem() {

        return selected;
    }

    /**
     * Filters by case-insensitive substring on the trip name after trimming the query: "  rome "
     * matches "Trip to ROME". A blank query restores the full set.
     */
    public void search(String name) {

        if (name.trim().length() == 0) {
            travels.clear();
            travels.addAll(allTravels);

            notifyDataSetChanged();

            return;
        }

        travels.clear();

        for (TravelManager.Travel t : allTravels)
            if (t.getTravelName().toLowerCase().contains(name.trim().toLowerCase()))
                travels.add(t);

        notifyDataSetChanged();
    }

    public class TravelMenuViewHolder extends RecyclerView.ViewHolder {

        private TextView caption;
        private TextView created;
        private TextView data;
        private ImageView icon;
        private RelativeLayout playLayout;
        private ImageView playButton;
        private ImageView stopButton;

        private RelativeLayout cv;

        public TravelMenuViewHolder(View itemView) {
            super(itemView);

            caption = itemView.findViewById(R.id.caption);
            created = itemView.findViewById(R.id.created);
            data = itemView.findViewById(R.id.data);
            icon = itemView.findViewById(R.id.icon);

            playLayout = itemView.findViewById(R.id.play_layout);
            playButton = itemView.findViewById(R.id.play);
            stopButton = itemView.findViewById(R.id.stop);

            cv = itemView.findViewById(R.id.item_layout);

            // getAdapterPosition can be NO_POSITION while the list is being changed, so the tap is
            // dropped then rather than indexing the working list with -1.
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int position = getAdapterPosition();

                        if (position != RecyclerView.NO_POSITION)
                            listener.OnClick(travels.get(position), position);
                    }
                }
            });

            // Fires PLAY, disables and greys play at once, and re-enables stop only 3000 ms later,
            // so stop cannot be pressed right after starting.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (buttonClickListener != null) {
                        buttonClickListener.OnClick(PLAY);
                        playButton.setEnabled(false);

                        // A Handler built here uses the looper of the thread running the click, so
                        // the delayed runnable touches the views on that same UI thread.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                stopButton.setEnabled(true);
                                stopButton.setColorFilter(Color.parseColor("#FFFFFF"));
                            }
                        }, 3000);

                        playButton.setColorFilter(Color.parseColor("#868686"));
                    }
                }
            });

            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (buttonClickListener != null) {
                        // Stop acts only while the GPS service is found running; otherwise the
                        // press does nothing and the buttons keep their state.
                        if (ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker",
                                "com.app.LiveGPSTracker.app.GPSService")) {
                            buttonClickListener.OnClick(STOP);

                            // Play comes back after 1000 ms, while stop is disabled and greyed at
                            // once.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    playButton.setEnabled(true);
                                    playButton.setColorFilter(Color.parseColor("#FFFFFF"));
                                }
                            }, 1000);

                            stopButton.setEnabled(false);
                            stopButton.setColorFilter(Color.parseColor("#868686"));
                        }
                    }
                }
            });
        }

        }

    @Override
    public TravelMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both holder types and the default case inflate the same layout; getItemViewType only
        // affects whether onBindViewHolder fills the row.
        switch (viewType) {

            case GROUP_HOLDER: {
                View first_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.travel_menu_item, parent, false);
                return new TravelMenuViewHolder(first_view);
            }

            case ITEM_HOLDER: {
                View second_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.travel_menu_item, parent, false);
                return new TravelMenuViewHolder(second_view);
            }

        }

        View default_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.travel_menu_item, parent, false);
        return new TravelMenuViewHolder(default_view);
    }

    @Override
    public void onBindViewHolder(TravelMenuViewHolder holder, int position) {

        // Lazily picks the first row when nothing is selected yet, e.g. after the constructor got
        // an empty list and trips were added later.
        if (selected == 0)
            selected = travels.get(0).getId();

        // Rows whose trip id is negative are group rows and keep whatever their inflated or
        // recycled views already show.
        if (getItemViewType(position) == GROUP_HOLDER)
            return;

        int siteLoadStat = 0;

        // A status of 0 means none known. Integer.valueOf throws NumberFormatException both for a
        // non-numeric value and for a missing key, whose lookup yields null, so either case leaves
        // 0 in place.
        if (map.size() != 0) {
            try {
                siteLoadStat = Integer.valueOf(map.get(String.valueOf(travels.get(position).getSiteId())));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Set texts
        holder.caption.setText(travels.get(position).getTravelName());

        String is_current = "";

        if (travels.get(position).getIsCurrent() == TravelManager.TRIP_CURRENT)
            is_current += "\n" + context.getString(R.string.travel_current_text);

        // Builds the line after the creation date. For a non-current trip it is a newline plus the
        // closed or opened text; for the current trip it is the current text, a comma, then the
        // lower-cased closed or opened text. getActive() == 1 selects the closed text.
        String caption2 = is_current.isEmpty() ? "\n" + ((travels.get(position).getActive() == 1) ? context.getString(R.string.travel_closed_text) :
                context.getString(R.string.travel_opened_text)) : is_current + ", " + ((travels.get(position).getActive() == 1) ?
                context.getString(R.string.travel_closed_text) : context.getString(R.string.travel_opened_text)).toLowerCase();

        // The not-sent note appears when the trip is flagged as not sending data, has a negative
        // site id, or its site status is 3; the same test drives the yellow styling below.
        if (!(travels.get(position).isNoSendData() || travels.get(position).getSiteId() < 0 ||
                siteLoadStat == 3))
            holder.data.setVisibility(View.GONE);
            else {
            holder.data.setText(context.getString(R.string.travel_nosend_text));
            holder.data.setVisibility(View.VISIBLE);
        }

        // getTime receives the creation value times 1000 as a long, so the multiplication cannot
        // overflow int, while getNormalDate receives it unscaled.
        holder.created.setText(context.getString(R.string.created) + " " + TravelManager.getNormalDate(travels.get(position).getCreated())
                + " " + TravelManager.getTime(travels.get(position).getCreated() * 1000L) + caption2);



        // Both colours share one grey and differ only in alpha, giving the selected row a stronger
        // tint.
        if (travels.get(position).getId() == selected)
            holder.cv.setBackgroundColor(Color.parseColor("#44868686"));
        else
            holder.cv.setBackgroundColor(Color.parseColor("#11868686"));


        // The play/stop panel appears only on the current trip when it is not the selected row and
        // not active == 1 (closed).
        if (travels.get(position).getIsCurrent() == TravelManager.TRIP_CURRENT && travels.get(position).getId() != selected &&
                travels.get(position).getActive() != 1)
            holder.playLayout.setVisibility(View.VISIBLE);

        else
            holder.playLayout.setVisibility(View.GONE);

        // Button state is reset on every bind from the service's actual state, overriding any
        // state a recycled holder carried from button presses.
        if (ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker",
                "com.app.LiveGPSTracker.app.GPSService")) {
            holder.playButton.setEnabled(false);
            holder.stopButton.setEnabled(true);

            holder.playButton.setColorFilter(Color.parseColor("#868686"));
            holder.stopButton.setColorFilter(Color.parseColor("#FFFFFF"));
        }
        else {
            holder.playButton.setEnabled(true);
            holder.stopButton.setEnabled(false);

            holder.stopButton.setColorFilter(Color.parseColor("#868686"));
            holder.playButton.setColorFilter(Color.parseColor("#FFFFFF"));

        }


        // The styling blocks from here run in order and later matches override earlier ones: base
        // (grey no-data or primary), then green for current, yellow for not sent, error colour for
        // statuses 2, 4, 5, 6, and finally the dedicated icon for site id 5. A current trip with
        // status 4 ends in the error colour with the error icon.
        if (!travels.get(position).isDataPresent() && travels.get(position).getIsCurrent() != TravelManager.TRIP_CURRENT) {
            holder.icon.setImageResource(R.drawable.ic_nodata);

            holder.caption.setTextColor(context.getResources().getColor(R.color.colorNavigation));
            holder.created.setTextColor(context.getResources().getColor(R.color.colorNavigation));
            holder.data.setTextColor(context.getResources().getColor(R.color.colorNavigation));
            holder.icon.setColorFilter(context.getResources().getColor(R.color.colorNavigation));
        }
        else {
            holder.icon.setImageResource(R.drawable.ic_menu_travel);
            holder.icon.setColorFilter(context.getResources().getColor(R.color.colorPrimary));

            holder.caption.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.created.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.data.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }

        if (travels.get(position).getIsCurrent() == TravelManager.TRIP_CURRENT) {
            // The later single-argument setColorFilter call replaces this filter with the same
            // colour.
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.colorGreen), PorterDuff.Mode.SRC_IN);

            holder.caption.setTextColor(context.getResources().getColor(R.color.colorGreen));
            holder.created.setTextColor(context.getResources().getColor(R.color.colorGreen));
            holder.data.setTextColor(context.getResources().getColor(R.color.colorGreen));
            holder.icon.setColorFilter(context.getResources().getColor(R.color.colorGreen));
        }

        if (travels.get(position).isNoSendData() || travels.get(position).getSiteId() < 0 ||
                siteLoadStat == 3) {
            holder.icon.setImageResource(R.drawable.ic_error);
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.colorYellow), PorterDuff.Mode.SRC_IN);

            holder.caption.setTextColor(context.getResources().getColor(R.color.colorYellow));
            holder.created.setTextColor(context.getResources().getColor(R.color.colorYellow));
            holder.data.setTextColor(context.getResources().getColor(R.color.colorYellow));
            holder.icon.setColorFilter(context.getResources().getColor(R.color.colorYellow));
        }


        if (siteLoadStat == 2 || siteLoadStat == 4 || siteLoadStat == 5 || siteLoadStat == 6) {
            holder.icon.setImageResource(R.drawable.ic_error);

            holder.caption.setTextColor(context.getResources().getColor(R.color.colorError));
            holder.created.setTextColor(context.getResources().getColor(R.color.colorError));
            holder.data.setTextColor(context.getResources().getColor(R.color.colorError));
            holder.icon.setColorFilter(context.getResources().getColor(R.color.colorError));
        }

        // This tests the site id itself, not the status from the map, so it is separate from the
        // status-5 check above.
        if (travels.get(position).getSiteId() == 5) {
            holder.icon.setImageResource(R.drawable.ic_do_not_on_server);

            holder.caption.setTextColor(context.getResources().getColor(R.color.colorError));
            holder.created.setTextColor(context.getResources().getColor(R.color.colorError));
            holder.data.setTextColor(context.getResources().getColor(R.color.colorError));
            holder.icon.setColorFilter(context.getResources().getColor(R.color.colorError));
        }

    }

    @Override
    public int getItemCount() {
        return travels.size();
    }

    @Override
    public int getItemViewType(int position) {

        // A negative trip id makes the row a group row, which onBindViewHolder leaves unfilled.
        return travels.get(position).getId() >= 0 ? ITEM_HOLDER : GROUP_HOLDER;
    }

    /**
     * Drops any search filter by refilling the working list from the full set and redrawing; the
     * selected id is kept.
     */
    public void invalidate() {

        travels.clear();
        travels.addAll(allTravels);

        notifyDataSetChanged();
    }


    public void setOnItemClickListener(TravelMenuAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setButtonClickListener(TravelMenuAdapter.OnButtonClickListener listener) {
        this.buttonClickListener = listener;
    }

}
