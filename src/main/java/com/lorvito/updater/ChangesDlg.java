/*
 * Builds and shows a changes dialog with a version caption and a close button, using the supplied
 * layout. The dialog is sized from the given activity's visible window, and the text is rendered
 * as HTML only when it contains a link or a line break tag. Nothing is returned, and the close
 * button is the only place in this code that dismisses the dialog.
 */
package com.lorvito.updater;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lib.logger.Logger;

public class ChangesDlg {
    
    private static final String Tag = "ChangesDlg";
    
    
	/**
	 * The layout passed in must contain the version_name, change_text, close_dlg, view_devider1
	 * and view_devider2 ids. Otherwise the later lookups return null and the setters throw. _text
	 * must not be null.
	 */
	public static void create_changes_dlg(Context context, Activity myActivity, int layout_id, int color_theme, String version_name, String _text) {

       	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   		View layout = inflater.inflate(layout_id, null, false);
           
           // Размеры окна по видимой области экрана
           Rect rectgle = new Rect();
      		// The activity is used only for its window's visible frame. Sizing then follows the
      		// same rules as the update prompt: 70% width in landscape and a 90%-of-width square in
      		// portrait.
      		myActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectgle);
           
           final Dialog dlg = new Dialog(context, android.R.style.Theme_Panel);
      		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      		dlg.setContentView(layout);
           
           int orientation = context.getResources().getConfiguration().orientation;
       	Logger.i(Tag,String.valueOf(orientation),false);
           if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
   			Logger.i(Tag,"landscape",false);
		    dlg.getWindow().setLayout((int)(rectgle.width()*0.7F), Math.min((int)(rectgle.width()*0.5F), rectgle.height()));
	    } else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
	        dlg.getWindow().setLayout((int)(rectgle.width()*0.9F), (int)(rectgle.width()*0.9F));
	        Logger.i(Tag,"portrait",false);
	    }
   		
		final TextView version = (TextView)dlg.findViewById(R.id.version_name);
	    version.setText(context.getString(R.string.version_cap) + " " + version_name);
		final TextView text = (TextView)dlg.findViewById(R.id.change_text);
		
		// Plain text keeps its literal characters and scrolls inside the view. HTML text gets
		// LinkMovementMethod so that anchors can be tapped.
		if (_text.contains("<a href") || _text.contains("<br>")) {
			
			text.setText(Html.fromHtml(_text));
			text.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			text.setText(_text);
			text.setMovementMethod(new ScrollingMovementMethod());
		}
		
		
		Button close_btn = (Button) dlg.findViewById(R.id.close_dlg);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

            	dlg.dismiss();
            }
        });
		
		final View v1 = dlg.findViewById(R.id.view_devider1);
        final View v2 = dlg.findViewById(R.id.view_devider2);
		
		// color_theme 1 switches the text to black and the dividers to grey. Any other value keeps
		// the layout's own colours.
		if (color_theme == 1) {
			version.setTextColor(Color.BLACK);
			close_btn.setTextColor(Color.BLACK);
			text.setTextColor(Color.BLACK);
			v1.setBackgroundColor(Color.rgb(150, 150, 150));
			v2.setBackgroundColor(Color.rgb(150, 150, 150));
		}
        
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
	    
	    dlg.show();
	}
}
