/*
 * Shows one tracked point's details: its coordinates, whether it has been sent, its date and time,
 * and the access mode of its travel. onCreateView inflates the layout and takes the point, the
 * TravelManager and the travel id from the host PointActivity, so the fragment must be hosted by
 * that activity. setParams later refills the same views for another point, reusing the manager and
 * id captured when the view was created.
 */
package com.app.LiveGPSTracker.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.LiveGPSTracker.R;

import java.util.Locale;

public class InfoFragment extends Fragment {
    private View mView;
    private TextView coordsText;
    private TextView statusText;
    private TextView dateText;
    private TextView accessText;
    /**
     * Point shown when the view is first built; setParams shows its argument without storing it
     * here.
     */
    private TravelManager.TravelPoint point;
    private TravelManager tm;
    /**
     * Travel id used to look up the access mode; stays 0 if no activity was attached when the view
     * was created.
     */
    private int id = 0;

    /**
     * Takes no arguments, since all data is read from the host activity in onCreateView.
     */
    public static InfoFragment newInstance() {
        InfoFragment mFragment = new InfoFragment();
        return mFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.info_fragment_layout, container, false);

        coordsText = mView.findViewById(R.id.name_text);
        statusText = mView.findViewById(R.id.status_text);
        dateText = mView.findViewById(R.id.date_text);
        accessText = mView.findViewById(R.id.access_text);
        // The data comes through PointActivity accessors, so the host activity must be a
        // PointActivity for the casts to succeed.
        if (getActivity() != null){
            point = ((PointActivity)getActivity()).getPoint();
            tm = ((PointActivity)getActivity()).getTravelManager();
            id = ((PointActivity)getActivity()).getId();
        }
        if (point != null){
            // Locale.US fixes the dot as decimal separator and six places in any device locale,
            // e.g. 55.7558 becomes "55.755800".
            String coords = String.format(Locale.US,"%.6f",point.getLatitude())
                    + ", " + String.format(Locale.US,"%.6f",point.getLongitude());
            coordsText.setText(coords);
            // A send id of 0 marks the point as not yet sent; any other value shows it as sent.
            statusText.setText(getString(point.getSendId() == 0 ? R.string.nosend_point : R.string.send_point));
            // The date needs at least 8 characters and the time at least 6 for these substrings;
            // e.g. date "12345678" and time "123456" become "1234-56-78 12:34:56".
            String dateStr = point.getmDate().substring(0,4) + "-" +
                    point.getmDate().substring(4,6) + "-" +
                    point.getmDate().substring(6,8) + " " +
                    point.getmTime().substring(0,2) + ":" +
                    point.getmTime().substring(2,4) + ":" +
                    point.getmTime().substring(4,6);
            dateText.setText(dateStr);
            if (tm != null){
                int access = tm.getTravelById(id).getAccessMode();
                // Only modes 0, 1 and 2 have a label; any other value leaves the access text as
                // the layout set it.
                switch (access){
                    case 0:{
                        accessText.setText(getString(R.string.access_for_all));
                        break;
                    }
                    case 1:{
                        accessText.setText(getString(R.string.access_for_friends));
                        break;
                    }
                    case 2:{
                        accessText.setText(getString(R.string.access_for_me));
                        break;
                    }
                }
            }
        }
        return mView;
    }

    /**
     * Refreshes the views for p only while the fragment is added, because getString and the views
     * need an attached fragment with a created view; otherwise the call does nothing.
     */
    public void setParams(TravelManager.TravelPoint p){
        if (isAdded()){
            String coords = String.format(Locale.US,"%.6f", p.getLatitude())
                    + ", " + String.format(Locale.US,"%.6f", p.getLongitude());
            coordsText.setText(coords);
            statusText.setText(getString(p.getSendId() == 0 ? R.string.nosend_point : R.string.send_point));
            String dateStr = p.getmDate().substring(0,4) + "-" +
                    p.getmDate().substring(4,6) + "-" +
                    p.getmDate().substring(6,8) + " " +
                    p.getmTime().substring(0,2) + ":" +
                    p.getmTime().substring(2,4) + ":" +
                    p.getmTime().substring(4,6);
            dateText.setText(dateStr);
            // Uses the tm and id captured in onCreateView, so the access label still describes
            // that travel.
            if (tm != null){
                int access = tm.getTravelById(id).getAccessMode();
                switch (access){
                    case 0:{
                        accessText.setText(getString(R.string.access_for_all));
                        break;
                    }
                    case 1:{
                        accessText.setText(getString(R.string.access_for_friends));
                        break;
                    }
                    case 2:{
                        accessText.setText(getString(R.string.access_for_me));
                        break;
                    }
                }
            }
        }
    }
}
