/*
 * Replaces the standard ListPreference dialog with a custom panel dialog that lists the entries as
 * radio rows. showDialog builds the dialog, sizes it from the visible display frame and the
 * orientation, fills an adapter with the entry labels and marks the row whose value matches the
 * current value. Tapping a row stores the matching entry value if the change listener accepts it,
 * then closes the dialog. The close button dismisses without changing anything. The inner adapter
 * stretches rows to share the list height and draws radio state from one selected index.
 */
package com.app.lgt.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import java.util.ArrayList;

public class CustomListPreference extends ListPreference {
    /**
     * Kept for inflation and dialog creation; the inner adapter also inflates rows with it.
     */
    private Context context;

    /**
     * Constructor.
     *
     * @param context コンテキスト
     */
    public CustomListPreference(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Constructor.
     *
     * @param context コンテキスト
     * @param attrs   属性セット
     */
    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Clears buttons, title, view and adapter on the builder; showDialog below builds its own
        // Dialog and never uses this builder.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        builder.setTitle(null);
        builder.setView(null);
        builder.setAdapter(null, null);
    }

    @Override
    protected void showDialog(Bundle state) {
        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = factory.inflate(R.layout.dlg_list_with_apply, null,
                false);
        // Theme_Panel with a transparent background lets the inflated layout supply all visible
        // chrome.
        final Dialog dlg = new Dialog(context, android.R.style.Theme_Panel);
        int dlg_width;
        int dlg_height;

        Rect rect = new Rect();
        Window window = dlg.getWindow();
        View view = window.getDecorView();

        // rect is the visible area of the window. In portrait with a width of 1080 px the dialog
        // becomes 972 x 972; in landscape with a width of 1920 px it becomes 1344 x 960. Other
        // orientations keep the default layout size.
        view.getWindowVisibleDisplayFrame(rect);
        dlg.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dlg.setContentView(v);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg_width = (int) (rect.width() * 0.7f);
            dlg_height = (int) (rect.width() * 0.5f);
            dlg.getWindow().setLayout(dlg_width, dlg_height);
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg_width = (int) (rect.width() * 0.9f);
            dlg_height = (int) (rect.width() * 0.9f);
            dlg.getWindow().setLayout(dlg_width, dlg_height);
        }

        ArrayList<String> list = new ArrayList<String>();

        // Labels come from getEntries in order, so position i matches getEntryValues()[i] when a
        // row is tapped.
        for (int i = 0; i < getEntries().length; i++) {
            list.add(getEntries()[i].toString());
        }
        final CustomListAdapter adapter = new CustomListAdapter(context,
                R.layout.radio_list_row, list);

        ListView list_disp = (ListView) dlg.findViewById(R.id.list_dlg);
        list_disp.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // set current value to dialog list
        adapter.setSelectedIndex(findIndexOfValue(getValue()));
        list_disp.setAdapter(adapter);
        list_disp
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView,
                                            int position, long id) {
                        int clickedIndex = position;
                        String value = getEntryValues()[clickedIndex].toString();
                        // callChangeListener lets a listener veto the new value; the dialog closes
                        // either way.
                        if (callChangeListener(value)) {
                            setValue(value);
                        }
                        dlg.dismiss();
                    }
                });

        Button button = (Button) dlg.findViewById(R.id.apply_btn_dlg);

        // The close label comes from a string resource in a separate R class.
        button.setText(context.getString(com.lorvito.updater.R.string.close));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only logs the close before relying on the superclass handling.
        Logger.i("", "onDialogClosed", false);
    }

    /**
     * list view adapter.
     */
    private class CustomListAdapter extends ArrayAdapter<String> {

        /**
         * Position whose radio is checked; -1 matches no position.
         */
        private int selectedIndex = -1;

        private ArrayList<String> items;

        /**
         * Constructor.
         *
         * @param textViewResourceId 識別ID
         * @param items              コンテンツ
         */
        public CustomListAdapter(Context context, int textViewResourceId,
                                 ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * コンテンツの表示
         *
         * @param position    位置
         * @param convertView ビュー
         * @param parent      親
         * @return ビュー
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.radio_list_row, parent, false);
            }

            ViewGroup.LayoutParams params = v.getLayoutParams();
            // unit is pixel
            int item_height = parent.getHeight() / getEntries().length;
            int min_height = 60;
            if (min_height < item_height)
                params.height = item_height;
            v.setLayoutParams(params);

            String listText = items.get(position);
            TextView textView = (TextView) v
                    .findViewById(R.id.textview_caption);
            textView.setText(listText);
            RadioButton radio = (RadioButton) v
                    .findViewById(R.id.radio_selected);
            // Both states are set because convertView may be a recycled row that still holds a
            // previous check.
            if (selectedIndex == position) {
                radio.setChecked(true);
            } else {
                radio.setChecked(false);
            }

            return v;
        }

        /**
         * Set selected index of item.
         *
         * @param index 選択したインデックス
         */
        public void setSelectedIndex(int index) {
            selectedIndex = index;
        }
    }
}
