package com.lorvito.updater;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the update dialog (Ask_Dlg) with the data of the new version.
 */
public class Updater {

    /**
     * Shows the update dialog.
     * @param btn_count 1 - message only, 2 - APK download button, 3 - APK and Play Store buttons
     * @param save_timestamp save the time of the next check when the dialog closes
     */
    public static void create_ask_dlg(Context context, int btn_count, String dlg_message, String package_name,
                                      String app_folder, String apk_url, long file_size, boolean save_timestamp, int color_theme) {
        Intent intent = create_ask_dlg_intent(context, btn_count, dlg_message, package_name, app_folder, apk_url, file_size, save_timestamp, color_theme);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static Intent create_ask_dlg_intent(Context context, int btn_count, String dlg_message, String package_name,
                                               String app_folder, String apk_url, long file_size, boolean save_timestamp, int color_theme) {
        Intent intent = new Intent(context, Ask_Dlg.class);
        intent.putExtra("btn_count", btn_count);
        intent.putExtra("dlg_message", dlg_message);
        intent.putExtra("package_name", package_name);
        intent.putExtra("app_folder", app_folder);
        intent.putExtra("apk_url", apk_url);
        intent.putExtra("file_size", file_size);
        intent.putExtra("save_timestamp", save_timestamp);
        intent.putExtra("color_theme", color_theme);
        return intent;
    }
}
