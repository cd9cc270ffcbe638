/*
 * Map settings screen: a PreferenceActivity that hosts an appcompat Toolbar through a lazily
 * created AppCompatDelegate and loads map_settings. The pref_map_folder and pref_mapsforge_folder
 * preferences share one picker flow. A click records which preference is the target in
 * map_folder_type, then detours through PermissionActivity if write permission is missing. It then
 * opens either the system tree picker (when FileUtils.isNewApiRequired) or the in-app
 * FileActivity, both under CHOOSE_MAP_FOLDER_REQUEST, and onActivityResult reads map_folder_type
 * to pick the key and summary to update. The download preference opens Activity_Web with the
 * destination folder from get_map_folder.
 */
package com.app.lgt.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.filemanager.FileActivity;
import com.app.lgt.permissions.PermissionActivity;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;
import com.lib.logger.R;

public class Activity_Settings_Map extends PreferenceActivity implements Preference.OnPreferenceChangeListener{	
	
    /**
     * Permission request codes tell onActivityResult which action to resume after the permission
     * screen returns: WRITE_REQUEST the pref_mapsforge_folder picker, WRITE_REQUEST1 the download
     * page, WRITE_REQUEST2 the pref_map_folder picker.
     */
    private final int WRITE_REQUEST = 1;
    private final int WRITE_REQUEST1 = 2;
    private final int WRITE_REQUEST2 = 3;     
	/**
	 * TYPE_CHACHE and TYPE_MAPSFORGE are the values of map_folder_type, which chooses the
	 * preference a folder result is written to.
	 */
	private static int TYPE_CHACHE = 1;
	private static int TYPE_MAPSFORGE = 2;
	private static final int APP_FOLDER_REQUEST = 2001;	
	private static final int CHOOSE_MAP_FOLDER_REQUEST = 2002;
    private static final String Tag = "LGT_Activity_Settings_Map";    
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Preference map_folder;
    private Preference mapforge_folder;
    /**
     * Set at the end of onCreate setup and cleared by the first onResume.
     */
    private boolean is_oncreate=false;    
    /**
     * State shared across the round trip: a click listener or permission result sets it before
     * leaving the screen, and the CHOOSE_MAP_FOLDER_REQUEST and APP_FOLDER_REQUEST results read
     * it. It is also saved in instance state.
     */
    int map_folder_type=TYPE_CHACHE;
    
