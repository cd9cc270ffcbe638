/*
 * Renders each point-icon choice as a row with an icon and a checkable name. Each item string is
 * parsed as a JSON object with name, drawable and code fields. The row whose code equals the type
 * passed to the constructor is checked, and view holders cache the child views of recycled rows.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Adapter_PointIcon extends ArrayAdapter<String> {

    private static final int RESOURCE = R.layout.pointicon_row;
    private LayoutInflater inflater;
    private Context context;
    int selected_item;

    /**
     * type is the code of the currently chosen icon and marks that row as checked.
     */
    public Adapter_PointIcon(Context context, String[] code, int type) {
        super(context, R.layout.pointicon_row, code);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.selected_item = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated once and tagged with a ViewHolder. Recycled rows reuse that holder
        // and skip the findViewById lookups.
        if (convertView == null) {
            convertView = this.inflater.inflate(RESOURCE, null);
            holder = new ViewHolder();
            holder.nameTxVw = (CheckedTextView) convertView.findViewById(R.id.icon_text);
            holder.icon_image = (ImageView) convertView.findViewById(R.id.icon_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        JSONObject pointIcon = null;
        try {
            pointIcon = new JSONObject(getItem(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (pointIcon == null) {
            Logger.e("", "Invalid category for position: " + position, false);
        }
        try {
            holder.nameTxVw.setText(pointIcon.getString("name"));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        try {
            // The drawable field is a resource name: for "pin", the lookup is drawable/pin in the
            // app package. getIdentifier returns 0 for an unknown name and getDrawable then throws
            // NotFoundException. That exception is caught, so the row keeps whatever icon it had.
            String path = "drawable/" + pointIcon.getString("drawable");
            int resource = this.context.getResources().getIdentifier(path, null, this.context.getPackageName());
            Drawable drawable = this.context.getResources().getDrawable(resource);
            if (drawable != null) {
                holder.icon_image.setImageDrawable(drawable);
            }
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
        } catch (JSONException e4) {
            e4.printStackTrace();
        }
        try {
            // Checked state is set in both branches because a recycled row may carry the previous
            // row's state.
            if (pointIcon.getInt("code") == this.selected_item) {
                holder.nameTxVw.setChecked(true);
            } else {
                holder.nameTxVw.setChecked(false);
            }
        } catch (Resources.NotFoundException nfe2) {
            nfe2.printStackTrace();
        } catch (JSONException e5) {
            e5.printStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView icon_image;
        CheckedTextView nameTxVw;

        ViewHolder() {
        }
    }
}
