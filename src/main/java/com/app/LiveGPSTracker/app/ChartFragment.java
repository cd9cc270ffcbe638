package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.LiveGPSTracker.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The speed and height chart of MapFragment: the track points of the selected days along the
 * distance covered, speed in km/h and height in m, each on its own scale. Touching the chart puts
 * MapFragment's chart marker on the point under the finger; the close button removes the chart.
 * Arguments: "id" travel, "days" JSON of the selected day indices (index i is day childCode - i),
 * "speed" and "height" which lines to draw.
 */
public class ChartFragment extends Fragment {

    private int id;
    private boolean speed;
    private boolean height;
    private ArrayList<Integer> days = new ArrayList<>();
    private ChartView chartView;

    public boolean isSpeed() {
        return speed;
    }

    public boolean isHeight() {
        return height;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chart_fragment_layout, container, false);
        Bundle args = getArguments();
        if (args != null) {
            id = args.getInt("id");
            speed = args.getBoolean("speed");
            height = args.getBoolean("height");
            days = new Gson().fromJson(args.getString("days"), new TypeToken<ArrayList<Integer>>() {}.getType());
        }
        chartView = view.findViewById(R.id.chart);
        chartView.setFragment(this);
        view.findViewById(R.id.close_chart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment mapFragment = getMapFragment();
                if (mapFragment != null) {
                    mapFragment.closeChart();
                    mapFragment.hideMarker();
                }
            }
        });
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    private MapFragment getMapFragment() {
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment)
                return (MapFragment) fragment;
        }
        return null;
    }

    private void onPointTouched(TravelManager.TravelPoint point) {
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null)
            mapFragment.setMapPoint(point.getLatitude(), point.getLongitude());
    }

    /**
     * Reads the track points (type 0) of the selected days, oldest day first.
     */
    private class LoadTask extends AsyncTask<Void, Void, ArrayList<TravelManager.TravelPoint>> {
        @Override
        protected ArrayList<TravelManager.TravelPoint> doInBackground(Void... voids) {
            ArrayList<TravelManager.TravelPoint> points = new ArrayList<>();
            TravelManager travelManager = App_Application.getInstance().getTravelManager();
            if (travelManager == null)
                return points;
            int childCode = travelManager.getChildCodeById(id);
            ArrayList<Integer> sorted = new ArrayList<>(days);
            Collections.sort(sorted, Collections.reverseOrder());
            for (int index : sorted) {
                for (TravelManager.TravelPoint point : travelManager.getTrackById(id, childCode - index)) {
                    if (point.getPointType() == 0)
                        points.add(point);
                }
            }
            return points;
        }

        @Override
        protected void onPostExecute(ArrayList<TravelManager.TravelPoint> points) {
            if (isAdded())
                chartView.setPoints(points);
        }
    }

    public static class ChartView extends View {
        private final Paint speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint heightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cursorPaint = new Paint();
        private ChartFragment fragment;
        private List<TravelManager.TravelPoint> points = new ArrayList<>();
        /** Distance from the first point, m, of each point. */
        private double[] distances = new double[0];
        private int selected = -1;

        public ChartView(Context context, AttributeSet attrs) {
            super(context, attrs);
            float density = getResources().getDisplayMetrics().density;
            speedPaint.setColor(getResources().getColor(R.color.color2));
            speedPaint.setStyle(Paint.Style.STROKE);
            speedPaint.setStrokeWidth(2 * density);
            heightPaint.setColor(getResources().getColor(R.color.color1));
            heightPaint.setStyle(Paint.Style.STROKE);
            heightPaint.setStrokeWidth(2 * density);
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextSize(12 * density);
            cursorPaint.setColor(getResources().getColor(R.color.colorAccent));
            cursorPaint.setStrokeWidth(density);
        }

        void setFragment(ChartFragment fragment) {
            this.fragment = fragment;
        }

        void setPoints(List<TravelManager.TravelPoint> points) {
            this.points = points;
            distances = new double[points.size()];
            for (int i = 1; i < points.size(); i++)
                distances[i] = distances[i - 1] + TravelManager.distanceBetween(points.get(i - 1), points.get(i));
            selected = -1;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (points.size() < 2)
                return;
            float top = textPaint.getTextSize() * 2;
            float bottom = getHeight() - textPaint.getTextSize();
            double total = distances[distances.length - 1];
            if (fragment.isSpeed())
                drawLine(canvas, true, top, bottom, total);
            if (fragment.isHeight())
                drawLine(canvas, false, top, bottom, total);
            if (selected != -1) {
                float x = total == 0 ? 0 : (float) (distances[selected] / total * getWidth());
                canvas.drawLine(x, top, x, bottom, cursorPaint);
                TravelManager.TravelPoint point = points.get(selected);
                String text = "";
                if (fragment.isSpeed())
                    text += Math.round(point.getSpeed() * 3.6) + " " + getContext().getString(R.string.speed_vlt_text) + "  ";
                if (fragment.isHeight())
                    text += Math.round(point.getAltitude()) + " " + getContext().getString(R.string.alt_vlt_text);
                canvas.drawText(text, 0, textPaint.getTextSize() * 1.5f, textPaint);
            }
        }

        private void drawLine(Canvas canvas, boolean isSpeed, float top, float bottom, double total) {
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (TravelManager.TravelPoint point : points) {
                double value = isSpeed ? point.getSpeed() * 3.6 : point.getAltitude();
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
            double range = max - min == 0 ? 1 : max - min;
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                double value = isSpeed ? points.get(i).getSpeed() * 3.6 : points.get(i).getAltitude();
                float x = total == 0 ? 0 : (float) (distances[i] / total * getWidth());
                float y = (float) (bottom - (value - min) / range * (bottom - top));
                if (i == 0)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            canvas.drawPath(path, isSpeed ? speedPaint : heightPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (points.size() < 2)
                return false;
            double distance = event.getX() / getWidth() * distances[distances.length - 1];
            int nearest = 0;
            for (int i = 1; i < distances.length; i++) {
                if (Math.abs(distances[i] - distance) < Math.abs(distances[nearest] - distance))
                    nearest = i;
            }
            if (nearest != selected) {
                selected = nearest;
                fragment.onPointTouched(points.get(nearest));
                invalidate();
            }
            return true;
        }
    }
}
