/*
 * Lets the user pick a file name, a target folder, an output format and a set of days for one
 * travel, then hands those choices to a background WorkManager job. The job's completion is
 * announced back through an "export_file" broadcast, which is listened for only while the screen
 * is in the foreground. The chosen days live in selected_days, a SparseBooleanArray keyed by
 * zero-based day index. It is shared by the day dialog, its list adapter, the export button and
 * the saved state. The nested KML class builds a KML document in memory from travel points and
 * writes it to a file.
 */
package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.filemanager.FileActivity;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExportActivity extends AppCompatActivity {
    /**
     * Log tag taken from the runtime class name.
     */
    private final String Tag = this.getClass().getName();
    private TextView fileText;
    private TextView dirText;
    private TextView dayText;
    private LinearLayout fLayout;
    private LinearLayout dLayout;
    private LinearLayout dayLayout;
    private Button exportBtn;
    private Toolbar toolbar;
    private Spinner exportFormat;
    private int id = 0;
    private String name = "";
    /**
     * Day index to chosen flag; a missing key reads as false, so only days set to true count as
     * selected.
     */
    private SparseBooleanArray selected_days = new SparseBooleanArray();
    /**
     * Copy of selected_days taken when the day dialog opens, so a cancelled dialog can roll back
     * its changes.
     */
    private SparseBooleanArray tempselected = new SparseBooleanArray();
    private TravelManager travelManager;
    private static final int CHOOSE_FOLDER_REQUEST = 5000;

    /**
     * Shows a completion toast when the export job broadcasts "export_file"; it is registered in
     * onResume and unregistered in onPause.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("export_file")) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.notify_load_track_complete));
            }
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        Logger.v(Tag, "OnAttach", false);
        // Wraps the base context with the app's locale before the activity uses it. SplitCompat
        // then makes dynamically delivered module code and resources reachable from this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.export_activity_layout);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        exportFormat = findViewById(R.id.type_spinner);
        fileText = findViewById(R.id.filename_text);
        dirText = findViewById(R.id.dir_text);
        dayText = findViewById(R.id.day_text);
        fLayout = findViewById(R.id.file_layout);
        dLayout = findViewById(R.id.dir_layout);
        dayLayout = findViewById(R.id.day_layout);
        exportBtn = findViewById(R.id.export_button);
        // Marks the first day as chosen by default; a restored state below replaces this.
        selected_days.append(0, true);
        fLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileDlg();
            }
        });

        dLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dirDlg();
            }
        });
        String[] items = getResources().getStringArray(R.array.exprot_format);
        List<String> mylist = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            mylist.add(items[i]);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row, mylist);

        // The launching intent must carry extras with an "id" int; with no extras, b is null and
        // the next line throws.
        Bundle b = getIntent().getExtras();

        id = b.getInt("id");
        name = b.getString("name");

        exportFormat.setAdapter(adapter);
        travelManager = App_Application.getInstance().getTravelManager();
        // After recreation the user's earlier choices win over the defaults; otherwise the name
        // defaults to "travel_<id>" and the folder to the travel's own path.
        if (savedInstanceState != null) {
            fileText.setText(savedInstanceState.getString("name"));
            dirText.setText(savedInstanceState.getString("dir"));
            selected_days = Commons.sparseBooleanArrayfromString((savedInstanceState.getString("selected")));
            exportFormat.setSelection(savedInstanceState.getInt("spin"));
        } else {
            fileText.setText("travel_" + id);
            dirText.setText(travelManager.getTravelPath(id));
        }
        // Calculate selected days
        int days = travelManager.getChildCodeById(id);
        int selected = 0;
        for (int i = 0; i < days; i++) {
            if (selected_days.get(i)) selected++;
        }
        dayText.setText(getString(R.string.days_select_text) + " " + selected);
        dayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDays();
            }
        });
        exportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Long> selected = new ArrayList<>();
                boolean selday=false;
                // Export is refused unless at least one day within the day count is set, so the
                // worker never gets an empty selection.
                for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
                    if (selected_days.get(i)) selday=true;
                }
                if(!selday){
                    CustomTools.ShowToast(getApplicationContext() ,getString(R.string.noselectedday_caption));
                    return;
                }
                Data.Builder builder = new Data.Builder();
                // The worker receives the spinner index, not the format text, so the order of the
                // exprot_format array defines the format codes.
                builder.putInt("type", exportFormat.getSelectedItemPosition());
                // The selection travels as SparseBooleanArray.toString() text, the same form
                // onSaveInstanceState stores and Commons.sparseBooleanArrayfromString reads back.
                builder.putString("selected", selected_days.toString());
                builder.putInt("id", id);
                builder.putString("file", fileText.getText().toString());
                builder.putString("dir", dirText.getText().toString());
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                        .build();
                OneTimeWorkRequest showNotificationWorkRequest = new OneTimeWorkRequest.Builder(ExportWorker.class).setInputData(builder.build()).setConstraints(constraints)
                        .build();
                // Cancels every pending or running WorkManager request of the app before queuing
                // this one, so only the latest export is kept.
                WorkManager.getInstance(getApplicationContext()).cancelAllWork();
                WorkManager.getInstance(getApplicationContext()).enqueue(showNotificationWorkRequest);
                CustomTools.ShowToast(getApplicationContext() , getString(R.string.load_track_start));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle(R.string.export_title);
        // Re-registered on each resume because onPause unregisters it.
        registerReceiver(receiver, new IntentFilter("export_file"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause has already unregistered the receiver by now, so this call normally throws
        // IllegalArgumentException, which the catch absorbs.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a borderless, transparent dialog sized from the host window's visible frame. Back
     * cancels it, but touches outside do not.
     */
    public static Dialog initAlert(Context context, Activity activity, int LayoutResourceID) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(LayoutResourceID, null, false);

        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        Dialog alert = new Dialog(context, android.R.style.Theme_Panel);

        alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alert.setContentView(layout);

        alert.setCancelable(true);

        alert.setCanceledOnTouchOutside(false);
        int orientation = context.getResources().getConfiguration().orientation;
        // Both sides are derived from the frame width. A 2000 px wide landscape frame gives 1400 x
        // 1000; a 1080 px portrait frame gives a 972 x 972 square. Other orientation values keep
        // the default dialog size.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            alert.getWindow().setLayout((int) (rectangle.width() * 0.7f), (int) (rectangle.width() * 0.5f));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            alert.getWindow().setLayout((int) (rectangle.width() * 0.9f), (int) (rectangle.width() * 0.9f));
        }
        return alert;
    }

    /**
     * Shows a checklist of days that edits selected_days in place. Apply keeps the edits and
     * updates the counter; a cancel restores the snapshot in tempselected.
     */
    private void selectDays() {
        Dialog widgets_dlg = initAlert(this, this, R.layout.dlg_list_with_apply_check);
        final Dialog dialog = widgets_dlg;
        ArrayList<String> days_list = new ArrayList<String>();
        tempselected.clear();
        // The snapshot is a clone, so later toggles on selected_days do not reach it.
        tempselected =  selected_days.clone();
        int size = travelManager.getChildCodeById(id);
        // Captions are one-based ("Day 1" is index 0), while selection keys stay zero-based to
        // match list positions.
        for (int i = 1; i <= size; i++) {
            days_list.add(getString(R.string.day_caption) + " " + i);
        }
        // The adapter gets the same selected_days object, so toggling it and calling
        // notifyDataSetChanged redraws the checkboxes without copying state.
        final Adapter_Widgets_MultiSelect adapter = new Adapter_Widgets_MultiSelect(
                this, R.layout.checked_list_row,
                days_list, selected_days);
        final ListView list_widgets = (ListView) widgets_dlg
                .findViewById(R.id.list_dlg);
        list_widgets.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list_widgets.setAdapter(adapter);

        list_widgets
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a_parent,
                                            View a_view, int a_positon, long a_id) {
                        // append acts as put for an existing or lower key, so this flips the day
                        // at the tapped position.
                        if (selected_days.get(a_positon)) {
                            selected_days.append(a_positon, false);
                        } else {
                            selected_days.append(a_positon, true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
        Button select = (Button) widgets_dlg.findViewById(R.id.select);
        Button unSelect = (Button) widgets_dlg.findViewById(R.id.unselect);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all and unselect-all cover every list row, which equals the day count
                // built above.
                for (int i = 0; i < list_widgets.getCount(); i++) {
                    selected_days.append(i, true);
                }
                adapter.notifyDataSetChanged();
            }
        });
        unSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < list_widgets.getCount(); i++) {
                    selected_days.append(i, false);
                }
                adapter.notifyDataSetChanged();
            }
        });
        Button apply = (Button) widgets_dlg.findViewById(R.id.apply_btn_dlg);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calculate selected days
                int selected = 0;
                // Recounts over the day range so the summary text matches what will be exported.
                for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
                    if (selected_days.get(i)) selected++;
                }
                dayText.setText(getString(R.string.days_select_text) + " " + selected);
                dialog.dismiss();
            }
        });
        // Cancel happens through the back key, since touches outside are disabled. It swaps in a
        // clone of the snapshot; the open adapter still points at the old object, which is
        // discarded with the dialog.
        widgets_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                selected_days = tempselected.clone();
            }
        });
        widgets_dlg.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here match the ones read back in onCreate; the selection is stored as text because
        // Bundle has no SparseBooleanArray entry.
        outState.putString("selected", selected_days.toString());
        outState.putString("name", fileText.getText().toString());
        outState.putString("dir", dirText.getText().toString());
        outState.putInt("spin", exportFormat.getSelectedItemPosition());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    public void dirDlg() {
        // Opens the folder picker at the current folder; its answer returns to onActivityResult
        // under CHOOSE_FOLDER_REQUEST.
        FileActivity.start(ExportActivity.this,
                dirText.getText().toString(), CHOOSE_FOLDER_REQUEST, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CHOOSE_FOLDER_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen path in the "folder" extra. A cancelled pick keeps
                // the old folder.
                dirText.setText(data.getExtras().getString("folder"));
            }

        }
    }

    /**
     * Edits the file name in a modal dialog that only its own buttons can close; the unused clear
     * and auto-name buttons of the shared layout are hidden.
     */
    public void fileDlg() {
        final Dialog dialog = new Dialog(ExportActivity.this);
        dialog.setContentView(R.layout.groupnamedlg);
        dialog.setTitle(getString(R.string.exprot_file_title));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        EditText e = (EditText) dialog.findViewById(R.id.group_edit_name);
        e.setText(fileText.getText());
        e.setSingleLine(true);
        Button clear = (Button) dialog.findViewById(R.id.name_clear_button);
        clear.setVisibility(View.GONE);
        Button auto = (Button) dialog.findViewById(R.id.name_autoname_button);
        auto.setVisibility(View.GONE);
        Button apply = (Button) dialog.findViewById(R.id.name_sett_button);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String  file_name = ((EditText) dialog
                        .findViewById(R.id.group_edit_name)).getText()
                        .toString();
                // An empty name keeps the dialog open and leaves the previous name unchanged.
                if (!file_name.equals("")) {
                    // Removes CR-LF pairs and all double and single quotes; for example my "trip"
                    // becomes my trip.
                    String fn= file_name.replaceAll("\r\n", "");
                    fn= fn.replaceAll("\"", "");
                    fn= fn.replaceAll("\'", "");
                    fileText.setText(fn);
                    dialog.dismiss();
                }
            }
        });
        Button cancel = (Button) dialog.findViewById(R.id.name_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Holds one DOM document whose kml root uses the KML 2.2 namespace. Each addMark or addPath
     * call appends a Placemark under the inner Document element, in call order, and writeFile
     * serialises the whole tree.
     */
    public static class KML {

        private Document doc;
        private Element root;

        /**
         * Constructs a KML type
         *
         */
        public KML() {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.newDocument();
                Element rootElement = doc.createElementNS(
                        "http://www.opengis.net/kml/2.2", "kml");
                doc.appendChild(rootElement);
                Element Documentroot = doc.createElement("Document");
                rootElement.appendChild(Documentroot);
                root = Documentroot;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Add a mark
         *
         * @param p     Point
         */
        public void addMark(TravelManager.TravelPoint p) {
            Element placemark = doc.createElement("Placemark");
            root.appendChild(placemark);
            Element name = doc.createElement("name");
            // The point's id becomes the placemark name.
            name.appendChild(doc.createTextNode("" + p.getId()));
            placemark.appendChild(name);
            // Time is formatted in the device's default time zone, with its abbreviation appended.
            SimpleDateFormat s =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
            Element description = doc.createElement("description");
            description.appendChild(doc.createTextNode(p.getLatitude()
                    + ", " + p.getLongitude() + "\nAltitude: "
                    + (p.getAltitude()) + " meters\nTime: "
                    + s.format(new Date(p.getUtc()))));
            placemark.appendChild(description);
            Element point = doc.createElement("Point");
            placemark.appendChild(point);
            // absolute altitude mode is set only for positive altitudes; otherwise KML's default
            // mode applies and the altitude value in coordinates is not used for placement.
            if(p.getAltitude()>0) {
                Element altitude_mode = doc.createElement("altitudeMode");
                altitude_mode.appendChild(doc.createTextNode("absolute"));
                point.appendChild(altitude_mode);
            }
            Element coordinates = doc.createElement("coordinates");
            // KML wants longitude first; latitude 50.1, longitude 14.4, altitude 230 is written as
            // "14.4,50.1,230".
            coordinates.appendChild(doc.createTextNode(p.getLongitude()
                    + "," + p.getLatitude() + "," + p.getAltitude()));
            point.appendChild(coordinates);

        }

        /**
         * Add a path
         *
         * @param Path Path to add
         */
        public void addPath(List<TravelManager.TravelPoint> Path,String description) {
            Element placemark = doc.createElement("Placemark");
            root.appendChild(placemark);
            // A null description leaves the line without a name element.
            if(description!=null) {
                Element name = doc.createElement("name");
                name.appendChild(doc.createTextNode(description));
                placemark.appendChild(name);
            }
            Element linestring = doc.createElement("LineString");
            placemark.appendChild(linestring);
            Element extrude = doc.createElement("extrude");
            extrude.appendChild(doc.createTextNode("1"));
            linestring.appendChild(extrude);
            Element tesselate = doc.createElement("tesselate");
            tesselate.appendChild(doc.createTextNode("1"));
            linestring.appendChild(tesselate);
            // Unlike addMark, the path is always in absolute altitude mode, whatever the point
            // altitudes are.
            Element altitude_mode = doc.createElement("altitudeMode");
            altitude_mode.appendChild(doc.createTextNode("absolute"));
            linestring.appendChild(altitude_mode);
            Element coordinates = doc.createElement("coordinates");
            ListIterator<TravelManager.TravelPoint> iterator = Path.listIterator();
            String cor = "";
            // Builds one lon,lat,alt tuple per point, each ending in a newline; an empty list
            // gives an empty coordinates element.
            while (iterator.hasNext()) {

                TravelManager.TravelPoint tmp = iterator.next();
                cor = cor + tmp.getLongitude() + "," + tmp.getLatitude()+ "," + tmp.getAltitude() + "\n";

            }

            coordinates.appendChild(doc.createTextNode(cor));

            linestring.appendChild(coordinates);
        }



        /**
         * Write the final XML object on the file
         *
         * @param file_ptr Destination file
         * @return true on success
         */
        public boolean writeFile(File file_ptr) {
            try {
                TransformerFactory transformerFactory = TransformerFactory
                        .newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                // Turns on pretty printing; the Apache-specific property sets a two-space indent
                // where the transformer supports it.
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(
                        "{http://xml.apache.org/xslt}indent-amount", "2");
                DOMSource source = new DOMSource(doc);
                StreamResult result = new StreamResult(file_ptr);
                transformer.transform(source, result);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after a caught exception, so false means nothing or only part of the
            // file was written.
            return false;
        }
    }
    /**
     * Renders each day row with a checkbox reflecting the shared selection map handed in by
     * selectDays.
     */
    public class Adapter_Widgets_MultiSelect extends ArrayAdapter<String> {

        private ArrayList<String> items;
        private SparseBooleanArray selected_days;
        private Context context;

        public Adapter_Widgets_MultiSelect(Context context,
                                           int textViewResourceId, ArrayList<String> days,
                                           SparseBooleanArray selected_days) {
            super(context, textViewResourceId, days);
            this.items = days;
            this.context = context;
            this.selected_days = selected_days;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowview = convertView;
            if (rowview == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowview = inflater.inflate(R.layout.checked_list, parent, false);
            }
            TextView days = ((TextView) rowview
                    .findViewById(R.id.textview_caption));
            days.setText(items.get(position));
            CheckBox check_box = (CheckBox) rowview
                    .findViewById(R.id.chekbox_selected);
            // The checkbox is set in both branches because recycled rows keep their previous
            // checked state.
            if (selected_days.get(position)) {
                check_box.setChecked(true);
            } else {
                check_box.setChecked(false);
            }

            return rowview;
        }
    }
}
