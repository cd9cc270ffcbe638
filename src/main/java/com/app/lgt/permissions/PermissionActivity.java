/*
 * Runs a paged walkthrough with one page for each permission the app still lacks, and finishes
 * after the last page. The static start helpers drop permissions that are already granted and
 * launch the activity only when at least one remains, passing the rest in the "permissions" extra.
 * The next button checks the current page's permission. It then either advances, opens a dialog
 * that leads to the app's system settings, or asks the system for the permission. Each result
 * returns through onRequestPermissionsResult, onActivityResult or onResume, which call setNextPage
 * or nextPage. Location pages can add a background-location request and a FirstRunActivity step,
 * and a granted storage page creates the app folders first.
 */
package com.app.lgt.permissions;

import static android.content.Intent.CATEGORY_DEFAULT;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity {
    private final String Tag = "PermissionActivity";
    /**
     * Request code used by start(Activity, String[]), so the caller can match this activity's
     * result in its own onActivityResult.
     */
    public static final int REQUEST_PERMISSION_ACTIVITY = 9001;
    private static final int SETTINGS_REQUEST = 0;
    /**
     * Request code for the app-details settings screen opened from showNoAskDialog; its return
     * runs setNextPage again.
     */
    private static final int DIALOG_PERMISSION_REQUEST = 5000;
    /**
     * Request code for every request that includes ACCESS_BACKGROUND_LOCATION;
     * onRequestPermissionsResult handles it apart from the other codes by checking the background
     * grant itself.
     */
    private static final int BACKGROUND_REQUEST = 5001;
    /**
     * Any result from FirstRunActivity under this code advances to the next page, whatever the
     * result code is.
     */
    private static final int REQUEST_FIRST_RUN = 10000;

    private Button nextButton;
    private TabLayout tabLayout;
    private SharedPreferences preferences;
    private ViewPager viewPager;
    /**
     * One pager page per entry, indexed by viewPager.getCurrentItem(); the click handler,
     * setNextPage and onResume all read the entry for the current page.
     */
    private String[] permissions;
    private ScreenPagerAdapter adapter;

    /**
     * Set to true when the background-location request is launched from the API 30+ dialog, and
     * saved in the instance state. onResume acts on it only while it is true, and both onResume
     * and the BACKGROUND_REQUEST result clear it.
     */
    private boolean isPermissionSystemOpened = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        Logger.v(Tag,"OnAttach", false);
        // The base context is swapped for a locale-adjusted one before super, so the activity's
        // resources resolve in the chosen language; SplitCompat then lets the activity load
        // resources from installed split modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.permission_activity_layout);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);
        nextButton = findViewById(com.lorvito.updater.R.id.next_button);

        // The activity needs the "permissions" extra: the adapter and the length check below both
        // dereference the array, and without extras it stays null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            permissions = getIntent().getExtras().getStringArray("permissions");
        }

        // With this behavior only the visible page's fragment reaches the resumed state.
        adapter = new ScreenPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, permissions);

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // A single page needs no tab indicator, so the strip is hidden.
        if (permissions.length <= 1) {
            tabLayout.setVisibility(View.GONE);
        }

        // Forbid control tab by user
        for (View child : tabLayout.getTouchables()) {
            child.setEnabled(false);
        }
        // Returning true consumes every touch, so swipes never reach the pager; the page changes
        // only through setCurrentItem, in nextPage and in state restore.
        viewPager.setOnTouchListener((view, motionEvent) -> true);

        nextButton.setOnClickListener(view -> {
            int status;
            // On API 29+ the storage page counts as granted only when ACCESS_MEDIA_LOCATION is
            // granted too, which matches the filter the start helpers apply.
            if(permissions[viewPager.getCurrentItem()].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q) {
                status = CustomTools.check_permission(PermissionActivity.this,Manifest.permission.ACCESS_MEDIA_LOCATION) &&
                         CustomTools.check_permission(PermissionActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            } else {
                status = CustomTools.check_permission(PermissionActivity.this,permissions[viewPager.getCurrentItem()]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            boolean rationale = shouldShowRequestPermissionRationale(permissions[viewPager.getCurrentItem()]);
            // The "first_" flag defaults to true, so the first press always makes a real request.
            // Example: first press with rationale false and once true sends a request. After a
            // denial where the system no longer shows a rationale, rationale is false and once is
            // false, so the settings dialog appears instead.
            boolean once = preferences.getBoolean("first_" + permissions[viewPager.getCurrentItem()], true);
            if (status == PackageManager.PERMISSION_GRANTED) {
                setNextPage();
            } else if (!rationale && !once) {
                showNoAskDialog();
            } else {
                // commit writes the flag synchronously before the request, so the next press
                // already sees that this permission was asked once.
                preferences.edit().putBoolean("first_" + permissions[viewPager.getCurrentItem()], false).commit();
                // On API 29 exactly, fine and background location are asked for in one system
                // dialog under BACKGROUND_REQUEST.
                if (permissions[viewPager.getCurrentItem()].equals(Manifest.permission.ACCESS_FINE_LOCATION) && Build.VERSION.SDK_INT ==Build.VERSION_CODES.Q) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{permissions[viewPager.getCurrentItem()], Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            BACKGROUND_REQUEST);
                } else if (permissions[viewPager.getCurrentItem()].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Storage and media location are asked for together. Results under code 1001
                    // go to setNextPage whether they were granted or not, so a denial still leaves
                    // the page.
                    ActivityCompat.requestPermissions(this,
                            new String[]{permissions[viewPager.getCurrentItem()], Manifest.permission.ACCESS_MEDIA_LOCATION},
                            1001);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{permissions[viewPager.getCurrentItem()]},
                            1001);
                }
            }
        });

        if (savedInstanceState != null) {
            // A restored position is used only when it is inside the current page count; otherwise
            // the pager stays on its first page.
            int newPos = savedInstanceState.getInt("position");
            if (newPos < adapter.getCount()) {
                viewPager.setCurrentItem(newPos);
            }
            isPermissionSystemOpened = savedInstanceState.getBoolean("permission");
        }
    }

    /**
     * Moves one page forward, or finishes on the last page. Example: with 3 permissions and
     * current item 2, 2 < 2 is false, so the activity finishes. No setResult is called, so the
     * caller receives the default RESULT_CANCELED.
     */
    private void nextPage() {
        if (viewPager.getCurrentItem() < permissions.length - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            finish();
        }
    }

    /**
     * Runs once the current page's permission has been settled, with any outcome, and does that
     * permission's follow-up work before moving on. Some branches wait for a dialog or another
     * activity, whose callback later calls nextPage.
     */
    private void setNextPage() {
        boolean flag = false;
        // Once storage is granted, the app folders are created before the page is left.
        if (permissions[viewPager.getCurrentItem()].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if(CustomTools.check_permission(getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                setPaths();
            }
        }
        // On Android 11 (API 30) and higher background geolocation is asked for in a separate dialog
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // Only the fine-location page gets the separate background prompt. The dialog cannot
            // be cancelled, so one of its two buttons must be chosen.
            if (permissions[viewPager.getCurrentItem()].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.warning_title));
                builder.setMessage(getString(R.string.location_full_permission_text));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.update_settings_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(PermissionActivity.this,
                                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                        BACKGROUND_REQUEST);
                                isPermissionSystemOpened = true;
                            }
                        });

                builder.setNegativeButton(getString(R.string.no_thanks_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                nextPage();
                            }
                        });
                builder.show();
            } else {
                nextPage();
            }
        } else {
            if (permissions[viewPager.getCurrentItem()].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The value stays at -1 below API M, so flag is false and the page simply
                // advances. On API 29 both fine and background location must be granted.
                int state = -1;
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                {
                    state = CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) && CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) ?
                            PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                {
                    state = CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                flag = state == PackageManager.PERMISSION_GRANTED;
                if (flag) {
                    // The page advances when FirstRunActivity returns under REQUEST_FIRST_RUN.
                    FirstRunActivity.startForResult(this, 2, REQUEST_FIRST_RUN);
                } else {
                    nextPage();
                }
            } else {
                nextPage();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (requestCode == REQUEST_FIRST_RUN) {
            nextPage();
        }
        if (requestCode == DIALOG_PERMISSION_REQUEST) {
            // Returning from the settings screen leaves the page whether or not the user granted
            // anything there. setNextPage rechecks only storage and location.
            setNextPage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The background grant is read with check_permission instead of grantResults. Every other
        // request code, such as 1001, goes straight to setNextPage.
        if (requestCode == BACKGROUND_REQUEST) {
            Logger.v(Tag, "Location back settings",false);
            isPermissionSystemOpened = false;
            if (CustomTools.check_permission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == true) {
                FirstRunActivity.startForResult(this, 2, REQUEST_FIRST_RUN);
            } else {
                nextPage();
            }
        } else { setNextPage(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reached after the background request launched from the API 30+ dialog. The page needs
        // both fine and background location before FirstRunActivity runs; otherwise it just
        // advances.
        if (isPermissionSystemOpened) {
            Logger.v(Tag, "Location back settings",false);
            isPermissionSystemOpened = false;
            if (permissions[viewPager.getCurrentItem()].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (CustomTools.check_permission(getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) && CustomTools.check_permission(getApplicationContext(),Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    FirstRunActivity.startForResult(this, 2, REQUEST_FIRST_RUN);
                } else {
                    nextPage();
                }
            } else {
                nextPage();
            }
        }
    }

    /**
     * Keeps only the permissions still missing and launches the activity with them under
     * REQUEST_PERMISSION_ACTIVITY. Example: given FINE_LOCATION (granted) and CAMERA (denied), it
     * launches with just CAMERA and returns true. When nothing is missing it starts nothing and
     * returns false.
     */
    public static boolean start(Activity context, String[] checkPermissions) {
        List<String> permList = new LinkedList<String>();
        for (String perm : checkPermissions) {
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q && perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if(!CustomTools.check_permission(context,perm) || !CustomTools.check_permission(context,Manifest.permission.ACCESS_MEDIA_LOCATION))
                {
                    permList.add(perm);
                }
            } else {
                if(!CustomTools.check_permission(context,perm)) {
                    permList.add(perm);
                }
            }
        }
        if (permList.size() != 0) {
            Intent intent = new Intent(context, PermissionActivity.class);
            String[] requestPerms = new String[permList.size()];
            permList.toArray(requestPerms);
            intent.putExtra("permissions", requestPerms);
            context.startActivityForResult(intent, REQUEST_PERMISSION_ACTIVITY);
            return true;
        }
        return false;
    }

    /**
     * Same filtering as start, but the caller chooses the request code returned in
     * onActivityResult.
     */
    public static boolean startForResult(Activity context, String[] checkPermissions, int id) {
        List<String> permList = new LinkedList<String>();
        for (String perm : checkPermissions) {
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q && perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if(!CustomTools.check_permission(context,perm) || !CustomTools.check_permission(context,Manifest.permission.ACCESS_MEDIA_LOCATION))
                {
                    permList.add(perm);
                }
            } else {
                if(!CustomTools.check_permission(context,perm)) {
                    permList.add(perm);
                }
            }
        }
        if (permList.size() != 0) {
            Intent intent = new Intent(context, PermissionActivity.class);
            String[] requestPerms = new String[permList.size()];
            permList.toArray(requestPerms);
            intent.putExtra("permissions", requestPerms);
            context.startActivityForResult(intent, id);
            return true;
        }
        return false;
    }

    /**
     * Same filtering; the result comes back through the given launcher's callback instead of
     * onActivityResult.
     */
    public static boolean startLauncher(Activity context, String[] checkPermissions, ActivityResultLauncher launcher) {
        List<String> permList = new LinkedList<String>();
        for (String perm : checkPermissions) {
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q && perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if(!CustomTools.check_permission(context,perm) || !CustomTools.check_permission(context,Manifest.permission.ACCESS_MEDIA_LOCATION))
                {
                    permList.add(perm);
                }
            } else {
                if(!CustomTools.check_permission(context,perm)) {
                    permList.add(perm);
                }
            }
        }
        if (permList.size() != 0) {
            Intent intent = new Intent(context, PermissionActivity.class);
            String[] requestPerms = new String[permList.size()];
            permList.toArray(requestPerms);
            intent.putExtra("permissions", requestPerms);
            launcher.launch(intent);
            return true;
        }
        return false;
    }

    /**
     * Fragment variant: it uses fragment.getContext() for the checks and the intent, so the
     * fragment must be attached, and the result is delivered to the fragment.
     */
    public static boolean startForResult(Fragment fragment, String[] checkPermissions, int id) {
        List<String> permList = new LinkedList<String>();
        for (String perm : checkPermissions) {
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q && perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if(!CustomTools.check_permission(fragment.getContext(),perm) || !CustomTools.check_permission(fragment.getContext(),Manifest.permission.ACCESS_MEDIA_LOCATION))
                {
                    permList.add(perm);
                }
            } else {
                if (!CustomTools.check_permission(fragment.getContext(), perm)) {
                    permList.add(perm);
                }
            }
        }
        if (permList.size() != 0) {
            Intent intent = new Intent(fragment.getContext(), PermissionActivity.class);
            String[] requestPerms = new String[permList.size()];
            permList.toArray(requestPerms);
            intent.putExtra("permissions", requestPerms);
            fragment.startActivityForResult(intent, id);
            return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current page and the pending-background flag are kept so a recreated activity
        // resumes the same step.
        outState.putInt("position", viewPager.getCurrentItem());
        outState.putBoolean("permission", isPermissionSystemOpened);
    }

    /**
     * Shown when the system will no longer display the request dialog. The positive button opens
     * this app's details screen in system settings through a "package:" URI, and the negative
     * button skips the page.
     */
    private void showNoAskDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning_title));
        builder.setMessage(getString(R.string.permission_noask_text));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.update_settings_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent();
                        i.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.addCategory(CATEGORY_DEFAULT);
                        i.setData(Uri.parse("package:" + getPackageName()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivityForResult(i, DIALOG_PERMISSION_REQUEST);
                    }
                });

        builder.setNegativeButton(getString(R.string.no_thanks_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        nextPage();
                    }
                });
        builder.show();
    }

    /**
     * The page count equals the permission array length, and getItem builds each page's fragment
     * from the permission at that position.
     */
    public class ScreenPagerAdapter extends FragmentStatePagerAdapter {
        private String[] permissions;
        public ScreenPagerAdapter(FragmentManager fm, int behavior, String[] permissions) {
            super(fm,behavior);
            this.permissions = permissions;
        }

        @Override
        public int getCount() {
            return this.permissions.length;
        }

        @Override
        public Fragment getItem(int position) {
            Logger.i(Tag,"getItem",false);
            // A permission not matched below keeps empty texts and 0 icons, and the fragment
            // leaves both icon views unchanged.
            String header = "";
            String descripton = "";
            int icon = 0;
            int back = 0;
            if (permissions[position].equals(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                header = getString(R.string.permission_GPS_title);
                descripton = getString(R.string.permission_GPS_summary);
                icon = R.drawable.ic_location;
                back = R.drawable.perm_map;
            }
            if (permissions[position].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                header = getString(R.string.permission_Storage_title);
                descripton = getString(R.string.permission_Storage_summary);
                icon = R.drawable.ic_folder_open;
                back = R.drawable.storage_icon;
            }
            if (permissions[position].equals(Manifest.permission.CAMERA))
            {
                header = getString(R.string.permission_camera_title);
                descripton = getString(R.string.permission_camera_summary);
                icon = R.drawable.ic_baseline_camera;
                back = R.drawable.camera;
            }
            if (permissions[position].equals(Manifest.permission.ACCESS_MEDIA_LOCATION))
            {
                header = getString(R.string.permission_media_title);
                descripton = getString(R.string.permission_media_summary);
                icon = R.drawable.ic_location;
                back = R.drawable.perm_map;
            }

            return PermissionFragment.newInstance(permissions[position],icon,back,header,descripton);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every tab gets an empty title, so the tab strip shows position only.
            return "";
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            Logger.i(Tag,"getItemPosition",false);
            // POSITION_NONE makes the pager rebuild every existing page whenever the adapter
            // reports a data change.
            return POSITION_NONE;
        }
    }

    /**
     * Static, with a public no-argument constructor, so the framework can recreate it. All page
     * data travels in the arguments bundle, not in constructor parameters.
     */
    public static class PermissionFragment extends Fragment {
        private String permission;
        private ImageView sIcon;
        private ImageView bIcon;
        private int smallIcon;
        private int bigIcon;
        private String header;
        private String descripton;
        private TextView hText;
        private TextView dText;
        private View mView;
        public PermissionFragment() {

        }

        /**
         * The bundle keys written here ("permission", "small", "big", "head", "desc") must match
         * the ones onCreateView reads.
         */
        public static PermissionFragment newInstance(String permission, int small, int big, String header, String description) {
            Bundle bundle = new Bundle();
            bundle.putString("permission", permission);
            bundle.putInt("small", small);
            bundle.putString("desc",description);
            bundle.putString("head",header);
            bundle.putInt("big", big);

            PermissionFragment permissionFragment = new PermissionFragment();
            permissionFragment.setArguments(bundle);
            return permissionFragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            mView = inflater.inflate(R.layout.permission_fragment_layout, container, false);

            // Arguments are present only when the fragment was built through newInstance.
            Bundle bundle = getArguments();
            permission = bundle.getString("permission");
            smallIcon = bundle.getInt("small");
            descripton = bundle.getString("desc");
            header = bundle.getString("head");
            bigIcon = bundle.getInt("big");


            sIcon = mView.findViewById(R.id.header_icon);
            bIcon = mView.findViewById(R.id.big_icon);
            hText = mView.findViewById(com.lorvito.updater.R.id.header);
            dText = mView.findViewById(R.id.description);

            // 0 means no drawable was chosen, so the layout's own image stays.
            if (smallIcon != 0) {
                sIcon.setImageResource(smallIcon);
            }
            if (bigIcon != 0) {
                bIcon.setImageResource(bigIcon);
            }
            hText.setText(header);
            dText.setText(descripton);
            return mView;
        }
    }

    /**
     * Fills each of the three folder preferences and creates each folder if it does not yet exist.
     * An empty app or map preference is replaced by the Commons default and stored. mkdir creates
     * only the last path level, and its result is not checked.
     */
    private void setPaths() {
        String app = preferences.getString("prefs_app_folder", "");
        if (app == null || app.equals("")) {
            app = Commons.getAppPath(getApplicationContext());
            preferences.edit().putString("prefs_app_folder", app).commit();
        }
        File checkFile = new File(app);
        if (!checkFile.exists())
            checkFile.mkdir();
        String map = preferences.getString("pref_map_folder", "");
        if (map == null || map.equals("")) {
            map = Commons.getMapPath(getApplicationContext());
            preferences.edit().putString("pref_map_folder", map).commit();
        }
        checkFile = new File(map);
        if (!checkFile.exists())
            checkFile.mkdir();
        String mapsforge = preferences.getString("pref_mapsforge_folder", "");
        // An empty mapsforge folder falls back to the app path, not the map path.
        if (mapsforge.equals("")) {
            mapsforge = Commons.getAppPath(getApplicationContext());
        }
        // The mapsforge preference is written on every call, even when its value has not changed.
        preferences.edit().putString("pref_mapsforge_folder", mapsforge).commit();

        checkFile = new File(mapsforge);
        if (!checkFile.exists())
            checkFile.mkdir();
    }
}
