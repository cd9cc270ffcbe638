/*
 * Shows a point's description and lets the user edit it. The point and the TravelManager come from
 * the host PointActivity. The edit button either opens edit mode or, for one combination of the
 * point's send and site ids, asks the host for its resend dialog. OK writes the text into the
 * point and saves it through updateLocalPoint, while Cancel restores the stored text. The isEdit
 * flag drives the visibility of the text field and buttons, and it is saved in the instance state
 * so the mode survives recreation.
 */
package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.app.LiveGPSTracker.R;
import com.google.android.material.textfield.TextInputEditText;

public class DescFragment extends Fragment {
	private View mView;
	private Button editButton;
	private TextInputEditText descEdit;
	private Button okButton;
	private Button cancelButton;
	private LinearLayout editLayout;
	/**
	 * True while the OK/Cancel row is shown and the text field is enabled; saved and restored
	 * under the "isedit" key.
	 */
	private boolean isEdit = false;
	private TravelManager.TravelPoint point;
	private TravelManager travelManager;

	public static DescFragment newInstance(){
		return new DescFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState){
		mView = inflater.inflate(R.layout.desc_fragment_layout, container, false);
		// Restores the edit mode after recreation, before the views are set up to match it.
		if (savedInstanceState != null){
			isEdit = savedInstanceState.getBoolean("isedit");
		}

		if (getActivity() != null) {
			// Both casts require the host to be a PointActivity; any other host throws
			// ClassCastException.
			point = ((PointActivity) getActivity()).getPoint();
			travelManager = ((PointActivity) getActivity()).getTravelManager();
		}

		editButton = mView.findViewById(R.id.edit_button);
		okButton = mView.findViewById(R.id.ok_button);
		cancelButton = mView.findViewById(R.id.cancel_button);
		editLayout = mView.findViewById(R.id.edit_button_layout);
		descEdit = (TextInputEditText) mView.findViewById(R.id.desc_text);
		descEdit.setEnabled(isEdit);

		// The field, the OK/Cancel row and the edit button are kept in step with isEdit here and
		// in each click handler below.
		if (isEdit){
			editLayout.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.INVISIBLE);
		}else{
			editLayout.setVisibility(View.INVISIBLE);
			editButton.setVisibility(View.VISIBLE);
		}

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three cases: with both ids zero it enters edit mode and also hides the keyboard;
				// with only the send id set it shows the host's resend dialog and does not edit;
				// otherwise it enters edit mode and leaves the keyboard alone.
				if (point.getSendId() == 0 && point.getSiteid() == 0){
					isEdit = true;
					editLayout.setVisibility(View.VISIBLE);
					editButton.setVisibility(View.INVISIBLE);
					descEdit.setEnabled(isEdit);
					descEdit.requestFocus();
					// The caret goes to the end of the stored description, which matches the
					// field's text only while the two are in sync.
					descEdit.setSelection(point.getDescPoint().length());
					hideKeyboard(getActivity());
				}else if (point.getSendId() != 0 && point.getSiteid() == 0){
					((PointActivity)getActivity()).resendDialog();
				}else{
					isEdit = true;
					editLayout.setVisibility(View.VISIBLE);
					editButton.setVisibility(View.INVISIBLE);
					descEdit.setEnabled(isEdit);
					descEdit.requestFocus();
					descEdit.setSelection(point.getDescPoint().length());
				}
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the edited text into the point before the point is saved locally below.
				point.setDescPoint(descEdit.getText().toString());
				isEdit = false;
				descEdit.setEnabled(isEdit);
				editLayout.setVisibility(View.INVISIBLE);
				editButton.setVisibility(View.VISIBLE);
				// Saves locally under the id the host supplies.
				travelManager.updateLocalPoint(point, ((PointActivity)getActivity()).getId());
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Throws away the typed text by reloading the point's stored description.
				descEdit.setText(point.getDescPoint());
				isEdit = false;
				descEdit.setEnabled(isEdit);
				editLayout.setVisibility(View.INVISIBLE);
				editButton.setVisibility(View.VISIBLE);
			}
		});
		return mView;
	}

	@Override
	public void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putBoolean("isedit", isEdit);
	}

	public void setDescEdit(String string){
		if (getActivity() != null) {
			// Fetches the point again from the host so that a later OK writes into the point that
			// is current now.
			point = ((PointActivity) getActivity()).getPoint();
		}
		descEdit.setText(string);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Skipped in edit mode so that unsaved typing restored after recreation is not replaced by
		// the stored text.
		if (point != null && !isEdit) {
			descEdit.setText(point.getDescPoint());
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		hideKeyboard(getActivity());
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm =
				(InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = activity.getCurrentFocus();
		//If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