    Preference.OnPreferenceClickListener map_type_listener = new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			return true;
		}
	};
    
    private AppCompatDelegate mDelegate;

    
    private void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * The delegate is created on first use with a null callback. It lets this PreferenceActivity
     * use an appcompat Toolbar as its action bar.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        Commons.initLocale(this);
        setTitle(getString(R.string.app_name));
        // The toolbar layout is inflated into the content root on top of the preference list. The
        // top padding set below keeps the first item from sitting under it.
        getLayoutInflater().inflate(com.app.LiveGPSTracker.R.layout.toolbar, (ViewGroup)findViewById(android.R.id.content));
        Toolbar mTopToolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(mTopToolbar);
        mTopToolbar.setTitle(getString(com.app.LiveGPSTracker.R.string.map_settings_button));
        mTopToolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);        
        mTopToolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
        // Side and bottom padding are 2dp; at a density of 2.0 that is 4px. The top padding uses
        // the theme's actionBarSize when it resolves (56dp gives 112px at that density) and falls
        // back to px2 otherwise.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        int px1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) getResources().getDimension(com.app.LiveGPSTracker.R.dimen.app_toolbar_dimen), getResources().getDisplayMetrics());
        final TypedValue tv = new TypedValue();
        int actionBarHeight = px2;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }        
        getListView().setPadding(px, actionBarHeight, px, px1);
        addPreferencesFromResource(com.app.LiveGPSTracker.R.xml.map_settings);         
        is_oncreate=true;
        // The editor is kept in a field for the APP_FOLDER_REQUEST branch; the other branches open
        // a fresh editor per write.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());        
        editor = preferences.edit();
                
        map_folder = findPreference("pref_map_folder");
        try{
			map_folder.setSummary(preferences.getString("pref_map_folder", ""));
			map_folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The type is set first because every exit from this listener starts a request
					// whose result reads it.
					map_folder_type = TYPE_CHACHE;
					if(!CustomTools.check_permission(Activity_Settings_Map.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						PermissionActivity.startForResult(Activity_Settings_Map.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST2);
						return true;
					}					
					// On the newer storage API the system folder picker is used, opened at the
					// saved app storage URI when one exists and at its default location otherwise.
					if(FileUtils.isNewApiRequired()){
						if(FileUtils.getAppStorage(Activity_Settings_Map.this).length()==0){
							FileUtils.openStorageFolder(Activity_Settings_Map.this, CHOOSE_MAP_FOLDER_REQUEST);
							return true;
						} else {
							FileUtils.openStorageFolder(Activity_Settings_Map.this, Uri.parse(FileUtils.getAppStorage(Activity_Settings_Map.this)),  CHOOSE_MAP_FOLDER_REQUEST);
							return true;
						}
					}
					
					String root;
					// Otherwise FileActivity starts at the stored folder, or at the external
					// storage root when nothing is stored.
					if (preferences.getString("pref_map_folder", "").length()==0)
						root = Environment.getExternalStorageDirectory().getAbsolutePath();
					else
						root = preferences.getString("pref_map_folder", "");
					FileActivity.start(Activity_Settings_Map.this, root, CHOOSE_MAP_FOLDER_REQUEST, false);			        	
					return true;
				}
			});
			
        } catch ( NullPointerException e ) {
        	Logger.e(Tag, "", e, false);	        	
		}
               
        mapforge_folder = findPreference("pref_mapsforge_folder");
        try{
			// When the key is absent, the summary falls back to get_map_folder.
			mapforge_folder.setSummary(preferences.getString("pref_mapsforge_folder", get_map_folder()));
			mapforge_folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Same flow as the map folder listener, but it targets pref_mapsforge_folder
					// and uses WRITE_REQUEST for the permission detour.
					map_folder_type = TYPE_MAPSFORGE;	
					if(!CustomTools.check_permission(Activity_Settings_Map.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						PermissionActivity.startForResult(Activity_Settings_Map.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST);
						return true;
					}					
					if(FileUtils.isNewApiRequired()){
						if(FileUtils.getAppStorage(Activity_Settings_Map.this).length()==0){
							FileUtils.openStorageFolder(Activity_Settings_Map.this, CHOOSE_MAP_FOLDER_REQUEST);
							return true;
						} else {
							FileUtils.openStorageFolder(Activity_Settings_Map.this, Uri.parse(FileUtils.getAppStorage(Activity_Settings_Map.this)),  CHOOSE_MAP_FOLDER_REQUEST);
							return true;
						}
					}
					
					String root;
					if (preferences.getString("pref_mapsforge_folder", "").length()==0)
						root = Environment.getExternalStorageDirectory().getAbsolutePath();
					else
						root = preferences.getString("pref_mapsforge_folder", "");
					FileActivity.start(Activity_Settings_Map.this, root, CHOOSE_MAP_FOLDER_REQUEST, false);		        	
					return true;
				}
			});
	        
        } catch ( NullPointerException e ) {
        	Logger.e(Tag, "", e, false);	        	
		}

        Preference pa = findPreference("pref_mapsforge_download");		
        try{
			pa.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {		
				
				@Override
				public boolean onPreferenceClick(Preference preference) {	
					// Without permission, WRITE_REQUEST1 makes onActivityResult launch the same
					// page once the permission is granted. The map_folder extra carries the
					// download destination.
					if(!CustomTools.check_permission(Activity_Settings_Map.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						PermissionActivity.startForResult(Activity_Settings_Map.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST1);
					} else {
						Intent xl = new Intent(Activity_Settings_Map.this, Activity_Web.class);
						xl.setData(Uri.parse("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/"));
						xl.putExtra("map_folder", get_map_folder());
						startActivity(xl);
					}
					
					return true;
				}	
			});
		} catch ( NullPointerException e ) {
	    	Logger.e(Tag, "", e, false);
		}
        
        
        // This preference is optional in the XML, so it is null-checked. A click opens
        // Activity_Color with code "view".
        pa = findPreference("pref_color_view");
        if(pa!=null){
        pa.setOnPreferenceClickListener(preference -> {
            Intent mIntent = new Intent(Activity_Settings_Map.this, Activity_Color.class);
            mIntent.putExtra("code", "view");
            startActivity(mIntent);
            return true; 
        });
        }
        
        
    }

    @Override
    protected void attachBaseContext(Context base) {
    	Logger.v(Tag, "OnAttach", false);
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request codes are tested in independent ifs. Each permission branch checks the
		// permission again rather than using resultCode, then repeats the launch its click
		// listener would have made.
		if(requestCode == WRITE_REQUEST1){
			if(!CustomTools.check_permission(Activity_Settings_Map.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				CustomTools.ShowToast(getApplicationContext(), getString(com.app.LiveGPSTracker.R.string.request_permission_write_map_error));
			else {
				Intent xl = new Intent(Activity_Settings_Map.this, Activity_Web.class);
				xl.setData(Uri.parse("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/"));
				xl.putExtra("map_folder", get_map_folder());
				startActivity(xl);
			}
		}
		if(requestCode == WRITE_REQUEST2){
			// The type is set again from the request code, so the folder result targets
			// pref_map_folder even if the field was reset while away.
			map_folder_type = TYPE_CHACHE;
			if(!CustomTools.check_permission(Activity_Settings_Map.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				CustomTools.ShowToast(getApplicationContext(), getString(com.app.LiveGPSTracker.R.string.request_permission_write_map_error));
			else {
				if(FileUtils.isNewApiRequired()){
					if(FileUtils.getAppStorage(Activity_Settings_Map.this).length()==0){
						FileUtils.openStorageFolder(Activity_Settings_Map.this, CHOOSE_MAP_FOLDER_REQUEST);						
					} else {
						FileUtils.openStorageFolder(Activity_Settings_Map.this, Uri.parse(FileUtils.getAppStorage(Activity_Settings_Map.this)),  CHOOSE_MAP_FOLDER_REQUEST);						
					}
				} else {
					String root;
					if (preferences.getString("pref_map_folder", "").length()==0)
						root = Environment.getExternalStorageDirectory().getAbsolutePath();
					else
						root = preferences.getString("pref_map_folder", "");
					FileActivity.start(Activity_Settings_Map.this, root, CHOOSE_MAP_FOLDER_REQUEST, false);					
				}				
			}
		}
		if(requestCode == WRITE_REQUEST){
			map_folder_type = TYPE_MAPSFORGE;
			if(!CustomTools.check_permission(Activity_Settings_Map.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				CustomTools.ShowToast(getApplicationContext(), getString(com.app.LiveGPSTracker.R.string.request_permission_write_map_error));
			else {
				if(FileUtils.isNewApiRequired()){
					if(FileUtils.getAppStorage(Activity_Settings_Map.this).length()==0){
						FileUtils.openStorageFolder(Activity_Settings_Map.this, CHOOSE_MAP_FOLDER_REQUEST);						
					} else {
						FileUtils.openStorageFolder(Activity_Settings_Map.this, Uri.parse(FileUtils.getAppStorage(Activity_Settings_Map.this)),  CHOOSE_MAP_FOLDER_REQUEST);						
					}
				} else {
					String root;
					if (preferences.getString("pref_mapsforge_folder", "").length()==0)
						root = Environment.getExternalStorageDirectory().getAbsolutePath();
					else
						root = preferences.getString("pref_mapsforge_folder", "");
					FileActivity.start(Activity_Settings_Map.this, root, CHOOSE_MAP_FOLDER_REQUEST, false);
				}
			}
		}
		if(requestCode == CHOOSE_MAP_FOLDER_REQUEST){
			// This branches on the same isNewApiRequired test used at launch. The picker returns a
			// tree URI in data, while FileActivity returns a path in the "folder" extra.
			if(FileUtils.isNewApiRequired()){
				 if (resultCode == Activity.RESULT_OK) {
					 Uri tree = data.getData();
					 if(map_folder_type == TYPE_CHACHE){			    
						 // The tree URI is stored under "map_folder_tree" via
						 // FileUtils.writeStorageFolder. If that fails, a toast is shown; if it
						 // succeeds, the URI is resolved to a path, and an empty path leaves the
						 // preference and summary unchanged.
						 if(!FileUtils.writeStorageFolder(Activity_Settings_Map.this, tree, "map_folder_tree"))
							 CustomTools.ShowToast(Activity_Settings_Map.this, getString(com.app.LiveGPSTracker.R.string.param_save_error));
						 else
						 {
							 String fname = FileUtils.getFullPathFromTreeUri(this, tree);
							 if(fname.length()!=0){                    					
									// commit writes synchronously, so the new path is stored
									// before the summary is updated.
									preferences.edit().putString("pref_map_folder", fname).commit();
									map_folder.setSummary(fname);
									
							 }
						 }
					 }
					 else if(map_folder_type == TYPE_MAPSFORGE){
						 if(!FileUtils.writeStorageFolder(Activity_Settings_Map.this, tree, "mapsforge_folder_tree"))
							 CustomTools.ShowToast(Activity_Settings_Map.this, getString(com.app.LiveGPSTracker.R.string.param_save_error));
						 else
						 {
							 String fname = FileUtils.getFullPathFromTreeUri(Activity_Settings_Map.this, tree);
							 if(fname.length()!=0){                    					
									preferences.edit().putString("pref_mapsforge_folder", fname).commit();
									mapforge_folder.setSummary(fname);										
							 }
						 }
					 }
			     }
			} else {
				// If the extras or the "folder" value are missing, the NullPointerException is
				// swallowed and both preferences stay as they were.
				if (resultCode == RESULT_OK)  
		        {
					try {
						if(map_folder_type == TYPE_CHACHE){					
							preferences.edit().putString("pref_map_folder", data.getExtras().getString("folder")).commit();						
					        map_folder.setSummary(data.getExtras().getString("folder"));
						} else if(map_folder_type == TYPE_MAPSFORGE){
							preferences.edit().putString("pref_mapsforge_folder", data.getExtras().getString("folder")).commit();
							mapforge_folder.setSummary(data.getExtras().getString("folder"));
					}
					}catch ( NullPointerException e ) {}
		        }
			}	
        }
		
		// Results for this code store the returned URI's raw path. pref_map_folder is saved only
		// when CustomTools.is_write_access accepts the path (otherwise a toast is shown), while
		// pref_mapsforge_folder is saved without that check.
		if (requestCode == APP_FOLDER_REQUEST && data != null) {
            if (resultCode == Activity.RESULT_OK) {
            	    
                Uri treeUri = data.getData();
                try{
                String fname = treeUri.getPath();
                if(map_folder_type == TYPE_CHACHE){
                    if (CustomTools.is_write_access(treeUri.getPath())) {
                    	editor.putString("pref_map_folder", fname);
                        editor.commit();
                        map_folder.setSummary(fname);                  
                    } else {                    	
                    	CustomTools.ShowToast(this, getString(com.app.LiveGPSTracker.R.string.pref_change_folder_error));
                    }
                } else if(map_folder_type == TYPE_MAPSFORGE){
                	editor.putString("pref_mapsforge_folder", fname);
					editor.commit();
					mapforge_folder.setSummary(fname);
                }
				} catch ( NullPointerException e ) {
					Logger.e(Tag, "", e, false);
				}
            }
        }
		
	}
   		
	/**
	 * Resolution order: pref_mapsforge_folder if it is non-empty, else prefs_app_folder, else the
	 * external storage root plus "/mobiledispatcher". With neither key set, the result is
	 * "<external root>/mobiledispatcher". It serves as the default mapsforge summary and as the
	 * download destination.
	 */
	private String get_map_folder(){
		String temp_folder = preferences.getString("pref_mapsforge_folder", "");
		if(temp_folder==null || temp_folder.equals("")){
			temp_folder = (preferences.getString("prefs_app_folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobiledispatcher"));
		}			
		return temp_folder;				
	}

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saving the type lets a result that arrives after the activity is recreated still update
        // the right preference; restore defaults it to TYPE_CHACHE.
        savedInstanceState.putInt("map_folder_type", map_folder_type);
    }
   
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
	          super.onRestoreInstanceState(savedInstanceState);
	          map_folder_type = savedInstanceState.getInt("map_folder_type", TYPE_CHACHE);
	
	}    
    
    @Override
    public void onResume(){
    	super.onResume();
    	Logger.i(Tag, "resume", false);
    	if(is_oncreate){
    		is_oncreate = false;
    	}
    }
    
    @Override
	public void onPause(){
    	super.onPause();
    	Logger.i(Tag, "pause", false);
	}
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	// Every change is accepted as is, with no summary update.
    	return true;
    }
    
            
}
