/*
 * Checks free space on a storage path and shows a non-cancelable dialog reporting how full that
 * storage is. newInstance stores the path, a result code and a caller bundle in the fragment
 * arguments; onCreateDialog reads them back, computes the usage percentage and a formatted free
 * size, and the OK button passes the result code and bundle to the host activity's
 * onPositiveClick. onAttach requires the host activity to implement OnMessageDialogListener.
 * hasEnoughSpace is static and works without any dialog.
 */
package com.zalveno.music;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalveno.ddb.utils.AppLog;
import com.zalveno.ddb.utils.MessageDialogFragment.OnMessageDialogListener;

public class StorageDialogFragment extends DialogFragment {
  
  /**
   * Values go into the arguments bundle rather than fields so they survive the fragment being
   * recreated.
   */
  public static StorageDialogFragment newInstance(int resultCode, String path, Bundle userArgs) {
    StorageDialogFragment instance = new StorageDialogFragment();
    Bundle args = new Bundle();
    args.putString("storage_dialog_path", path);
    args.putInt("dialog_result_code", resultCode);
    args.putBundle("dialog_user_args", userArgs);
    instance.setArguments(args);
    return instance;
  }
  
  /**
   * Requires strictly more free bytes than requested, so exactly the required amount gives false;
   * a path StatFs rejects is treated as having enough space.
   */
  public static boolean hasEnoughSpace(String path, long requiredBytes) {
    StatFs stats = null;
    try {
      stats = new StatFs(path);
    } catch (IllegalArgumentException iae) {
      // Assume there is enough space when the path can't be checked.
      return true;
    }
    
    AppLog.logInfo(StorageDialogFragment.class, "Total Bytes: " + getTotalBytesCompat(stats));
    AppLog.logInfo(StorageDialogFragment.class, "Available Bytes: " + getAvailableBytesCompat(stats));
    AppLog.logInfo(StorageDialogFragment.class, "Minimum Bytes: " + requiredBytes);
    
    return getAvailableBytesCompat(stats) > requiredBytes;
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Checking here makes a wrong host fail on attach instead of at the later cast in the OK
    // handler.
    if (!(activity instanceof OnMessageDialogListener)) {
      throw new ClassCastException("Calling activity must implement OnMessageDialogListener!");
    }
  }

  @TargetApi(18)
  private static long getAvailableBytesCompat(StatFs stats) {
    // Before API 18 the size comes from int block counts; casting the block size to long first
    // keeps the product from overflowing, since 1,000,000 blocks of 4096 bytes is 4,096,000,000,
    // beyond the int range.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return stats.getAvailableBlocks() * (long)stats.getBlockSize();
    } else {
      return stats.getAvailableBytes();
    }
  }
  
  @TargetApi(18)
  private static long getTotalBytesCompat(StatFs stats) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return stats.getBlockCount() * (long)stats.getBlockSize();
    } else {
      return stats.getTotalBytes();
    }
  }
  
  /**
   * Picks the largest unit the size reaches, with 1024 as the step: 1,572,864 bytes is below 1 GiB
   * but at least 1 MiB, so it is shown as 1.5 in the megabyte format.
   */
  private static String formatSize(Context context, long bytes) {
    if (bytes >= 1024 * 1024 * 1024) {
      return context.getString(R.string.fmt_storage_gbytes, bytes / (float)(1024 * 1024 * 1024));
    }
    if (bytes >= 1024 * 1024) {
      return context.getString(R.string.fmt_storage_mbytes, bytes / (float)(1024 * 1024));
    }
    if (bytes >= 1024) {
      return context.getString(R.string.fmt_storage_kbytes, bytes / (float)(1024));
    }
    
    return context.getString(R.string.fmt_storage_bytes, bytes);
  }
  
  @Override
  public Dialog onCreateDialog(Bundle args) {
    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
    View dialogView = getActivity().getLayoutInflater().inflate(R.layout.storage_dlg, null);
    adb.setView(dialogView);
    adb.setTitle(getActivity().getString(R.string.insufficient_storage));
    adb.setMessage(getActivity().getString(R.string.insufficient_storage_msg));
    
    StatFs stats = new StatFs(this.getArguments().getString("storage_dialog_path"));
    
    long availableBytes = StorageDialogFragment.getAvailableBytesCompat(stats);
    long totalBytes = StorageDialogFragment.getTotalBytesCompat(stats);
    
    TextView lblUsage = (TextView) dialogView.findViewById(R.id.lbl_usage);
    ProgressBar prgStorageInUse = (ProgressBar) dialogView.findViewById(R.id.prg_storage_in_use);
    
    // Used share as a whole percentage, truncated by the cast: total 8,000 and available 2,000
    // give 6,000 / 8,000 × 100 = 75. A total of zero gives NaN, which the int cast turns into 0.
    int usage = (int) ((float)(totalBytes - availableBytes) / totalBytes * 100);
    lblUsage.setText(getActivity().getString(R.string.fmt_storage_usage, usage, formatSize(getActivity(), availableBytes)));
    prgStorageInUse.setProgress(usage);
    
    // The result code and user bundle are read from the arguments at click time and handed to the
    // host activity.
    adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ((OnMessageDialogListener)getActivity()).onPositiveClick(getArguments().getInt("dialog_result_code"), getArguments().getBundle("dialog_user_args"));
      }
    });
    // With the dialog non-cancelable, back and outside touches do not close it; only the OK button
    // does.
    setCancelable(false);    
    return adb.create();
  }
}
