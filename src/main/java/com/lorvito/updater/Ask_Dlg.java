package com.lorvito.updater;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lib.downloadfile.DownloadFileTask;
import com.lib.downloadfile.DownloadParam;
import com.lib.downloadfile.DownloadTaskComplete;
import com.lib.logger.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class Ask_Dlg extends Activity implements DownloadTaskComplete {
    
    private static final String Tag = "ChangesDlg";
    private String package_name = ""; 
    /**
     * Holds exactly one DownloadParam, built in onCreate from the apk_url and app_folder extras.
     * Both the download task and download_process_finish read it, so its URL and folder must agree
     * with where the file is actually written.
     */
    private ArrayList<DownloadParam> apk_url;
    private long file_size = 0;
    
    /**
     * Set from the save_timestamp extra. When true, closing the dialog through close_window also
     * writes the next check time to preferences.
     */
    private boolean save_timestamp_onclose = false;
    private Dialog dlg = null;
    
    private SharedPreferences settings;
    /**
     * The editor is obtained once in onCreate and reused by save_timestamp, so onCreate must run
     * before any close path.
     */
    private SharedPreferences.Editor settings_editor;
    
    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before attachment, so resources resolve against the locale
        // ContextUtils chooses.
        Context newContext = ContextUtils.setLocale(base);
        super.attachBaseContext(newContext);
    }
    
    @SuppressWarnings("WrongConstant")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Смена языка
        if (PreferenceManager.getDefaultSharedPreferences(this).contains("pref_language")) {
			try {
				// The preference is stored as a string. Values 1 to 4 map to en, ru, es and et.
				// Any other positive value keeps "en". Zero or a negative value skips the locale
				// change. Text that is not a number throws NumberFormatException, which is
				// swallowed, so the current locale stays.
				int lang = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_language", "1"));
	            if (lang > 0) {
	                String lang_str = "en";
	                switch (lang) {
	                    case 1:
	                        lang_str = "en";
	                        break;
	                    case 2:
	                        lang_str = "ru";
	                        break;
	                    case 3:
	                        lang_str = "es";
	                        break;
	                    case 4:
	                        lang_str = "et";
	                        break;
	                    default:
	                
	                }
	                Locale locale = new Locale(lang_str);
	                Locale.setDefault(locale);
	                Configuration config = new Configuration();
	                config.locale = locale;
	                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	            }
			} catch (NumberFormatException e) {
			
			}
        }
        
        String dlg_message = ""; 
        String app_folder = "";
        String apk_url_string = "";
        int btn_count = 1;
        int color_theme = 0;
        
        // If the intent has no extras, extras stays null and every getter below throws a
        // NullPointerException. Each one is caught and logged separately, so every value keeps its
        // default: an empty string, btn_count 1, color_theme 0 and no timestamp saving.
        Bundle extras = null;
        try {
        	extras = getIntent().getExtras();
        } catch (NullPointerException e) {
    		Logger.e(Tag,"",e,false);
        }
        
        try {
	        dlg_message = extras.getString("dlg_message");
	    } catch (NullPointerException e) {
    		Logger.e(Tag,"",e,false);
        }
        
        try {
        	btn_count = extras.getInt("btn_count");
        } catch (NullPointerException e) {
    		Logger.e(Tag,"",e,false);
        }
        
        try {
        	package_name = extras.getString("package_name");
        } catch (NullPointerException e) {
        	Logger.e(Tag,"",e,false);
        }
        
        try {
	        app_folder = extras.getString("app_folder");
	    } catch (NullPointerException e) {
        	Logger.e(Tag,"",e,false);
        }
        
        try {
	        apk_url_string = extras.getString("apk_url");
	    } catch (NullPointerException e) {
        	Logger.e(Tag,"",e,false);
        }
        
        try {
        	file_size = extras.getLong("file_size");
        } catch (NullPointerException e) {
        	Logger.e(Tag,"",e,false);
        }
        
        try {
        	save_timestamp_onclose = extras.getBoolean("save_timestamp");
        } catch (NullPointerException e) {
        	Logger.e(Tag,"",e,false);
        }
        
        try {
        	color_theme = extras.getInt("color_theme");
        } catch (NullPointerException e) {
        	Logger.e(Tag,"",e,false);
        } catch (NumberFormatException e) {
        	Logger.e(Tag,"",e,false);
        }
        
        // The download list is always built, even from empty strings, so the APK button never
        // meets a null list.
        DownloadParam dp = new DownloadParam();
        dp.set_url(apk_url_string); dp.set_folder(app_folder);
        apk_url = new ArrayList<DownloadParam>(); apk_url.add(dp);
        
        
        
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        
        
        int layout_id = R.layout.ask_dlg;
        // color_theme 1 selects the white layout. The same value is checked again further down to
        // recolour the text and dividers for it.
        if (color_theme == 1) layout_id = R.layout.ask_dlg_white;
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(layout_id, null, false);
        
        // Размеры окна по видимой области экрана
        Rect rectgle = new Rect();
    	// The visible frame excludes the system bars. For example, a 1920x1000 landscape frame
    	// gives a 1344-pixel width and a height of min(960, 1000) = 960. A 1080-wide portrait
    	// frame gives a 972x972 square. Any other orientation keeps the layout's own size.
    	getWindow().getDecorView().getWindowVisibleDisplayFrame(rectgle);
        
	    dlg = new Dialog(this, android.R.style.Theme_Panel);
	    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	    dlg.setContentView(layout);
        
        int orientation = getResources().getConfiguration().orientation;
        Logger.i(Tag,String.valueOf(orientation),false);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		Logger.i(Tag,"landscape",false);
    		dlg.getWindow().setLayout((int)(rectgle.width()*0.7F), Math.min((int)(rectgle.width()*0.5F), rectgle.height()));
    	} else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
    		dlg.getWindow().setLayout((int)(rectgle.width()*0.9F), (int)(rectgle.width()*0.9F));
    		Logger.i(Tag,"portrait",false);
	    }
		
		final TextView text = (TextView)dlg.findViewById(R.id.dlg_text);
		text.setText(dlg_message);
		
		Button close_btn = (Button) dlg.findViewById(R.id.close_dlg);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	close_window();
            }
        });
        
        final View v1 = dlg.findViewById(R.id.view_devider1);
        final View v2 = dlg.findViewById(R.id.view_devider2);
        
        final Button load_play_btn = (Button) dlg.findViewById(R.id.update_from_play);
        final Button load_apk_btn = (Button) dlg.findViewById(R.id.update_from_apk);
        
        // btn_count 1 leaves only the close button. btn_count 2 hides only the market button and
        // its divider. Any other value shows all three. INVISIBLE keeps the hidden views' space in
        // the layout.
        if (btn_count == 1) {
	        load_play_btn.setVisibility(View.INVISIBLE);
	        load_apk_btn.setVisibility(View.INVISIBLE);
	        v1.setVisibility(View.INVISIBLE);
	        v2.setVisibility(View.INVISIBLE);
        } else if (btn_count == 2) {
        	load_play_btn.setVisibility(View.INVISIBLE);
	        v1.setVisibility(View.INVISIBLE);
        }
        
        load_play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	
            	Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=" + package_name));
            	startActivity(intent);
            }
        });
        
        load_apk_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	
            	// This activity is both the task's context and its delegate, so
            	// download_process_finish is called here when the task ends.
            	DownloadFileTask download_task = new DownloadFileTask(Ask_Dlg.this, apk_url,
						Ask_Dlg.this.getString(R.string.progress_caption), Ask_Dlg.this, true, 2);
				download_task.delegate = Ask_Dlg.this;
				download_task.execute();
            }
        });
        
        dlg.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
            	// Acting only on ACTION_UP runs close_window once per press rather than once each
            	// for down and up. Returning false lets the key go on to normal handling.
            	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) close_window();
                return false; // Pass on to be processed as normal
            }
        });
		
        if (color_theme == 1) {
			v1.setBackgroundColor(Color.rgb(150, 150, 150));
			v2.setBackgroundColor(Color.rgb(150, 150, 150));
			text.setTextColor(Color.BLACK);
			close_btn.setTextColor(Color.BLACK);
			load_play_btn.setTextColor(Color.BLACK);
			load_apk_btn.setTextColor(Color.BLACK);
		}
        
        dlg.setCancelable(true);
        // The back key can still cancel the dialog, but a touch outside it does nothing.
        dlg.setCanceledOnTouchOutside(false);
	    
	    dlg.show();
    }
    
    private void save_timestamp() {
    	
    	if (save_timestamp_onclose) {
    		
    		// 604800000 ms is 7 × 24 × 3600 × 1000, so the stored value is seven days after now,
    		// in epoch milliseconds. commit() writes synchronously before the activity finishes.
    		long timestamp = System.currentTimeMillis() + 604800000l;
	    	
	   	   	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
	   	   	Logger.i(Tag, "next update check: " + simpleDateFormat.format(timestamp), true);
	    	settings_editor.putLong("update_timestamp", timestamp);
	    	settings_editor.commit();
    	}
	}
    
    private void close_window() {
    	
    	save_timestamp();
    	NotificationManager notif_manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	notif_manager.cancel(100006);
    	if (dlg != null) dlg.dismiss();
		finish();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    	
    	super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	
    	super.onResume();
        
    }
    
    @Override
    public void onPause() {
    	
    	super.onPause();
        
    }
    
    @Override
    protected void onDestroy() {
    	// Dismissing here keeps the dialog's window from outliving the activity that owns it.
    	if (dlg != null) dlg.dismiss();
    	super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	Logger.v(Tag,"onKeyDown", false);
    	// This path only dismisses and finishes. Unlike close_window, it neither saves the
    	// timestamp nor cancels the notification.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (dlg != null) dlg.dismiss();
    	    finish();
    	}
    	Logger.v(Tag,"return super.onKeyDown(keyCode, event)", false);
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void download_process_finish(int mode) {
		
		String filename = "";
		DownloadParam dp = apk_url.get(0);
        try {
            // The file name is taken after the last slash, so ".../dir/app.apk" gives "app.apk". A
            // URL without a slash gives index -1, so the whole string is used. A null URL is
            // caught and leaves the name empty.
            int lastSlashPos = dp.get_url().lastIndexOf("/");
            filename = dp.get_url().substring(lastSlashPos + 1);
        } catch (IndexOutOfBoundsException e) {
        	Logger.e(Tag,"",e,true);
        }  catch (NullPointerException e) {
        	Logger.e(Tag,"",e,true);
        }
		
		// 1 - загрузка завершена, 2 - загрузка прервана
		if (mode == 1) {
			
			File file = new File (dp.get_folder() + "/" + filename);
    		try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    
                    Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(apkUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }else{                                                  
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent); 
                }
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		} else if (mode == 2) {
			
			// The same path as the install branch is rebuilt, so any partly downloaded file at
			// that location is removed.
			File file = new File (dp.get_folder() + "/" + filename);
			if (file.exists()) file.delete();
		}
	}
}
