/*
 * Requests storage and phone-state permissions and reacts to the outcome with dialogs.
 * showDialogToRequestPermission asks for all three under request code 1; the caller hands the
 * result to showDialogToRequestPermissionResult, which either shows a plain notice or, when no
 * rationale is due for any of the three, passes on to showDialogToLaunchSettings. That settings
 * dialog appears only for request code 1 with at least three results that are not all granted, and
 * its settings button opens this app's details screen.
 */
package com.renralia.joshige.ouji.en.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

public class PermissionManager {

	private static final String MESSAGE_OF_LAUNCH_SETTINGS = "Please go to your device settings and grant storage access in order to play this app.";
	private static final String MESSAGE_OF_REQUEST_PERMISSION_RESULT = "Access must be granted in order to play this app.";
	
	private static final String TITLE_OF_LAUNCH_SETTINGS = "Permission Error";

	private static final String NEGATIVE_OF_LAUNCH_SETTINGS = "To Settings";
	private static final String POSITIVE_OF_LAUNCH_SETTINGS = "Not now";
	private static final String POSITIVE_OF_REQUEST_PERMISSION_RESULT = "OK";
	
	/**
	 * Number of permissions requested; a result array shorter than this suppresses the settings
	 * dialog.
	 */
	private static final int MAX_PERMISSION = 3;
	
	/**
	 * Request code matched in showDialogToLaunchSettings; results under any other code never show
	 * that dialog.
	 */
	private static int PERMISSION_REQUEST_CODE = 1;
	
	/**
	 * 権限の要求を行う。
	 * @param context
	 */
	public static void showDialogToRequestPermission(final Activity context){
		ActivityCompat.requestPermissions(context, new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE
				},PERMISSION_REQUEST_CODE);
	}

	/**
	 * 権限要求の結果を処理する。
	 * @param context
	 * @param requestCode
	 * @param grantResults
	 */
	public static void showDialogToRequestPermissionResult(final Activity context,int requestCode,int[] grantResults){
		
			// shouldShowRequestPermissionRationale is false both for a permission the user chose
			// never to be asked about again and for a granted one; in the all-granted case the
			// settings dialog still stays hidden because checkPermissionGrantResults returns true.
			if(!(ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE)||
				ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)||
				ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_PHONE_STATE))){
				//すべてのパミッションで「今後表示しない」を選択されている
				showDialogToLaunchSettings(context, requestCode, grantResults);
			}else{
			// At least one permission can still be asked again here, and this notice is shown
			// without looking at grantResults.
			new AlertDialog.Builder(context)
	        .setMessage(MESSAGE_OF_REQUEST_PERMISSION_RESULT)
	        .setPositiveButton(POSITIVE_OF_REQUEST_PERMISSION_RESULT, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialogInterface, int i) {
	                        dialogInterface.dismiss();
	                    }
	                })
	        .create().show();
			 }
	}
	

	
	/**
	 * 設定画面遷移ダイアログを表示する。
	 * @param context
	 * @param requestCode
	 * @param grantResults
	 */
	public static void showDialogToLaunchSettings(final Activity context,int requestCode,int[] grantResults){
		// For example, code 1 with results {GRANTED, DENIED, GRANTED} shows the dialog, while code
		// 1 with all three granted, or a two-element array, shows nothing.
		if(PERMISSION_REQUEST_CODE ==requestCode && MAX_PERMISSION <= grantResults.length &&
		   !checkPermissionGrantResults(grantResults)){
	
			new AlertDialog.Builder(context)
	        .setTitle(TITLE_OF_LAUNCH_SETTINGS)
	        .setMessage(MESSAGE_OF_LAUNCH_SETTINGS)
	        .setNegativeButton(NEGATIVE_OF_LAUNCH_SETTINGS, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialogInterface, int i) {
	                	launchSettings(context);
	                    }
	                })
	        .setPositiveButton(POSITIVE_OF_LAUNCH_SETTINGS, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialogInterface, int i) {
	                        dialogInterface.dismiss();
	                    }
	                })
	        .create().show();
		}

	}
	/**
	 * 権限要求が同意されているか判定する。
	 * @param grantResults
	 * @return
	 */
	public static boolean checkPermissionGrantResults(int[] grantResults){
		// Returns true for an empty array, since no element is found that is not granted.
		boolean check = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                check = false;
                break;
            }
        }
        return check;
	}
	
	/**
	 * 権限の設定画面に遷移する。
	 * @param context
	 */
	public static void launchSettings(Activity context){
		final Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package URI points the details screen at this app's own entry.
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);	
	}

}
