/*
 * Shows the newest send log of the current travel and lets the user pick another log, share it or
 * delete it. onCreate lists the "_snd.log" files in the travel's Log folder, sorts them by name in
 * reverse and shows the first one; if none is found it falls back to a path built from today's
 * date. The selectedFile field links onCreate, onActivityResult, SendLog and DeleteLog: once it is
 * non-empty, sending and deleting use that file, and while it is empty each of them rebuilds its
 * own default path. A log picked in FileActivity comes back through onActivityResult under
 * CHOOSE_FILE_REQUEST.
 */
package com.app.LiveGPSTracker.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.filemanager.FileActivity;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class LogListActivity extends AppCompatActivity {

	private static final String Tag = "LiveGPSTracker_LogListActivity";
	private SharedPreferences settings;
	private Resources res;
	private FileManagerImpl filemrg;
	private TextView text;
	private TravelManager travelManager;
	private static final int CHOOSE_FILE_REQUEST = 5000;
	private Toolbar toolbar;
	/**
	 * Absolute path of the log the user is working with; the empty string means no log is
	 * selected, and SendLog and DeleteLog test for it with equals("").
	 */
	private String selectedFile = "";
	
	@Override
	protected void attachBaseContext(Context newBase) {
		Logger.v(Tag, "OnAttach", false);
		// The locale is applied to the base context before the activity is attached, so resources
		// load in the chosen language from the start.
		super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
		SplitCompat.installActivity(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.sendloglist);
        
	    toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
	    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        finish();
	      }
	    });
        
        Logger.i(Tag, "onCreate", false);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        res = getResources();
    	filemrg = new FileManagerImpl();
    	travelManager = App_Application.getInstance().getTravelManager();
    	
		// 1) Выбор файла
    	File dir = new File(travelManager.getCurrentTravelPath() + "/Log");
    	File[] files = null; 
		if (dir.exists()) {
			// Only names ending in "_snd.log" pass the filter; listFiles can still return null, so
			// every later use checks for null before reading the array.
			files = dir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.getPath().endsWith("_snd.log")) return true;
					return false;
				}
			});
			if (files != null && files.length != 0) Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(final File lhs, final File rhs) {
                // Names are compared in reverse, so of "a_snd.log" and "b_snd.log" the file
                // "b_snd.log" ends up in files[0].
                return rhs.getName().compareTo(lhs.getName());
                }
                });
		}
		// Default path from today's date, kept only when the folder has no matching file; in that
		// case selectedFile stays empty.
		String mFileName = travelManager.getCurrentTravelPath() + "/Log/" + TravelManager.getDateFieldFormat(System.currentTimeMillis()) + "_snd.log";  
        if (files != null && files.length != 0) {
        	mFileName = files[0].getAbsolutePath();
            selectedFile = mFileName;
        }
	    text = (TextView) findViewById(R.id.textview_log_text); 
        
	    String txt = "";
		try {
	    	// If reading fails, the exception is only printed and txt stays empty, so the view
	    	// keeps the text from its layout.
	    	txt = FileManagerImpl.readFileAsString(mFileName); 
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Only non-empty content replaces the layout text, and it is aligned left to read as a
		// log.
		if (txt.length() > 0) {
			text.setGravity(Gravity.LEFT);
			text.setText(txt);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logmenu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        if (requestCode == CHOOSE_FILE_REQUEST) {
        	if (resultCode == RESULT_OK) { 
				  // The chooser returns the chosen path in the "file" extra, and this replaces the
				  // default, so later sends and deletes act on this file.
				  selectedFile = intent.getExtras().getString("file");
				  String txt = "";
					try {
				    	txt = FileManagerImpl.readFileAsString(selectedFile); 
					} catch (IOException e) {
						e.printStackTrace();
						// A read error shows the error string centered and returns before the
						// empty-file branch runs.
						text.setGravity(Gravity.CENTER);
						text.setText(getString(R.string.error_title_email));
						return;
					}
					
					if (txt.length() > 0) {
						text.setGravity(Gravity.LEFT);
						text.setText(txt);
						} else {
							text.setGravity(Gravity.CENTER);
							text.setText(getString(R.string.loglistactivity_empty));
						}
			}
        }
    }

	/**
	 * Обработка события нажатия элемента меню
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.sendlog:
			SendLog();
			return true;
		case R.id.clearlog:
			DeleteLog();
			return true;
		case R.id.selectlog:
			// Opens the file browser rooted at the "prefs_app_folder" preference (empty when
			// unset); the chosen path arrives in onActivityResult.
			FileActivity.start(this, settings.getString("prefs_app_folder", ""), CHOOSE_FILE_REQUEST , true);
			return true;
	
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * Отправка лог файла
	 */
	private void SendLog() {
		// Load Email Application
		  Intent intent = new Intent(Intent.ACTION_SEND);  

		  // A plain-text share intent, so the system chooser offers any app that accepts text, not
		  // only mail clients.
		  intent.setType("text/plain");

		  // A single empty address is passed, so no recipient is filled in and the user types one
		  // in the receiving app.
		  intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });

		  // Edit Log Message
		  String subject = LogListActivity.this.getString(R.string.log_title_email);
		  intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		  // Get Current Track Details for Message
		  String login = settings.getString("pref_lgt_login", "");
		  settings.getString(res.getString(R.string.pref_tracksname), "");
		  // The message body holds the account login from "pref_lgt_login", a CRLF line break,
		  // then the current date from the file manager.
		  String logmessage = LogListActivity.this.getString(R.string.account_title_email) + " " + login + "\r\n";

		  logmessage = logmessage + LogListActivity.this.getString(R.string.date_title_email) + " " + filemrg.GetCurrentDate("");
		  intent.putExtra(Intent.EXTRA_TEXT, logmessage);  
		  
		  // 1) Выбор файла
		    String mFileName;
		    // Picks the default file the same way onCreate does: the first name in reverse order,
		    // or today's dated name when the folder is empty or missing.
		    File dir = new File(travelManager.getCurrentTravelPath() + "/Log");
		    File[] files = null; 
			if (dir.exists()) {
				files = dir.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						if (pathname.getPath().endsWith("_snd.log")) return true;
						return false;
					}
				});
				if (files != null && files.length != 0) Arrays.sort(files, new Comparator<File>() {
	                @Override
	                public int compare(final File lhs, final File rhs) {
	                return rhs.getName().compareTo(lhs.getName());
	                }
	                });
			}
			mFileName = travelManager.getCurrentTravelPath() + "/Log/" + TravelManager.getDateFieldFormat(System.currentTimeMillis()) + "_snd.log";  
	        if (files != null && files.length != 0) {
	        	mFileName = files[0].getAbsolutePath();
	        }
	        // An explicit selection always wins over the default chosen just above.
	        if (!selectedFile.equals("")) mFileName = selectedFile;
		  File uploadFile = new File(mFileName); 
		  // The file is attached through FileProvider as a content URI only if it exists and can
		  // be read; otherwise a toast reports the problem and no chooser opens.
		  if (uploadFile.exists() && uploadFile.canRead()) {
			  // Save Link in Email
		      intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.example.android.fileprovider", uploadFile));
			  startActivity(Intent.createChooser(intent, LogListActivity.this.getString(R.string.send_title_email)));
		  } else {
			  	// Проблема с доступом к файлу
		  	  CustomTools.ShowToast(this, getString(R.string.error_title_email));
		  	  return;
		  }
	}

	/**
	 * Удаление лог-файла отправок за текущую дату
	 */
	private void DeleteLog() {
		
		// The dialog cannot be dismissed by tapping outside it or pressing back; only the yes or
		// no button closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(LogListActivity.this);
		builder.setMessage( getString(R.string.logactivity_delete))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id) {
							// The default here is always today's dated file, not the newest listed
							// log, so if nothing is selected the delete targets today's name even
							// when the shown log is older.
							String mFileName = travelManager.getCurrentTravelPath() + "/Log/" + TravelManager.getDateFieldFormat(System.currentTimeMillis()) + "_snd.log";
							if (!selectedFile.equals("")) mFileName = selectedFile;
							File file = new File(mFileName);
							boolean res = file.delete();
							if (res) {
							  // After a successful delete the selection is cleared, so later sends
							  // and deletes fall back to their default paths, and the view shows
							  // the empty message.
							  selectedFile = "";
							  text.setGravity(Gravity.CENTER);
							  text.setText(LogListActivity.this.getString(R.string.loglistactivity_empty));
							} else {
								// File.delete returns false both when the file is missing and when
								// it cannot be removed; both cases give the same toast.
								CustomTools.ShowToast(LogListActivity.this, LogListActivity.this.getString(R.string.del_title_email));
							}
							
					}})
			.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // The title is set again on every resume.
        toolbar.setTitle(R.string.log_title_email);
    }
}
