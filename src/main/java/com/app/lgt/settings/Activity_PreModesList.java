/*
 * Shows the rows of table_premodes in a list and lets the user create, edit, copy, restore and
 * delete them. Values pass between this screen and Activity_PreModesEdit through the default
 * shared preferences keys named pref_premode_*: the screen writes a row's values there, starts the
 * editor with request code 10006 for an existing row or 10007 for a new one, and onActivityResult
 * reads the keys back and runs an UPDATE or an INSERT. After each write the whole table is queried
 * again and the new cursor is swapped into the adapter, so list positions index into the current
 * cursor. A long press starts a mass-select mode, tracked in a SparseBooleanArray that the adapter
 * also holds, and the delete controls act only in that mode. The database is opened through the
 * shared manager in onCreate and released in onDestroy.
 */
package com.app.lgt.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

public class Activity_PreModesList extends AppCompatActivity 
{
    /**
     * Handle from SQL_DataBaseManager, opened in onCreate and used for every re-query of
     * table_premodes; it is released through the manager in onDestroy, not closed here directly.
     */
    private SQLiteDatabase db;
    private Adapter_PreModes adapter;
    private ListView lv;
    /**
     * Current result of SELECT * FROM table_premodes. Handlers move it to a list position before
     * reading columns, so its row position is shared state, and the field is replaced after every
     * write.
     */
    private Cursor cursor;
    private TextView createText;
    private TextView deleteText;
    private ImageView createBtn;
    private ImageView deleteBtn;
    /**
     * Column names and view ids handed to Adapter_PreModes together with the cursor.
     */
    private String[] displayFields = new String[] {"_id", "premode_name"};
    private int[] displayViews = new int[] {android.R.id.text1};
    /**
     * List positions marked during mass selection, keyed by position rather than by _id. The same
     * instance goes to the adapter, so toggles show up once the cursor is requeried; it is cleared
     * after a bulk delete.
     */
    private SparseBooleanArray selected = new SparseBooleanArray();
    /**
     * True after a long press. While it is set, a tap toggles a row instead of opening the action
     * menu, and the delete controls open the bulk-delete dialog. It is reset when no row stays
     * selected or after a bulk delete.
     */
    private boolean mass_select = false;
    /**
     * Read side of the pref_premode_* keys that carry a row's values to and from the editor
     * activity; the editor below is the write side.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private final static String Tag = "RTT_Settings_Screens";

    /**
     * Passes the context returned by Commons.ContextUtils.setLocale to super before anything else
     * uses it, then installs SplitCompat for this activity so that code and resources from
     * installed split modules can be reached.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        Logger.v(Tag, "OnAttach", false);
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }
    
    /**
     * The layout must be set before the findViewById calls, and the database must be opened before
     * SetAdapter, because SetAdapter queries through db.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        
        setContentView(R.layout.premode_layout);
        
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        
        lv = (ListView)findViewById(android.R.id.list);
        // Only one row can be checked at a time; multi-row selection is kept separately in the
        // selected array.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        createBtn = (ImageView)findViewById(R.id.create_premode_image);
        deleteBtn = (ImageView)findViewById(R.id.delete_all);
        createText = (TextView)findViewById(R.id.create_text);
        deleteText = (TextView)findViewById(R.id.delete_text);
        
        // The create icon and the create text below both start the same new-row flow.
        createBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) 
                {
                    createDialog();
                }
            }
        );
        
        createText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) 
                {
                    createDialog();
                }
            }
        );
        
        // The delete icon and the delete text behave the same: they open the bulk-delete dialog
        // only in mass-select mode, and otherwise show a toast.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) 
                {
                    if (mass_select)
                        deleteAllDialog();
                    else 
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.premodes_deleteall_empty));
                }
            }
        );
        
        deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) 
                {
                    if (mass_select)
                        deleteAllDialog();
                    else
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.premodes_deleteall_empty));
                }
            }
        );
        
        // Must run before SetAdapter, which needs db to run its first query.
        db = SQL_DataBaseManager.getInstance().openDatabase();
        
        SetAdapter();
        
        // Turns on mass-select mode and toggles the pressed row. Returning true consumes the
        // event, so the ordinary click listener does not also run for this press.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
                {
                    mass_select = true;
                    select_item(position);
                    return true;
                }
            }
        );
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
                {
                    // In mass-select mode a tap only toggles the row; the action menu is shown
                    // only outside that mode.
                    if (mass_select) {
                        select_item(position);
                    } 
                    else {
                        // The item at the tapped position is read as a Cursor row, so the
                        // premode_isdefault column can decide which actions to offer.
                        Cursor cursor = (Cursor)parent.getItemAtPosition(position);
                        ArrayList<String> list_items = new ArrayList<String>();
                        int isdefault = cursor.getInt(cursor.getColumnIndex("premode_isdefault"));

                        // A row with premode_isdefault equal to 1 gets a restore-defaults action
                        // instead of delete, so this menu gives no way to delete such rows.
                        if (isdefault == 1) {
                            list_items.add(getString(R.string.menu_premode_edit));
                            list_items.add(getString(R.string.menu_premode_copy));
                            list_items.add(getString(R.string.menu_premode_default));
                        }
                        else {
                            list_items.add(getString(R.string.menu_premode_edit));
                            list_items.add(getString(R.string.menu_premode_copy));
                            list_items.add(getString(R.string.menu_premode_delete));
                        }

                        final CharSequence[] items = (CharSequence[]) list_items.toArray(new CharSequence[list_items.size()]);
                        // The position is passed along so the chosen action can move the cursor
                        // field back to the same row.
                        showDialog(list_items, position);
                    }
                }
            }
        );
    }
    
    /**
     * Builds a panel-themed dialog listing the action labels. Its size comes from the visible
     * display frame: in landscape it is 70% by 50% of the frame width, and in portrait 90% by 90%
     * of the width; for example a 1080 px wide frame in portrait gives a 972 by 972 dialog. Any
     * other orientation keeps the default window size.
     */
    private void showDialog(final ArrayList<String> list_items, final int position)
    {
        LayoutInflater inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_list_with_apply, null, false);
        final Dialog dlg = new Dialog(this,android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(view);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) 
        {
            dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.7f), (int)(displayRectangle.width() * 0.5f));
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) 
        {
            dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.9f), (int)(displayRectangle.width() * 0.9f));
        }

        CustomListAdapter adapter = new CustomListAdapter(this, R.layout.list_row, list_items);
        ListView listView = (ListView) dlg.findViewById(R.id.list_dlg);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        // The tapped label is matched against the same string resources used to build the menu,
        // which picks the action independent of its index in the list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) 
                {
                    if (list_items.get(index).equals(getString(R.string.menu_premode_edit)))
                    {
                        Intent intent = new Intent(Activity_PreModesList.this, Activity_PreModesEdit.class);
                        
                        // Moves the shared cursor to the chosen row. If that position no longer
                        // exists the handler returns before dismiss, so the dialog stays open.
                        if (!cursor.moveToPosition(position)) 
                            return;

                        // Copies every column of the row into the pref keys. commit writes them
                        // synchronously, before the editor is started and reads them.
                        settings_editor.putString("pref_premode_id",           cursor.getString(cursor.getColumnIndex("_id")));
                        settings_editor.putString("pref_premode_name",         cursor.getString(cursor.getColumnIndex("premode_name")));
                        settings_editor.putString("pref_premode_angle",        cursor.getString(cursor.getColumnIndex("premode_angle")));
                        settings_editor.putString("pref_premode_acceleration", cursor.getString(cursor.getColumnIndex("premode_acceleration")));
                        settings_editor.putString("pref_premode_speed",        cursor.getString(cursor.getColumnIndex("premode_speed")));
                        settings_editor.putString("pref_premode_time",         cursor.getString(cursor.getColumnIndex("premode_time")));
                        settings_editor.putString("pref_premode_length",       cursor.getString(cursor.getColumnIndex("premode_length")));
                        settings_editor.commit();
                        // The default flag goes to the editor as an intent extra, not as a pref
                        // key, and onActivityResult does not write it back.
                        intent.putExtra("premode_isdefault", cursor.getString(cursor.getColumnIndex("premode_isdefault")));
                        // Request code 10006 routes the result to the UPDATE branch of
                        // onActivityResult, which uses pref_premode_id as the row key.
                        startActivityForResult(intent, 10006);
                    } 
                    else if (list_items.get(index).equals(getString(R.string.menu_premode_delete)))
                    {
                        deleteDialog(position);
                    }
                    else if (list_items.get(index).equals(getString(R.string.menu_premode_copy)))
                    {
                        copyDialog(position);
                    }
                    else if (list_items.get(index).equals(getString(R.string.menu_premode_default)))
                    {
                        setDefault(position);
                    }

                    dlg.dismiss();
                }
            }
        );

        // The Close button only dismisses the dialog; no action is taken.
        Button apply_btn = (Button)dlg.findViewById(R.id.apply_btn_dlg);
        apply_btn.setText(getString(com.lorvito.updater.R.string.close));
        apply_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) 
                {
                    dlg.dismiss();
                }
            }
        );
        dlg.show();

    }
    
    /**
     * Flips the flag for the position (append replaces an existing key), then counts the set flags
     * over positions 0 to getCount()-1. For example, with positions 2 and 5 set, tapping 5 leaves
     * a count of 1 and the mode stays on; tapping 2 next gives 0 and mass-select mode ends. The
     * list is then refreshed, and an ArrayIndexOutOfBoundsException is ignored without refreshing.
     */
    private void select_item(int position)
    {
        try {
            boolean chk = selected.get(position);
            selected.append(position, chk ? false : true);

            int counter = 0;
            for (int i = 0; i < cursor.getCount(); i++) {
                chk = selected.get(i);
                counter += chk ? 1 : 0;
            }

            if (counter == 0) 
                mass_select = false;

            UpdateAdapter();
        } 
        catch (ArrayIndexOutOfBoundsException e) {}
    }
    
    /**
     * Re-runs the cursor's own query and notifies the adapter only when requery returns true, so
     * the row marks drawn from selected are redrawn.
     */
    private void UpdateAdapter()
    {
        if (cursor.requery()) 
            adapter.notifyDataSetChanged();
    }
    
    /**
     * Creates the cursor and the adapter together and hands the adapter the selected array. On
     * SQLiteException or NullPointerException the error is only logged and adapter may stay null,
     * which is why the refresh paths check adapter for null.
     */
    private void SetAdapter()
    {
        try {
            cursor = db.rawQuery("SELECT * FROM table_premodes", null);
            adapter = new Adapter_PreModes(this, R.layout.simple_list_text_row, cursor, displayFields, displayViews, 0, selected);
            lv.setAdapter(adapter);
        } catch (SQLiteException e) {
            Logger.e(Tag, "", e, false);
        } catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
    }
    
    /**
     * The cursor and the database release each sit in their own try block, so a failure closing
     * the cursor does not skip releasing the database.
     */
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        try {
            cursor.close();
        } catch (SQLiteException e) {
            Logger.e(Tag, "", e, false);
        } catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        
        try {
            SQL_DataBaseManager.getInstance().closeDatabase();
        } catch (SQLiteException e) {
            Logger.e(Tag, "", e, false);
        } catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
    }
    
    /**
     * resultCode is not consulted; the values in the pref keys alone decide whether a write
     * happens. Both branches end by querying the whole table again and handing the new cursor to
     * the adapter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(Tag, "onActivityResult", false);


        if (requestCode == 10006) 
        {
            Logger.i(Tag, "ACTIVITY_PREMODE_EDIT_BACK_CODE", false);
            String _id = settings.getString("pref_premode_id", "");
            String name = settings.getString("pref_premode_name", "");
            String angle = settings.getString("pref_premode_angle", "");
            String accel = settings.getString("pref_premode_acceleration", "");
            String speed = settings.getString("pref_premode_speed", "");
            String time = settings.getString("pref_premode_time", "");
            String len = settings.getString("pref_premode_length", "");
            
            // All seven keys, the id included, must be non-empty, or no UPDATE is run.
            if (_id.equals("") || name.equals("") || angle.equals("") || accel.equals("") || speed.equals("") || time.equals("") || len.equals("")) 
            {
                return;
            }
            
            // Single quotes in the name are doubled so it stays one SQL string literal; for
            // example O'Neil becomes 'O''Neil'. The numeric fields and the id are inserted as
            // written, without quotes.
            String query = "UPDATE table_premodes " +
                           "SET premode_name='" + name.replace("'", "''") + "'," +
                               "premode_angle=" + angle + "," +
                               "premode_acceleration=" + accel + "," +
                               "premode_speed=" + speed + "," +
                               "premode_time=" + time + "," +
                               "premode_length=" + len + " WHERE _id=" + _id;
            
            SQL_DataBaseWrapper.ExecuteQuery(query);
            cursor  = db.rawQuery("SELECT * FROM table_premodes", null);
            if (cursor != null && adapter != null) 
            {
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == 10007)
        {
            Logger.i(Tag, "ACTIVITY_PREMODE_EDIT_BACK_CODE", false);
            String name = settings.getString("pref_premode_name", "");
            String angle = settings.getString("pref_premode_angle", "");
            String accel = settings.getString("pref_premode_acceleration", "");
            String speed = settings.getString("pref_premode_speed", "");
            String time = settings.getString("pref_premode_time", "");
            String len = settings.getString("pref_premode_length", "");
            
            // Only name, angle, acceleration and speed must be non-empty; time and length may be
            // empty strings and are still inserted.
            if (name.equals("") || angle.equals("") || accel.equals("") || speed.equals(""))
            {
                return;
            }
            
            // New rows get premode_isdefault '0', so they show the delete action in the menu and
            // the bulk delete can remove them.
            String query = "INSERT INTO table_premodes (premode_name,premode_angle,premode_acceleration,premode_speed,premode_time,premode_length,premode_isdefault) " +
                           "VALUES ('" + name.replace("'", "''") + "','" + angle + "','" + accel + "','" + speed + "','" + time + "','" + len + "','0');";
                               
            SQL_DataBaseWrapper.ExecuteQuery(query);
            cursor = db.rawQuery("SELECT * FROM table_premodes",null);
            if (cursor != null && adapter != null)
            {
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    // Restores the built-in parameters of a predefined mode
    private void setDefault(int position)
    {
        // Moves the shared cursor to the row. The values set on the next two lines are kept when
        // the name matches none of the four resource strings compared below.
        cursor.moveToPosition(position);
        // k supplies the same starting string "0" for both len and time.
        String k = "0", angle = "3", accel = "1";
        String len = k, speed = "5", time = k;
        
        // Names are compared with localized string resources, so a row counts as one of these
        // modes only while its stored name equals the current translation.
        if (cursor.getString(cursor.getColumnIndex("premode_name")).equals(getString(R.string.premode_auto))) {
            angle = "5";
            speed = "15";
            time = "40";
            len = "1000";
        }
        
        if (cursor.getString(cursor.getColumnIndex("premode_name")).equals(getString(R.string.premode_man))) {
            angle = "3";
            speed = "3";
            time = "10";
            len = "50";
        }
        
        if (cursor.getString(cursor.getColumnIndex("premode_name")).equals(getString(R.string.premode_bike))) {
            angle = "3";
            speed = "5";
            time = "20";
            len = "500";
        }
        
        if (cursor.getString(cursor.getColumnIndex("premode_name")).equals(getString(R.string.premode_manrun))) {
            angle = "3";
            speed = "200";
            time = "120";
            len = "50000";
        }
        
        // premode_name is left as it is, and acceleration is written as 1 whichever name matched.
        String query = "UPDATE table_premodes " +
                       "SET premode_angle=" + angle + "," +
                           "premode_acceleration=" + accel + "," +
                           "premode_speed=" + speed + "," +
                           "premode_time=" + time + "," +
                           "premode_length=" + len + " WHERE _id=" + cursor.getString(cursor.getColumnIndex("_id"));
        
        SQL_DataBaseWrapper.ExecuteQuery(query);
        // The table is queried again so the list shows the restored values.
        cursor  = db.rawQuery("SELECT * FROM table_premodes", null);
        if (cursor != null && adapter != null) 
        {
            adapter.changeCursor(cursor);
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Prepares a new row with a free name and zero values in the pref keys, then opens the editor
     * with request code 10007, so its result is inserted rather than updated.
     */
    private void createDialog()
    {
        Intent intent = new Intent(Activity_PreModesList.this, Activity_PreModesEdit.class);
        
        String predefined_mode = getString(R.string.premodes_default_name);
        
        // Append a number to the default name if it is already taken
        if (cursor.moveToFirst()) 
        {
            // eq records whether the bare default name exists; number ends up one higher than the
            // largest numeric suffix found.
            boolean eq = false;
            int number = 0;
            do {
                String name = cursor.getString(cursor.getColumnIndex("premode_name"));
                
                if (name.equals(predefined_mode)) 
                {
                    number = (number == 0) ? 1 : number;
                    eq = true;
                }
                
                // A name that starts with the default name has the rest parsed as a number. With
                // rows D, D1 and D2 in that order: D sets number to 1; D1 gives i=1, keeps 1 and
                // increments to 2; D2 gives i=2, keeps 2 and increments to 3. A bare D gives an
                // empty rest, whose NumberFormatException is ignored.
                if (name.contains(predefined_mode) && name.indexOf(predefined_mode) == 0) 
                {
                    String number_str = name.substring(predefined_mode.length(), name.length());
                    
                    try {
                        int i = Integer.valueOf(number_str);
                        number =  (i > number) ? i : number;
                        number++;
                    } catch (NumberFormatException e) {}
                    
                }
            } while (cursor.moveToNext());
            
            // A suffix is added only when the bare name itself exists; with only D5 present, eq
            // stays false and the new row is named D. With no rows at all, moveToFirst fails and
            // the bare name is used.
            predefined_mode = (eq && number > 0) ? predefined_mode + String.valueOf(number) : predefined_mode;
        }

        // The id "0" and zero values fill the keys so the editor starts from a blank mode. The
        // insert branch does not read the id.
        settings_editor.putString("pref_premode_id",           "0");
        settings_editor.putString("pref_premode_name",         predefined_mode);
        settings_editor.putString("pref_premode_angle",        "0");
        settings_editor.putString("pref_premode_acceleration", "0");
        settings_editor.putString("pref_premode_speed",        "0");
        settings_editor.putString("pref_premode_time",         "0");
        settings_editor.putString("pref_premode_length",       "0");
        settings_editor.commit();
        intent.putExtra("premode_isdefault", "0");
        startActivityForResult(intent, 10007);
    }
    
    /**
     * Inserts a copy of the row under a numbered name, then opens the editor on the copy as an
     * existing row, so saving there updates the copy. The number is one above the largest numeric
     * suffix among names that start with the source name: copying Bike with rows Bike and Bike2
     * gives Bike3, and with no numbered match it gives Bike1.
     */
    private void copyDialog(int position)
    {
        String name = "";
        
        cursor.moveToPosition(position);
        name = cursor.getString(cursor.getColumnIndex("premode_name"));
        
        String angle    = cursor.getString(cursor.getColumnIndex("premode_angle"));
        String accel    = cursor.getString(cursor.getColumnIndex("premode_acceleration"));
        String speed    = cursor.getString(cursor.getColumnIndex("premode_speed"));
        String time     = cursor.getString(cursor.getColumnIndex("premode_time"));
        String len      = cursor.getString(cursor.getColumnIndex("premode_length"));
        
        // The loop is a do-while starting at the first row; the source row read above exists, so
        // the table has at least one row here.
        cursor.moveToFirst();
        
        int number = 0;
        do {
            String tmp = cursor.getString(cursor.getColumnIndex("premode_name"));
            
            if (tmp.contains(name) && tmp.indexOf(name) == 0) 
            {
                String number_str = tmp.substring(name.length(), tmp.length());

                try {
                    int i = Integer.valueOf(number_str);
                    number =  (i > number) ? i : number;
                } catch (NumberFormatException e) {}
            }
        } while (cursor.moveToNext());
        number++;
        
        // The number is appended straight after the name, with no separator.
        name = name + String.valueOf(number);
        
        String query = "INSERT INTO table_premodes (premode_name,premode_angle,premode_acceleration,premode_speed,premode_time,premode_length,premode_isdefault) " +
                       "VALUES ('" + name.replace("'", "''") + "','" + angle + "','" + accel + "','" + speed + "','" + time + "','" + len + "','0');";

        SQL_DataBaseWrapper.ExecuteQuery(query);
        cursor = db.rawQuery("SELECT * FROM table_premodes",null);
        if (cursor != null && adapter != null) 
        {
            adapter.changeCursor(cursor);
            adapter.notifyDataSetChanged();
        }
        
        // After the re-query the last row of the result is taken as the inserted copy, and its
        // values, including the new _id, fill the pref keys.
        cursor.moveToLast();
        
        settings_editor.putString("pref_premode_id",           cursor.getString(cursor.getColumnIndex("_id")));
        settings_editor.putString("pref_premode_name",         cursor.getString(cursor.getColumnIndex("premode_name")));
        settings_editor.putString("pref_premode_angle",        cursor.getString(cursor.getColumnIndex("premode_angle")));
        settings_editor.putString("pref_premode_acceleration", cursor.getString(cursor.getColumnIndex("premode_acceleration")));
        settings_editor.putString("pref_premode_speed",        cursor.getString(cursor.getColumnIndex("premode_speed")));
        settings_editor.putString("pref_premode_time",         cursor.getString(cursor.getColumnIndex("premode_time")));
        settings_editor.putString("pref_premode_length",       cursor.getString(cursor.getColumnIndex("premode_length")));
        settings_editor.commit();
        
        Intent intent = new Intent(Activity_PreModesList.this, Activity_PreModesEdit.class);
        intent.putExtra("premode_isdefault", cursor.getString(cursor.getColumnIndex("premode_isdefault")));
        // Request code 10006 sends the edited copy to the UPDATE branch, keyed by the _id read
        // from the last row.
        startActivityForResult(intent, 10006);

    }
    
    /**
     * Asks for confirmation before deleting one row. The early moveToPosition both checks the
     * position and leaves the cursor on that row, and the apply handler reads _id from there.
     */
    private void deleteDialog(final int position)
    {
        if (!cursor.moveToPosition(position)) return;
        LayoutInflater inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_two_buttons, null, false);
        final Dialog dlg = new Dialog(this,android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(view);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        // Same sizing as the action dialog: 70% by 50% of the frame width in landscape, 90% by 90%
        // in portrait.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) 
        {
            dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.7f), (int)(displayRectangle.width() * 0.5f));
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) 
        {
            dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.9f), (int)(displayRectangle.width() * 0.9f));
        }

        Button cancel_btn = (Button) dlg.findViewById(R.id.cancel_btn_dlg);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            }
        );
        Button apply_btn = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        apply_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Deletes by the _id of the cursor's current row, then queries again and swaps
                    // the new cursor into the adapter.
                    String query = "DELETE FROM table_premodes WHERE _id=" + cursor.getString(cursor.getColumnIndex("_id"));
                    SQL_DataBaseWrapper.ExecuteQuery(query);
                    cursor = db.rawQuery("SELECT * FROM table_premodes", null);
                    if (cursor != null && adapter != null)
                    {
                        adapter.changeCursor(cursor);
                    }
                    dlg.dismiss();
                }
            }
        );

        TextView caption_text = (TextView) dlg.findViewById(R.id.caption_text);
        caption_text.setText(getString(R.string.premodes_delete_hint));

        dlg.show();
    }
    
    /**
     * Confirms and runs the bulk delete of all rows marked in selected. The dialog is sized the
     * same way as the other dialogs.
     */
    private void deleteAllDialog()
    {
        LayoutInflater inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_two_buttons, null, false);
        final Dialog dlg = new Dialog(this,android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(view);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) 
        {
            dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.7f), (int)(displayRectangle.width() * 0.5f));
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) 
        {
            dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.9f), (int)(displayRectangle.width() * 0.9f));
        }

        Button cancel_btn = (Button) dlg.findViewById(R.id.cancel_btn_dlg);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            }
        );
        Button apply_btn = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        apply_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) 
                {
                    // Walks every row from the first; cnt is the list position of the current row
                    // and is used as the key into selected. With an empty table nothing runs and
                    // only the dialog closes.
                    if (cursor.moveToFirst()) 
                    {
                        int cnt = 0;
                        int protect = 0;
                        int counter = 0;

                        do {
                            boolean checked = selected.get(cnt);
                            if (checked) {
                                cursor.moveToPosition(cnt);
                                counter++;
                                // Only rows with premode_isdefault equal to "0" are deleted;
                                // marked built-in rows are counted in protect and kept.
                                if (cursor.getString(cursor.getColumnIndex("premode_isdefault")).equals("0")) 
                                {
                                    String query = "DELETE FROM table_premodes WHERE _id=" + cursor.getString(cursor.getColumnIndex("_id"));
                                    SQL_DataBaseWrapper.ExecuteQuery(query);
                                } 
                                else 
                                {
                                    protect++;
                                }
                            }
                            cnt++;
                        } while (cursor.moveToNext());

                        // The selection is cleared and the table queried again, so positions from
                        // the old cursor are not used on the new one.
                        selected.clear();
                        cursor = db.rawQuery("SELECT * FROM table_premodes", null);
                        if (cursor != null && adapter != null) {
                            adapter.changeCursor(cursor);
                            adapter.notifyDataSetChanged();
                        }

                        // The success toast is shown when at least one marked row was deletable.
                        // For example, 3 marked with 1 built-in gives 3 > 1, so the deleted
                        // message appears; 2 marked, both built-in, gives 2 = 2, so the
                        // nothing-deleted message appears.
                        if (counter > protect)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.premodes_deleteall_message));
                        else
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.premodes_nodeleteall_message));

                        selected.clear();
                        mass_select = false;
                    }
                    dlg.dismiss();
                }
            }
        );

        TextView caption_text = (TextView) dlg.findViewById(R.id.caption_text);
        caption_text.setText(getString(R.string.premodes_deleteall_hint));

        dlg.show();
    }
    
    /**
     * ArrayAdapter over the action labels of the menu dialog. Its getView stretches the rows to
     * share the list's height and reuses convertView when one is given.
     */
    private class CustomListAdapter extends ArrayAdapter<String> {
        private ArrayList<String> items;
        private int selectedIndex = -1;

        public CustomListAdapter(Context context, int textViewResourceId,
                                 ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_row, parent, false);
            }

            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // Each row's share of the list height, in pixels. Callers in this class always pass
            // three labels, so the divisor is not zero. For example, a list 600 px high gives 200
            // per row.
            int count = parent.getHeight() / items.size();

            // Rows are stretched only when the share is above 60 px; for example a 150 px list
            // gives 50, and the row keeps its layout height.
            if (60 < count)
                layoutParams.height = count;

            v.setLayoutParams(layoutParams);

            TextView caption_text = (TextView) v.findViewById(R.id.textview_caption);
            caption_text.setText(items.get(position));

            return v;
        }

        public void setSelectedIndex(int ind) {
            selectedIndex = ind;
        }

    }
}
