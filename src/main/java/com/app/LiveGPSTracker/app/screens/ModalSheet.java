/*
 * Shows a Material bottom-sheet dialog whose whole content is the add-photo layout; the fragment
 * supplies only the view and adds no behavior.
 */
package com.app.LiveGPSTracker.app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.LiveGPSTracker.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ModalSheet extends BottomSheetDialogFragment  {

    public static final String TAG = "ModalSheet";
    private View mView ;

    // tell the dialog about the layout
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the inflated view to the dialog framework.
        mView  = inflater.inflate(R.layout.add_photo_modal_sheet_layout, container, false);
        return mView;
    }
}
