/*
 * Replaces the standard ListPreference dialog with a custom panel Dialog that lists the entries
 * and checks the one matching the stored value. onPrepareDialogBuilder leaves the builder empty.
 * showDialog inflates the layout, sizes the window from the visible display frame and the
 * orientation, and saves a clicked entry's value if the change listener accepts it. When the
 * context is an Activity, a lifecycle callback dismisses the dialog when that activity is
 * destroyed, and the dismiss listener unregisters the callback, so it stays registered only while
 * the dialog is open.
 */
package com.app.lgt.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import java.util.ArrayList;

public class LangListPreference extends ListPreference {
	
	/**
	 * Kept from the constructor because showDialog and the inner adapter inflate views and build
	 * the Dialog with it.
	 */
	private Context context = null;
	
	public LangListPreference(Context context) {
		super(context);
		this.context = context;
	}
	
	public LangListPreference(Context context, AttributeSet atts) {
		super(context, atts);
		this.context = context;
	}

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Nothing is put on the builder; showDialog below builds a separate Dialog and does not
        // call the base implementation.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        builder.setTitle(null);
        builder.setView(null);
		builder.setAdapter(null,null);
    }
    
    @Override
    protected void showDialog(Bundle state) {
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dlg_list_with_apply,null,false);
        
        // The panel theme, together with the transparent background set below, leaves the whole
        // look to the inflated layout.
        final Dialog dlg = new Dialog(context, android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow(); 
        // The visible frame is measured on this dialog's decor view, and only its width feeds both
        // window dimensions below.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle); 

        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dlg.setContentView(layout);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);


		int orientation = context.getResources().getConfiguration().orientation;
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {	
			// Both sizes derive from the frame width: a 1000 px wide frame gives 700 x 500 in
			// landscape and 900 x 900 in portrait; any other orientation keeps the window's
			// default layout.
			dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.7f), (int)(displayRectangle.width() * 0.5f));
		}
		else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.9f), (int)(displayRectangle.width() * 0.9f));//setz die größe des Fensters
		}
        
        // Position i in this list matches getEntryValues()[i], which the click handler relies on
        // to map a row back to its value.
        final ArrayList<String> entriesList = new ArrayList<String>();
        for (int i = 0; i < getEntries().length; i++) {
        	entriesList.add(getEntries()[i].toString());
        }
         
        CustomListAdapter adapter = new CustomListAdapter(context, R.layout.radio_list_row, entriesList);
        final ListView listView = (ListView)dlg.findViewById(R.id.list_dlg);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        // findIndexOfValue gives -1 when the current value matches no entry value, and then no row
        // is checked.
        adapter.setSelectedIndex(findIndexOfValue(getValue()));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int which, long id) {
				
				String value = getEntryValues()[which].toString();
				
	            // The change listener can veto the new value; on false nothing is stored, but the
	            // dialog still closes.
	            if (callChangeListener(value)) {
	                setValue(value);
	            }
	            dlg.dismiss();
			}
		});
        
        final Button applyBtn = (Button)dlg.findViewById(R.id.apply_btn_dlg);
        applyBtn.setText(context.getString(com.lorvito.updater.R.string.close));

        applyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
        
        // Only an Activity context gets the automatic dismiss on destruction; other contexts
        // register nothing.
        if (context instanceof Activity) {
        	final Activity activity = (Activity) context;
        	final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        		@Override public void onActivityCreated(Activity a, Bundle b) {}
        		@Override public void onActivityStarted(Activity a) {}
        		@Override public void onActivityResumed(Activity a) {}
        		@Override public void onActivityPaused(Activity a) {}
        		@Override public void onActivityStopped(Activity a) {}
        		@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        		@Override public void onActivityDestroyed(Activity a) {
        			// Application callbacks fire for every activity, so only the activity that
        			// owns this dialog is acted on.
        			if (a == activity) {
        				activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        				dlg.dismiss();
        			}
        		}
        	};
        	activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
        	// Unregistering on every kind of dismissal (item click, close button, back) keeps the
        	// Application from holding the callback and, through it, the dialog.
        	dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		@Override
        		public void onDismiss(DialogInterface d) {
        			activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        		}
        	});
        }
        
        dlg.show();
    }
    
    /**
     * Shows the entry labels and checks exactly one row, chosen by selectedIndex; -1 checks none.
     */
    private class CustomListAdapter extends ArrayAdapter<String> {
    	
    	private int selectedIndex;
    	
    	private ArrayList<String> items;
    	
    	public CustomListAdapter(Context context, int textViewResourceId, ArrayList<String> list) {
    		super(context, textViewResourceId, list);
    		selectedIndex = -1;
    		items = list;
    	}
        	
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)LangListPreference.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating against parent without attaching gives the row layout params from the
                // parent, which the height code below changes.
                v = vi.inflate(R.layout.check_list_row,parent,false);
            }
            
            android.view.ViewGroup.LayoutParams layoutparams = v.getLayoutParams();
            // The list height is shared equally among the entries and applied only when above 60
            // px: a 600 px list with 5 entries gets 120 px rows, while with 12 entries (50 px) the
            // inflated height stays.
            int height = parent.getHeight() / getEntries().length;
            if (60 < height)
                layoutparams.height = height;
            v.setLayoutParams(layoutparams);

            TextView text = (TextView) v.findViewById(R.id.textview_caption);
            text.setText(items.get(position));

            CheckBox cb = (CheckBox) v.findViewById(R.id.radio_selected);
            // The check state is set on every call because recycled rows keep the state of the row
            // they last showed.
            if (selectedIndex == position) {
            	cb.setChecked(true);
            }
            else {
            	cb.setChecked(false);
            }

            return v;
        }
            
        public void setSelectedIndex(int ind) {
        	selectedIndex = ind;
        }
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        Logger.i("", "onDialogClosed",false);
    }

}
