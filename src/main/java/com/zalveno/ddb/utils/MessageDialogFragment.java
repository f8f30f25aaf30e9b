/*
 * Shows an alert dialog whose title, message and button texts are read back from the fragment
 * arguments that newInstance stores. A button appears only if its text was given. Each click is
 * sent to the host activity through OnMessageDialogListener with the request code and the caller's
 * bundle. Keeping everything in arguments lets the framework recreate the fragment with the same
 * content.
 */
package com.zalveno.ddb.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

	/**
	 * Positive button only; the negative and neutral texts are null, so their keys are never
	 * stored and those buttons are not built.
	 */
	public static MessageDialogFragment newInstance(int requestCode, String title, 
			String message, String positiveButton, Bundle userArgs) {
		return newInstance(requestCode, title, message, positiveButton, null, null, userArgs);
	}
	
	/**
	 * Positive and negative buttons; the neutral text is null and so left out.
	 */
	public static MessageDialogFragment newInstance(int requestCode, String title, 
			String message, String positiveButton, String negativeButton, Bundle userArgs) {
		return newInstance(requestCode, title, message, positiveButton, negativeButton, null, userArgs);
	}

	/**
	 * A null button text leaves its key out, and onCreateDialog tests containsKey, so null means
	 * no button while an empty string still gives a button with a blank label; a null userArgs
	 * reaches the listener as null.
	 */
	public static MessageDialogFragment newInstance(int requestCode, String title, 
			String message, String positiveButton, String negativeButton, String neutralButton, Bundle userArgs) {
		MessageDialogFragment f = new MessageDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt("dialog_result_code", requestCode);
		args.putString("dialog_title", title);
		args.putString("dialog_message", message);
		if ( positiveButton != null ) args.putString("dialog_positive_text", positiveButton );
		if ( negativeButton != null ) args.putString("dialog_negative_text", negativeButton );
		if ( neutralButton != null ) args.putString("dialog_neutral_text", neutralButton );
		args.putBundle("dialog_user_args", userArgs);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Checking here makes a wrong host fail at attach time, which keeps the casts in the click
	    // handlers below valid.
	    if ( !(activity instanceof OnMessageDialogListener) )
	        throw new ClassCastException("Calling activity must implement OnMessageDialogListener!");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(getArguments().getString("dialog_title"));
	    builder.setMessage(getArguments().getString("dialog_message"));
	    
	    if ( getArguments().containsKey("dialog_positive_text") ) {
		    builder.setPositiveButton(getArguments().getString("dialog_positive_text"), 
		    new DialogInterface.OnClickListener() {
	                // getActivity is read at click time, so the activity attached at that moment
	                // gets the click, for example after the fragment is recreated.
	                public void onClick(DialogInterface dialog, int which ) {
		            // Send the positive click back to the Activity
	                     ((OnMessageDialogListener)getActivity()).onPositiveClick(getArguments().getInt("dialog_result_code"), getArguments().getBundle("dialog_user_args"));
	                }
		    });
	    }
	    
	    if ( getArguments().containsKey("dialog_neutral_text") ) {
		    builder.setNeutralButton(getArguments().getString("dialog_neutral_text"), 
		    new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which ) {
		            // Send the neutral click back to the Activity
	                     ((OnMessageDialogListener)getActivity()).onNeutralClick(getArguments().getInt("dialog_result_code"), getArguments().getBundle("dialog_user_args"));
	                }
		    });
	    }
	    
	    if ( getArguments().containsKey("dialog_negative_text") ) {
		    // Send the negative click back to the Activity
		    builder.setNegativeButton(getArguments().getString("dialog_negative_text"),
		    new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                   ((OnMessageDialogListener)getActivity()).onNegativeClick(getArguments().getInt("dialog_result_code"), getArguments().getBundle("dialog_user_args"));
	                }
		    });
	    }
	    
	    return builder.create();
	}

	/**
	 * The request code lets one activity tell several dialogs apart; the bundle is the userArgs
	 * given to newInstance, or null.
	 */
	public interface OnMessageDialogListener {
		public void onPositiveClick(int requestCode, Bundle args);
		public void onNeutralClick(int requestCode, Bundle args);
		public void onNegativeClick(int requestCode, Bundle args);
	}
		
}
