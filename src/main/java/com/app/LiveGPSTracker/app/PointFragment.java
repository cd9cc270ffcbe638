/*
 * Shows the points of one travel as a sortable list in which the user can open a point,
 * multi-select rows, delete or upload them, and add photo points from picked images. onCreateView
 * wires the views and buttons and applies the saved sort order. onViewCreated registers a
 * broadcast receiver and subscribes to an activity-scoped StatModel. Each LiveData result from the
 * model (loaded points, delete counts, import flags, send results) refills travelPoints, re-sorts
 * it by the checked radio button and refreshes the adapter. The adapter holds the same list object
 * as travelPoints, and selection is kept by list position, so each re-sort or reload also clears
 * the selection.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.TravelManager.TravelPoint;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.lgt.permissions.PermissionActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PointFragment extends Fragment {

    /**
     * Tag handed to the network check in the upload button handler.
     */
    private final String Tag = getClass().getName();
    public ImageButton addButton;
    private View mView;

    private RadioGroup rg;
    private RadioButton sortDateUpRadio;
    private RadioButton sortDateDownRadio;
    private RadioButton sortNameUpRadio;
    private RadioButton sortNameDownRadio;
    private RadioButton sortTypeRadio;

    private ImageButton sortButton;
    private ImageButton delButton;
    private RecyclerView rv;
    private LinearLayout sortLayout;
    private LinearLayout nodataLayout;
    /**
     * Backing list for the adapter. The adapter stores this same reference, so sorting, clearing
     * or refilling it in place changes what the list shows, and notifyDataSetChanged must follow
     * each such change.
     */
    private ArrayList<TravelPoint> travelPoints;
    private TravelManager.Travel currentTravel;
    /**
     * Selected rows keyed by adapter position, not by point id. Any reorder or reload makes these
     * keys point at other rows, which is why every sort and reload clears it.
     */
    private SparseBooleanArray selectedItems;

    /**
     * True once a long press has selected a row. While it is set, a tap toggles selection instead
     * of opening the point.
     */
    private boolean selectMode = false;

    private PointsAdapter pointsAdapter;

    private StatModel statModel;

    /**
     * Travel id read from the "id" fragment argument and used for every load. An id of -1 makes
     * the points observer keep the list empty.
     */
    private int id = 0;

    private SharedPreferences preferences;

    /**
     * Id of the point drawn with the highlight colour; 0 means no highlight, and a long press
     * resets it to 0.
     */
    private int pointId = 0;

    /**
     * Set when this fragment shows the travel that TravelManager reports as current, so that
     * general update broadcasts reload the list.
     */
    private boolean isNeedReload = false;

    private TravelManager travelManager;

    /**
     * Scrolls to the point with the given id and rebinds its row so onBindViewHolder draws the
     * highlight. Returns without effect before the list exists or while it is empty.
     */
    public void setPoint(int pt_id) {
        if (travelPoints == null) return;
        if (travelPoints.size() == 0) return;

        // The loop does not stop at the first match, so every row with this id is rebound and the
        // last match decides the scroll position.
        for (int i = 0; i < travelPoints.size(); i++) {
            if (travelPoints.get(i).getId() == pt_id) {
                rv.scrollToPosition(i);
                pointId = pt_id;
                pointsAdapter.notifyItemChanged(i);
            }
        }

    }

    /**
     * Request code for PointActivity; its return triggers a reload in onActivityResult.
     */
    private static final int POINT_REQUEST = 1001;
    /**
     * Request code for the image picker started by the add button.
     */
    private int PICK_IMAGE = 1002;
    private ImageView sendButton;

    /**
     * Registered as a field initialiser because the Activity Result API requires registration
     * before the fragment is started. When the permission screen returns and media-location access
     * is now granted, the add button handler runs again, so the picker opens without a second tap.
     */
    private ActivityResultLauncher<Intent> permLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
        if (CustomTools.check_permission(requireContext(), Manifest.permission.ACCESS_MEDIA_LOCATION)) {
            addButton.callOnClick();
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.point_fragment_layout,
                container, false);

        Logger.v("PointFragment", "OnCreate", false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // A missing "travel" key gives fromJson a null string, which yields null; the following
        // check then falls back to an empty list.
        if (savedInstanceState != null) {

            Gson gson = new Gson();
            java.lang.reflect.Type token = new TypeToken<TravelPoint>() {
            }.getType();
            travelPoints = gson.fromJson(savedInstanceState.getString("travel"), token);
            Logger.v("PointFragment", "Restore point array. Size = " + (travelPoints != null ? travelPoints.size() : "null"), false);
        }

        if (travelPoints == null) {
            travelPoints = new ArrayList<>();
        }

        travelManager = App_Application.getInstance().getTravelManager();

        Bundle arg = getArguments();
        if (arg != null) {
            id = arg.getInt("id");
        }

        // Reloads on general update broadcasts are enabled only when this fragment shows the
        // travel currently tracked by TravelManager.
        if (travelManager != null) {

            if (travelManager.getCurrentTravel() != null &&
                    travelManager.getCurrentTravel().getId() == id) {
                isNeedReload = true;
            }

        }

        if (travelManager != null) {
            // currentTravel stays null when TravelManager is unavailable. The load observer, the
            // photo preview lookup and the upload call all read it later.
            currentTravel = travelManager.getTravelById(id);
        }

        selectedItems = new SparseBooleanArray();

        sortButton = (ImageButton) mView.findViewById(R.id.sort_button_image);
        addButton = (ImageButton) mView.findViewById(R.id.add_button_image);
        delButton = (ImageButton) mView.findViewById(R.id.del_button_image);

        sortLayout = (LinearLayout) mView.findViewById(R.id.sort_layout);
        nodataLayout = (LinearLayout) mView.findViewById(R.id.nodata_layout);

        rg = (RadioGroup) mView.findViewById(R.id.radio_group);

        sortDateUpRadio = (RadioButton) mView.findViewById(R.id.b1);
        sortDateDownRadio = (RadioButton) mView.findViewById(R.id.b2);
        sortTypeRadio = (RadioButton) mView.findViewById(R.id.b3);
        sortNameUpRadio = (RadioButton) mView.findViewById(R.id.b4);
        sortNameDownRadio = (RadioButton) mView.findViewById(R.id.b5);

        rv = (RecyclerView) mView.findViewById(R.id.points_recycle);
        sendButton = (ImageView) mView.findViewById(R.id.send_button);

        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter gets travelPoints itself, not a copy, so the sorts below reorder the
        // adapter's data directly.
        pointsAdapter = new PointsAdapter(travelPoints);
        rv.setAdapter(pointsAdapter);

        // Date-up is checked as the default, and a stored choice below replaces it. These
        // setChecked calls run before the change listener is attached further down, so they do not
        // trigger its sort, slide animation or preference write.
        sortDateUpRadio.setChecked(true);

        // The preference stores the view id of the checked radio button, not an index, and
        // defaults to date-up when nothing is stored. A stored id that matches none of the five
        // buttons leaves the default check in place and runs no sort.
        int sort_type = preferences.getInt("sort_type", R.id.b1);

        //date up
        if (sort_type == R.id.b1) {
            sortDateUpRadio.setChecked(true);
            Collections.sort(travelPoints, new DateUpComp());
        }

        //date down
        if (sort_type == R.id.b2) {
            sortDateDownRadio.setChecked(true);
            Collections.sort(travelPoints, new DateDownComp());
        }

        //type
        if (sort_type == R.id.b3) {
            sortTypeRadio.setChecked(true);
            Collections.sort(travelPoints, new TypeComp());
        }

        //name up
        if (sort_type == R.id.b4) {
            sortNameUpRadio.setChecked(true);
            Collections.sort(travelPoints, new NameUpComp());

        }

        //name down
        if (sort_type == R.id.b5) {
            sortNameDownRadio.setChecked(true);
            Collections.sort(travelPoints, new NameDownComp());
        }

        pointsAdapter.notifyDataSetChanged();

        // The sort panel's visibility comes back from the "sort" flag written in
        // onSaveInstanceState. A missing key reads as false and hides the panel.
        if (savedInstanceState != null) {

            if (savedInstanceState.getBoolean("sort"))
                sortLayout.setVisibility(View.VISIBLE);
            else sortLayout.setVisibility(View.INVISIBLE);

        }

        // Uploading needs a network connection and at least one selected row. Both checks show a
        // toast and stop before sendDialog opens.
        sendButton.setOnClickListener(v -> {

            if (!CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                CustomTools.ShowToast(requireContext(), getString(R.string.no_internet_connection));
                return;
            }

            if (selectedItems.size() == 0) {
                CustomTools.ShowToast(getContext(), getString(R.string.image_send_error));
                return;
            }

            sendDialog();

        });

        // Picking a sort order hides the panel, reorders the shared list and clears the selection
        // because positions have changed. The choice is stored with commit(), which writes
        // synchronously, and onCreateView reads it back on the next creation.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            //check radiobutton for select sort type
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                slideDown(sortLayout);

                //date up
                if (checkedId == R.id.b1) {
                    Collections.sort(travelPoints, new DateUpComp());

                }

                //date down
                if (checkedId == R.id.b2) {
                    Collections.sort(travelPoints, new DateDownComp());

                }

                //type
                if (checkedId == R.id.b3) {
                    Collections.sort(travelPoints, new TypeComp());

                }

                //name up
                if (checkedId == R.id.b4) {
                    Collections.sort(travelPoints, new NameUpComp());

                }

                //name down
                if (checkedId == R.id.b5) {
                    Collections.sort(travelPoints, new NameDownComp());

                }

                // Selection keys are positions, so after reordering they would mark different
                // points; clearing them keeps delete and upload from acting on the wrong rows.
                selectedItems.clear();
                selectMode = false;
                pointsAdapter.notifyDataSetChanged();
                preferences.edit().putInt("sort_type", checkedId).commit();
            }
        });

        // Toggles the sort panel by its current visibility. Because slideDown sets INVISIBLE only
        // when its 200 ms animation ends, a tap during that time still sees VISIBLE and starts
        // another slide-down.
        sortButton.setOnClickListener(new View.OnClickListener() {

            //show or hide sort layout
            @Override
            public void onClick(View v) {

                if (sortLayout.getVisibility() == View.VISIBLE) {
                    slideDown(sortLayout);
                } else slideUp(sortLayout);

            }
        });

        // Makes sure storage permission is granted (on Android 10 and later, media-location access
        // too) before opening the system document picker for JPEG images. A missing write
        // permission starts PermissionActivity with request code 1011 and stops. A missing
        // media-location permission alone shows a dialog wired to permLauncher, which reruns this
        // handler when the user returns.
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<String> permList = new ArrayList<>();

                // On Android 10 and later write-storage is handled first; the media-location
                // dialog appears only once write-storage is already granted, so at most one
                // request happens per tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) || !CustomTools.check_permission(getContext(), Manifest.permission.ACCESS_MEDIA_LOCATION)) {
                        if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        } else if (!CustomTools.check_permission(getContext(), Manifest.permission.ACCESS_MEDIA_LOCATION)) {
                            AddPhotoShareActivity.showMediaPermissionDialog(requireActivity(), permLauncher, false);
                            return;
                        }
                    }
                } else {
                    if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }


                if (permList.size() != 0) {
                    String[] permArrays = new String[permList.size()];
                    permList.toArray(permArrays);
                    PermissionActivity.startForResult(getActivity(), permArrays, 1011);
                    return;
                }

                Intent intent = new Intent();
                intent.setType("image/jpeg");
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // EXTRA_ALLOW_MULTIPLE exists from API 16, so older devices get single selection.
                // The chooser result arrives in onActivityResult under PICK_IMAGE.
                if (Build.VERSION.SDK_INT >= 16) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
            }
        });

        // add delete event handler
        delButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // if nothing was selected,
                // then show error toast
                if (selectedItems.size() == 0) {
                    CustomTools.ShowToast(getContext(), getString(R.string.image_del_error));
                    return;
                }

                // else show confirmation dialog
                deleteDialog();
            }
        });



        return mView;
    }


    //slide up animation
    public void slideUp(View view) {

        // Makes the view visible and slides it in from one view-width to the right to its resting
        // place over 200 ms. fillAfter keeps it at the end position.
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(view.getWidth(), 0, 0, 0);
        animate.setDuration(200);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    //slide down animation
    public void slideDown(final View view) {

        // Slides the view right by its own width over 200 ms. The listener makes the view
        // INVISIBLE only when the animation ends, so visibility checks during the slide still see
        // VISIBLE.
        TranslateAnimation animate = new TranslateAnimation(0, view.getWidth(), 0, 0);
        animate.setDuration(200);
        animate.setFillAfter(true);
        view.startAnimation(animate);

        animate.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation drops the filled-after offset, so the hidden view sits at
                // its layout position and the next slideUp starts cleanly.
                view.clearAnimation();
                view.setVisibility(View.INVISIBLE);
            }

        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

//		save sort layout
        if (sortLayout != null) {
            // Only the sort panel's visibility is saved. The null check covers a save that happens
            // before onCreateView has created the views.
            boolean sort = (sortLayout.getVisibility() == View.VISIBLE) ? true : false;
            outState.putBoolean("sort", sort);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listens for the app's own update broadcast and for send-service broadcasts. The receiver
        // stays registered until onDestroy.
        IntentFilter intf = new IntentFilter();
        intf.addAction("lgt_update_activity_intent");
        intf.addAction(SendTravelService.SEND_SERVICE_INTENT);
        getActivity().registerReceiver(receiver, intf);

        // StatModel is scoped to the activity, so other fragments of the same activity share it.
        // The id and travel are set before loadPoints so that the model queries this travel; the
        // result arrives in the getPointsData observer below.
        statModel = new ViewModelProvider(requireActivity()).get(StatModel.class);
        statModel.setId(id);
        statModel.setCurrentTravel(currentTravel);
        statModel.loadPoints(id);

        // The delete result is an int array with deleted count at index 0, sync failures at index
        // 1 and attempted count at index 2. For example, 5 attempted, 4 deleted and 1 sync failure
        // gives the completion text with "4/5", then a new line with the sync-failure text and
        // "1".
        statModel.getDeletePoints().observe(getViewLifecycleOwner(), deleteResult -> {

            if (deleteResult == null) return;
            int successDel = deleteResult[0];
            int syncDelFail = deleteResult[1];
            int allDel = deleteResult[2];

            if (syncDelFail != 0) {
                CustomTools.ShowToast(
                        getContext(),
                        getString(R.string.del_complete) + " " + successDel + "/" + allDel + "\n" + getString(R.string.del_sync_fail) + " " + syncDelFail
                );
            } else {
                CustomTools.ShowToast(
                        getContext(),
                        getString(R.string.del_complete) + " " + successDel + "/" + allDel
                );
            }

            // Positions of deleted rows no longer exist, so the selection and select mode are
            // reset before the list is rebuilt.
            selectedItems.clear();
            selectMode = false;

//             update adapter
            if (pointsAdapter != null) {

                // Rebuilds the list straight from TravelManager after invalidate so that deleted
                // points disappear immediately. It is then re-sorted by the checked radio button,
                // in the same way as the sort listener.
                travelPoints.clear();
                travelManager.invalidate();
                travelPoints.addAll(travelManager.getPointsById(id));

                if (rg.getCheckedRadioButtonId() == R.id.b1)
                    Collections.sort(travelPoints, new PointFragment.DateUpComp());

                if (rg.getCheckedRadioButtonId() == R.id.b2)
                    Collections.sort(travelPoints, new PointFragment.DateDownComp());

                if (rg.getCheckedRadioButtonId() == R.id.b3)
                    Collections.sort(travelPoints, new PointFragment.TypeComp());

                if (rg.getCheckedRadioButtonId() == R.id.b4)
                    Collections.sort(travelPoints, new PointFragment.NameUpComp());

                if (rg.getCheckedRadioButtonId() == R.id.b5)
                    Collections.sort(travelPoints, new PointFragment.NameDownComp());

                pointsAdapter.notifyDataSetChanged();

                // This branch only shows the empty view; hiding it again happens in the points
                // observer.
                if (travelPoints.size() == 0) nodataLayout.setVisibility(View.VISIBLE);

                // Tells other parts of the app that points were deleted. This same fragment also
                // receives the broadcast, which can start a further reload through its receiver.
                getActivity().sendBroadcast(new Intent("lgt_update_activity_intent").putExtra("deletepoint", 1));

            }

            Logger.v("PointFragment", "Delete observer load points", false);
            // A second reload through the model. Its result arrives in the points observer, which
            // replaces the list again with the model's data.
            statModel.loadPoints(id);
            Intent i = new Intent();

            i.setAction("lgt_update_activity_intent");
            i.putExtra("delete", true);
            // The broadcast, menu refresh and travel stats run only when the host is a
            // LiveGPSTracker that is still attached. loadTravelStat needs currentTravel to be
            // non-null here.
            LiveGPSTracker act = requireActivity() instanceof LiveGPSTracker ? (LiveGPSTracker) requireActivity() : null;
            if (!isDetached() && act != null) {
                act.sendBroadcast(i);
                act.notifyMenuAdapter();
                statModel.loadTravelStat(currentTravel.getId());
            }

            // Reset to null because LiveData hands its latest value to a new observer, so a
            // recreated view would otherwise replay these counts. The observer returns early on
            // null.
            statModel.getDeletePoints().setValue(null);
        });

        // The import result carries two flags. Index 0 selects the full duplicate-coordinate
        // warning and index 1 the partial one; when both are true, only the full warning is shown.
        statModel.getLoadPoint().observe(getViewLifecycleOwner(), points -> {
            if (points == null) return;

            boolean allDouble = points[0];
            boolean notPart = points[1];

            if (getActivity() != null) {
                // Marks the travel as holding data and unsent data, then has TravelManager store
                // this. Its callback refreshes the host's menu and reloads the list after the
                // update.
                currentTravel.setDataPresent(true);
                currentTravel.setNoSendData(true);
                travelManager.setTravelDataPresent(currentTravel, () -> {
                    if (getActivity() instanceof LiveGPSTracker) ((LiveGPSTracker)getActivity()).notifyMenuAdapter();
                    Logger.v("PointFragment", "Load point observer load points", false);
                    if(statModel != null)statModel.loadPoints(id);
                });

                // Broadcast with "lastpointupdate" so listeners of the WritePoint action refresh
                // their latest-point view; onActivityResult sends the same broadcast after
                // PointActivity returns.
                Intent intent_update_point_list = new Intent(
                        "com.app.LiveGPSTracker.WritePoint");
                intent_update_point_list.putExtra("lastpointupdate", true);
                requireActivity().sendBroadcast(intent_update_point_list);
            }

            if (allDouble) {
                allDoubleDialog();
            } else if (notPart) {
                partDoubleDialog();
            }

            // Cleared for the same reason as the delete result: a later subscription must not show
            // the duplicate dialogs again.
            statModel.getLoadPoint().setValue(null);
        });

        // Each load replaces the whole list and drops the selection. A null or empty result, or an
        // id of -1, leaves the list empty and shows the no-data layout; otherwise the no-data
        // layout is removed with GONE.
        statModel.getPointsData().observe(getViewLifecycleOwner(), points -> {

            Logger.v(
                    "PointFragment",
                    "Get travel points for travel id " + id + " List size = " + (points != null ? points.size() : "null"),
                    false
            );

            travelPoints.clear();
            selectedItems.clear();
            selectMode = false;
            if (points != null && points.size() != 0 && id != -1) {
                travelPoints.addAll(points);
                //set sorted set
                if (rg.getCheckedRadioButtonId() == R.id.b1)
                    Collections.sort(travelPoints, new DateUpComp());

                if (rg.getCheckedRadioButtonId() == R.id.b2)
                    Collections.sort(travelPoints, new DateDownComp());

                if (rg.getCheckedRadioButtonId() == R.id.b3)
                    Collections.sort(travelPoints, new TypeComp());

                if (rg.getCheckedRadioButtonId() == R.id.b4)
                    Collections.sort(travelPoints, new NameUpComp());

                if (rg.getCheckedRadioButtonId() == R.id.b5)
                    Collections.sort(travelPoints, new NameDownComp());

            }

            pointsAdapter.notifyDataSetChanged();

            if (travelPoints.size() == 0) nodataLayout.setVisibility(View.VISIBLE);
            else nodataLayout.setVisibility(View.GONE);
        });

        // Runs when an upload finishes. It clears the model's running-task flag and the selection,
        // then reloads so the rows show their new sent status.
        statModel.getSendPointsResult().observe(getViewLifecycleOwner(), pointlist -> {
            statModel.getTaskStart().setValue(false);

            selectedItems.clear();
            selectMode = false;

            pointsAdapter.notifyDataSetChanged();

            statModel.loadPoints(id);

            Intent i = new Intent();
            i.setAction("lgt_update_activity_intent");
            i.putExtra("delete", true);

            // The cast sits inside try: a host that is not a LiveGPSTracker throws
            // ClassCastException, which is caught and printed, so only the broadcast and menu
            // refresh are skipped.
            if (!isDetached()) {
                try {
                    LiveGPSTracker act = (LiveGPSTracker) requireActivity();
                    act.sendBroadcast(i);
                    act.notifyMenuAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }




    /**
     * Reloads the list on three kinds of broadcast: a "stop" command from the send service; an
     * update broadcast without a "gpsservice" extra when isNeedReload is set; and any update
     * broadcast carrying a "toast" extra. One broadcast can meet both update checks and start two
     * reloads.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(SendTravelService.SEND_SERVICE_INTENT)) {
                Bundle extra = intent.getExtras();
                String command = extra.getString("command");

                if (command != null && command.equals("stop")) {

                    if (statModel != null) statModel.loadPoints(id);
                }

            }

            if (intent.getAction().equals("lgt_update_activity_intent")) {

                if (intent.getExtras() != null) {

                    // The "gpsservice" key marks broadcasts from the tracking service, which do
                    // not reload the list here even for the current travel.
                    if (!intent.getExtras().containsKey("gpsservice") && isNeedReload) {
                        Logger.v("PointFragment", "Reload point on broadcast", false);
                        if (statModel != null) statModel.loadPoints(id);
                    }

                }

                // A "toast" extra reloads regardless of isNeedReload, so a newly created point
                // appears even when this travel is not the current one.
                if (intent.getExtras() != null) {
                    if (intent.getExtras().containsKey("toast")) {
                        Logger.v("PointFragment", "Reload point on broadcast for create point", false);
                        if (statModel != null) statModel.loadPoints(id);

                    }

                }


            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Sets the highlighted point and rebinds all rows. When no adapter exists yet, one is created
     * over travelPoints; only the adapter made in onCreateView is attached to the RecyclerView.
     */
    public void setPointId(int pointId) {
        this.pointId = pointId;


        if (pointsAdapter == null) {
            if (travelPoints != null) pointsAdapter = new PointsAdapter(travelPoints);
        }
        if (pointsAdapter != null) pointsAdapter.notifyDataSetChanged();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        // Wrapped in try because unregisterReceiver throws IllegalArgumentException for a receiver
        // that is not registered, and getActivity may already return null. Either way the
        // exception is only printed.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }





    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

         // load points to array after create or edit points
        if (requestCode == POINT_REQUEST) {
            // Reloads whatever the result code, since PointActivity may have edited or removed the
            // point. The WritePoint broadcast then lets other listeners refresh their latest-point
            // view.
            if (statModel != null) statModel.loadPoints(id);

            Intent intent_update_point_list = new Intent(
                    "com.app.LiveGPSTracker.WritePoint");

            intent_update_point_list.putExtra("lastpointupdate", true);

            requireActivity().sendBroadcast(intent_update_point_list);

        }

        // load the picked images as points
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            // The picked images are handed to the model together with the result Intent. The model
            // reports back through getLoadPoint, whose observer decides which duplicate-coordinate
            // dialog to show.
            if (statModel != null) statModel.loadPoints(getActivity(), data);
        }

    }

    // double coordinate result handler
     /*check all coordinate in single point
      show dialog with full warning */
    public void allDoubleDialog() {

        // Builds the shared two-button dialog with only OK visible; Back closes it, but a touch
        // outside does not. Its text depends on whether media-location access is granted.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialogLayoutView = inflater.inflate(R.layout.dlg_two_buttons, null, false);

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dialog.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(dialogLayoutView);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        // The size is derived from the visible frame's width only. For example, a portrait width
        // of 1080 gives 972 by 972, and a landscape width of 2000 gives 1400 by 1000. Other
        // orientations keep the dialog's default size.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            dialog.getWindow().setLayout(
                    (int)(displayRectangle.width() * 0.7f),
                    (int)(displayRectangle.width() * 0.5f)
            );
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
            dialog.getWindow().setLayout(
                    (int)(displayRectangle.width() * 0.9f),
                    (int)(displayRectangle.width() * 0.9f)
            );

        Button no_Button = (Button) dialog.findViewById(R.id.cancel_btn_dlg);
        // The cancel button is hidden, so OK is the only button; its label and listener below are
        // set but cannot be reached.
        no_Button.setVisibility(View.GONE);
        Button yes_Button = (Button) dialog.findViewById(R.id.apply_btn_dlg);

        yes_Button.setText(getString(R.string.ok));
        yes_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        no_Button.setText(getString(R.string.cancel));
        no_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        TextView caption = (TextView) dialog.findViewById(R.id.caption_text);

        // Without media-location access the caption explains the denied access instead of the
        // duplicate warning.
        if (CustomTools.check_permission(requireContext(), Manifest.permission.ACCESS_MEDIA_LOCATION)) {
            caption.setText(getString(R.string.double_point_message));
        } else {
            caption.setText(getString(R.string.access_media_denied));
        }

        dialog.show();

    }

    // double coordinate result handler
    /*check not all (but any) coordinate in single point
      show dialog with part warning */
    public void partDoubleDialog() {

        // Same dialog setup and sizing as allDoubleDialog, with only OK visible and a fixed
        // partial-duplicate caption.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialogLayoutView = inflater.inflate(R.layout.dlg_two_buttons, null, false);

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dialog.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(dialogLayoutView);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialog.getWindow().setLayout(
                    (int)(displayRectangle.width() * 0.7f),
                    (int)(displayRectangle.width() * 0.5f)
            );
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialog.getWindow().setLayout(
                    (int)(displayRectangle.width() * 0.9f),
                    (int)(displayRectangle.width() * 0.9f)
            );
        }

        Button no_Button = (Button) dialog.findViewById(R.id.cancel_btn_dlg);
        no_Button.setVisibility(View.GONE);
        Button yes_Button = (Button) dialog.findViewById(R.id.apply_btn_dlg);

        yes_Button.setText(getString(R.string.ok));
        yes_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        no_Button.setText(getString(R.string.cancel));
        no_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        TextView caption = (TextView) dialog.findViewById(R.id.caption_text);

        caption.setText(getString(R.string.double_point_message2));
        dialog.show();

    }

    /**
     * Closes one layer per call: the sort panel first, then the selection. Returns true when
     * something was closed so the caller can stop there, and false when there was nothing to
     * close. Must only be called after onCreateView has run, because sortLayout is read without a
     * null check.
     */
    public boolean hideSortLayout() {
        if (sortLayout.getVisibility() == View.VISIBLE) {
            slideDown(sortLayout);
            return true;
        }

        if (selectMode) {
            selectMode = false;
            selectedItems.clear();
            pointsAdapter.notifyDataSetChanged();
            return true;
        }

        return false;

    }

    public int getTravelId() {
        return id;
    }


    /**
     * Inner class so that rows can read and change the fragment's selection, select mode,
     * highlight id and travel. It starts activities through the fragment, so their results come
     * back to this fragment's onActivityResult.
     */
    public class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.PointsViewHolder> {

        /**
         * The only view type; getItemViewType returns it for every position.
         */
        private final int RV_ITEM = 1;

        /**
         * The same ArrayList object as travelPoints; the fragment changes it and then notifies
         * this adapter.
         */
        private ArrayList<TravelPoint> pointList;

        public class PointsViewHolder extends RecyclerView.ViewHolder {

            TextView dateText;
            TextView nameText;
            TextView statusText;
            ImageView previewImage;
            CardView cv;

            PointsViewHolder(View view) {

                super(view);

                dateText = (TextView) view.findViewById(R.id.point_date_text);
                nameText = (TextView) view.findViewById(R.id.point_name_text);
                previewImage = (ImageView) view.findViewById(R.id.preview_image);
                statusText = (TextView) view.findViewById(R.id.point_status_text);
                cv = (CardView) view.findViewById(R.id.point_cardview);

                // Outside select mode a tap opens the point; inside it, a tap toggles the row. A
                // tap never enters select mode, only a long press does.
                cv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!selectMode) {

                            int position = getAdapterPosition();
                            // A row being removed or not yet laid out reports NO_POSITION, and
                            // opening it is skipped.
                            if (position == RecyclerView.NO_POSITION) return;

                            Intent intent = new Intent(getContext(),
                                    PointActivity.class);

                            // The point is cloned and its thumbnail cleared before JSON
                            // serialisation, so the Intent does not carry the thumbnail string and
                            // the listed point stays unchanged. The travel id travels with it.
                            TravelPoint pt = pointList.get(position)
                                    .clone();
                            pt.setThumbnail(null);

                            intent.putExtra("point", new Gson().toJson(pt));
                            intent.putExtra("id", id);

                            startActivityForResult(intent,
                                    POINT_REQUEST);

                        } else {
                            int position = getAdapterPosition();

                            if (position != RecyclerView.NO_POSITION) {
                                // Toggling recolours the card at once instead of rebinding the
                                // row. The darker grey marks a selected row and the lighter
                                // translucent grey an unselected one.
                                if (!selectedItems.get(position)) {
                                    cv.setCardBackgroundColor(Color.parseColor("#868686"));
                                    selectedItems.append(position, true);
                                } else {
                                    cv.setCardBackgroundColor(Color.parseColor("#44868686"));
                                    selectedItems.delete(position);
                                }
                            }

                            // Deselecting the last row ends select mode, so the next tap opens a
                            // point again.
                            if (selectedItems.size() == 0) selectMode = false;

                        }

                    }
                });

                // Long press toggles the row and then sets select mode from whether anything
                // remains selected. It also clears the highlight id, so rows bound later lose the
                // highlight colour.
                cv.setOnLongClickListener(new View.OnLongClickListener() {


                    @Override
                    public boolean onLongClick(View v) {

                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            pointId = 0;
                            if (!selectedItems.get(position)) {
                                cv.setCardBackgroundColor(Color.parseColor("#868686"));
                                selectedItems.append(position, true);
                            } else {
                                cv.setCardBackgroundColor(Color.parseColor("#44868686"));
                                selectedItems.delete(position);
                            }
                        }

                        if (selectedItems.size() == 0) selectMode = false;
                        else selectMode = true;

                        return true;
                    }
                });
            }
        }

        public PointsAdapter(ArrayList<TravelPoint> list) {
            pointList = list;
        }


        @Override
        public PointsViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.point_item_layout, parent, false);

            return new PointsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PointsViewHolder holder, int position) {

            // Guards against binding while the list is empty, for example between a clear and the
            // notify that follows it.
            if (pointList.size() == 0) return;

            // The colour is chosen in two passes: this sets the selection colour, and the check
            // further down can then replace it with the highlight colour.
            if (selectedItems.get(position)) {
                holder.cv.setCardBackgroundColor(Color
                        .parseColor("#868686"));
            } else {
                holder.cv.setCardBackgroundColor(Color
                        .parseColor("#44868686"));
            }

            TravelPoint point = pointList.get(position);

            // An empty name shows the placeholder text; a null name would throw here.
            if (point.getNamePoint().equals("")) {
                holder.nameText.setText(getString(R.string.noname_point));
            } else holder.nameText.setText(point.getNamePoint());

            // Expects mDate to be at least 8 characters and mTime at least 6; shorter strings make
            // substring throw. Date characters abcdefgh become "abcd-ef-gh", and time characters
            // uvwxyz become "uv:wx:yz".
            String nDate = (point.getmDate().substring(0, 4) + "-")
                    + (point.getmDate().substring(4, 6) + "-")
                    + (point.getmDate().substring(6, 8) + " ")
                    + (point.getmTime().substring(0, 2) + ":")
                    + (point.getmTime().substring(2, 4) + ":")
                    + (point.getmTime().substring(4, 6));

            holder.dateText.setText(nDate);

            // A send id of 0 shows the not-sent label; any other value shows the sent label.
            if (point.getSendId() == 0) {
                holder.statusText.setText(getString(R.string.nosend_point));
            } else
                holder.statusText.setText(getString(R.string.send_point));

            // The highlight beats selection: a row that is both selected and highlighted gets the
            // highlight colour. A selected row that is not highlighted keeps the darker grey set
            // above.
            if (pointId != 0 && point.getId() == pointId) {
                holder.cv.setCardBackgroundColor(Color.parseColor("#99868686"));
            } else if (!selectedItems.get(position))
                holder.cv.setCardBackgroundColor(Color.parseColor("#44868686"));

            // Type 3 is a photo point. The photo icon is shown first and kept when the point has
            // no image file name, or when neither the file nor a thumbnail is available.
            if (point.getPointType() == 3) {
                holder.previewImage.setImageResource(R.drawable.point_photo);
                if (!point.getImageFile().equals("")) {

                    // TravelManager resolves the image file from the travel and the point;
                    // currentTravel is passed even when it is null.
                    File img = travelManager.getImageFile(currentTravel, point);

                    if (img != null && img.exists()) {
                        float widthSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72.0f, getResources().getDisplayMetrics());
                        float heightSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72.0f, getResources().getDisplayMetrics());

                        RequestBuilder<Drawable> request = Glide.with(getActivity())
                                .load(img)
                                .centerCrop();
                        // Glide loads the file centre-cropped with disk caching turned off, so
                        // each bind reads the current file from storage.
                        request.diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(holder.previewImage);
                    } else if (point.getThumbnail() != null && !point.getThumbnail().equals("")) {
                        // Used only when the local file is missing: the stored thumbnail string is
                        // turned into the preview through TravelManager.
                        TravelManager.stringToBitmap(getActivity(), point.getThumbnail(), holder.previewImage);
                    }

                }
            }

            // Type 1 points use the plain point icon.
            if (point.getPointType() == 1) {
                holder.previewImage.setImageResource(R.drawable.point);
            }

            // Type 2 points show an icon picked by code. The text icon is set first and stays for
            // codes that match no case, such as 9 or 28.
            if (point.getPointType() == 2) {

                int icon = point.getIconPoint();
                holder.previewImage.setImageResource(R.drawable.point_text);
                switch (icon) {
                    case 1:
                        holder.previewImage.setImageResource(R.drawable.mm_20_red);
                        break;

                    case 2:
                        holder.previewImage.setImageResource(R.drawable.mm_20_blue);
                        break;

                    case 3:
                        holder.previewImage.setImageResource(R.drawable.mm_20_yellow);
                        break;

                    case 4:
                        holder.previewImage.setImageResource(R.drawable.mm_20_white);
                        break;

                    case 5:
                        holder.previewImage.setImageResource(R.drawable.mm_20_orange);
                        break;

                    case 6:
                        holder.previewImage.setImageResource(R.drawable.mm_20_purple);
                        break;

                    case 7:
                        holder.previewImage.setImageResource(R.drawable.mm_20_green);
                        break;

                    case 8:
                        holder.previewImage.setImageResource(R.drawable.mm_20_black);
                        break;

                    case 12:
                        holder.previewImage.setImageResource(R.drawable.konus_red);
                        break;

                    case 13:
                        holder.previewImage.setImageResource(R.drawable.konus_red_white);
                        break;

                    case 14:
                        holder.previewImage.setImageResource(R.drawable.palatka);
                        break;

                    case 15:
                        holder.previewImage.setImageResource(R.drawable.bad);
                        break;

                    case 16:
                        holder.previewImage.setImageResource(R.drawable.elka);
                        break;

                    case 17:
                        holder.previewImage.setImageResource(R.drawable.food);
                        break;

                    case 18:
                        holder.previewImage.setImageResource(R.drawable.petrol);
                        break;

                    case 19:
                        holder.previewImage.setImageResource(R.drawable.dps);
                        break;

                    case 20:
                        holder.previewImage.setImageResource(R.drawable.flag_red);
                        break;

                    case 21:
                        holder.previewImage.setImageResource(R.drawable.flag_blue);
                        break;

                    case 22:
                        holder.previewImage.setImageResource(R.drawable.flag_yellow);
                        break;

                    case 23:
                        holder.previewImage.setImageResource(R.drawable.flag_pink);
                        break;

                    case 24:
                        holder.previewImage.setImageResource(R.drawable.flag_orange);
                        break;

                    case 25:
                        holder.previewImage.setImageResource(R.drawable.flag_purple);
                        break;

                    case 26:
                        holder.previewImage.setImageResource(R.drawable.flag_green);
                        break;

                    case 27:
                        holder.previewImage.setImageResource(R.drawable.dom);
                        break;

                    case 29:
                        holder.previewImage.setImageResource(R.drawable.klad);
                        break;

                    case 30:
                        holder.previewImage.setImageResource(R.drawable.klad2);
                        break;

                    case 31:
                        holder.previewImage.setImageResource(R.drawable.lyzhnik);
                        break;

                    case 32:
                        holder.previewImage.setImageResource(R.drawable.peshehod);
                        break;

                    case 33:
                        holder.previewImage.setImageResource(R.drawable.plyazh);
                        break;

                    case 34:
                        holder.previewImage.setImageResource(R.drawable.samolet);
                        break;

                    case 35:
                        holder.previewImage.setImageResource(R.drawable.velik);
                        break;

                    case 36:
                        holder.previewImage.setImageResource(R.drawable.vigvam);
                        break;

                    case 37:
                        holder.previewImage.setImageResource(R.drawable.v_lyzhnik);
                        break;

                    case 38:
                        holder.previewImage.setImageResource(R.drawable.yakor);
                        break;

                    case 39:
                        holder.previewImage.setImageResource(R.drawable.shop);
                        break;

                    case 40:
                        holder.previewImage.setImageResource(R.drawable.ancientmonument);
                        break;

                    case 41:
                        holder.previewImage.setImageResource(R.drawable.parking);

                    default:
                        break;
                }
            }

        }

        @Override
        public int getItemCount() {
            // Returns the list size; an empty list gives 0.
            return (pointList.size() != 0) ? pointList.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {

            // Returns RV_ITEM for every row; the value from the superclass is discarded.
            super.getItemViewType(position);

            return RV_ITEM;
        }
    }

    /**
     * Compares j against i, so later dates come first, and equal dates put the later time first
     * (time compared ignoring case). With the fixed-width digit strings the binder expects, string
     * order matches chronological order.
     */
    public static class DateUpComp implements Comparator<TravelPoint> {

        @Override
        public int compare(TravelPoint i, TravelPoint j) {
            int idate = 0;
            if (j.getmDate().compareTo(i.getmDate()) == 0) {
                //check time if date equals
                idate = j.getmTime().compareToIgnoreCase(i.getmTime());
            } else idate = j.getmDate().compareTo(i.getmDate());

            return idate;
        }
    }

    /**
     * The mirror of DateUpComp: compares i against j, so the earliest date and time come first.
     */
    public static class DateDownComp implements Comparator<TravelPoint> {

        @Override
        public int compare(TravelPoint i, TravelPoint j) {
            int idate = 0;
            if (j.getmDate().compareTo(i.getmDate()) == 0) {
                //check time if date equals
                idate = i.getmTime().compareToIgnoreCase(j.getmTime());
            } else idate = i.getmDate().compareTo(j.getmDate());

            return idate;
        }
    }

    /**
     * Orders names A to Z ignoring case; empty names sort before all others.
     */
    public static class NameUpComp implements Comparator<TravelPoint> {

        @Override
        public int compare(TravelPoint i, TravelPoint j) {

            return i.getNamePoint().compareToIgnoreCase(j.getNamePoint());

        }
    }

    /**
     * Orders names Z to A ignoring case; empty names sort last.
     */
    public static class NameDownComp implements Comparator<TravelPoint> {

        @Override
        public int compare(TravelPoint i, TravelPoint j) {

            return j.getNamePoint().compareToIgnoreCase(i.getNamePoint());

        }
    }

    /**
     * Higher type codes come first, so photo points (3) precede icon points (2), which precede
     * plain points (1). Points of the same type are ordered by name A to Z, ignoring case.
     */
    public static class TypeComp implements Comparator<TravelPoint> {

        @Override
        public int compare(TravelPoint i, TravelPoint j) {
            Integer iType = i.getPointType();
            Integer jType = j.getPointType();
            int itype = 0;
            // When i's type is greater, compareTo gives 1 and the result is -1, placing i first;
            // any other difference gives 1.
            if (iType.compareTo(jType) == 0) {
                //check name if types equals
                itype = i.getNamePoint().compareToIgnoreCase(j.getNamePoint());
            } else if (iType.compareTo(jType) == 1) {
                itype = -1;
            } else
                itype = 1;

            return itype;

        }
    }

    /**
     * Asks for delete confirmation. Yes needs a network connection and then passes the whole list
     * with the selection to the model. The selection keys are positions in travelPoints' current
     * order, so the list must not be re-sorted between selecting and confirming. The counts come
     * back through the delete observer.
     */
    public void deleteDialog() {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialogLayoutView = inflater.inflate(R.layout.dlg_two_buttons, null, false);

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dialog.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(dialogLayoutView);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        // Sized the same way as the other dialogs: from the visible frame's width, with no change
        // for other orientations.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialog.getWindow().setLayout(
                    (int)(displayRectangle.width() * 0.7f),
                    (int)(displayRectangle.width() * 0.5f)
            );
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialog.getWindow().setLayout(
                    (int)(displayRectangle.width() * 0.9f),
                    (int)(displayRectangle.width() * 0.9f)
            );
        }

        Button no_Button = (Button) dialog.findViewById(R.id.cancel_btn_dlg);
        Button yes_Button = (Button) dialog.findViewById(R.id.apply_btn_dlg);

        yes_Button.setText(getString(R.string.yes));
        yes_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean internet = CustomTools.haveNetworkConnection(getContext(), "Point editor");

                if (!internet) {
                    CustomTools.ShowToast(getContext(), getString(R.string.no_internet_connection));
                    Logger.i("Point editor", "Start of points delete. No internet connection", true);
                    dialog.dismiss();
                } else {
                    Logger.i("Point editor", "Start of points delete", true);
                    // The selection is left in place here; the delete observer clears it once the
                    // model reports its result.
                    if (statModel != null) statModel.deletePoint(travelPoints, selectedItems);

                    dialog.dismiss();
                }
            }
        });

        no_Button.setText(getString(R.string.no));
        no_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Declining also drops the selection. Back only closes the dialog, because the
                // cancel listener is empty, so the selection survives.
                selectedItems.clear();
                selectMode = false;
                if (pointsAdapter != null) pointsAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        TextView caption = (TextView) dialog.findViewById(R.id.caption_text);
        caption.setText(getString(R.string.image_del_warning));
        dialog.show();

    }

    /**
     * Asks for upload confirmation. Yes needs a network connection, gathers the selected points
     * still eligible for sending, and starts the upload through the model with the running-task
     * flag set. The result arrives in the getSendPointsResult observer.
     */
    public void sendDialog() {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialogLayoutView = inflater.inflate(R.layout.dlg_two_buttons, null, false);

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dialog.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(dialogLayoutView);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialog.getWindow().setLayout(
                    (int)(displayRectangle.width() * 0.7f),
                    (int)(displayRectangle.width() * 0.5f)
            );
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialog.getWindow().setLayout(
                    (int)(displayRectangle.width() * 0.9f),
                    (int)(displayRectangle.width() * 0.9f)
            );
        }

        Button no_Button = (Button) dialog.findViewById(R.id.cancel_btn_dlg);
        Button yes_Button = (Button) dialog.findViewById(R.id.apply_btn_dlg);

        yes_Button.setText(getString(R.string.yes));
        yes_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean internet = CustomTools.haveNetworkConnection(getContext(), "Point editor");

                if (!internet) {
                    CustomTools.ShowToast(getContext(), getString(R.string.no_internet_connection));
                    Logger.i("Point editor", "Start of points delete. No internet connection", true);
                    dialog.dismiss();
                } else {
                    Logger.i("Point editor", "Start of points delete", true);
                    // Walks travelPoints by index, because selection keys are positions in the
                    // list's current order.
                    List<TravelPoint> points = new ArrayList<>();
                    for (int i = 0; i < travelPoints.size(); i++) {
                        if (selectedItems.get(i)) {
                            // Only points with a site id of 0 or less are sent; rows with a
                            // positive site id are skipped even when selected.
                            if (travelPoints.get(i).getSiteid() <= 0) {
                                points.add(travelPoints.get(i));
                            }
                        }
                    }

                    // When every selected point is skipped, a toast reports that there is nothing
                    // to send and the model is not called.
                    if (points.size() != 0) {
                        statModel.getTaskStart().setValue(true);
                        statModel.sendPoints(travelManager, currentTravel, points);
                    } else
                        CustomTools.ShowToast(getContext(), getString(R.string.no_unsended_points));

                    dialog.dismiss();
                }
            }
        });

        no_Button.setText(getString(R.string.no));
        no_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItems.clear();
                selectMode = false;
                if (pointsAdapter != null) pointsAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        TextView caption = (TextView) dialog.findViewById(R.id.caption_text);
        caption.setText(getString(R.string.image_send_warning));
        dialog.show();

    }
}
