/*
 * Builds and shows the app's AlertDialog prompts, each as a static method that takes a Context,
 * sets title, message, icon and buttons on a builder, calls show() and returns at once, while the
 * button listeners run later on user input. Several listeners write flags into the shared
 * preferences in Main.savedData and commit them; in ConfirmChangesDialog this happens before
 * Main.updateroster is called. Other listeners hand off to other apps through intents: the store
 * page, the package uninstaller, the pro app's launcher, or a mail chooser carrying a roster file
 * written to external storage.
 */
package com.raldatix.DroidAIMSlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.raldatix.DroidAIMSpro.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class Dialogs {

	/**
	 * Offers the pro version; the positive button opens the store page from the url_play_pro
	 * string resource and then cancels the dialog, and the negative button only cancels it.
	 */
	static void GetPROdialog(Context c) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
		 
        // Setting Dialog Title
		alertDialog.setTitle("DroidAIMS PRO");
 
        // Setting Dialog Message
		alertDialog.setMessage(c.getString(R.string.getprodialog));
 
        // Setting Icon to Dialog
		alertDialog.setIcon(R.drawable.play_logo);
 
        // Setting Positive Button
		alertDialog.setPositiveButton("buy app", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		// ACTION_VIEW on the parsed URL lets the system pick whichever installed app
        		// handles the link, such as a browser or the store app.
        		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(R.string.url_play_pro)));
        		c.startActivity(marketIntent);
        		dialog.cancel();
        	}
        });
 
        // Setting Negative Button
		alertDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        });
        
        // Showing Alert Message
		alertDialog.show();
	}
	
	/**
	 * Shows a single "continue" button, so Main.updateroster runs only when that button is
	 * pressed; closing the dialog another way, for example with the back key, leaves the roster
	 * untouched.
	 */
	static void FreeTestDialog(Context c) {
		//shows dialog to confirm that version is still used for testing
		final Context cx = c;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
		 
        // Setting Dialog Title
		alertDialog.setTitle("DroidAIMS PRO");
 
        // Setting Dialog Message
		alertDialog.setMessage(R.string.freetestdialog);
 
        // Setting Icon to Dialog
		alertDialog.setIcon(R.drawable.play_logo);
 
        // Setting Positive Button
		alertDialog.setPositiveButton("continue", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		Main.updateroster(cx);
        	}
        });
        
        // Showing Alert Message
		alertDialog.show();
	}
	
	/**
	 * The resource text comes first, then a "### Debug Message ###" header, then the caller's
	 * serviceprogresstext, so the raw progress text reaches the user unchanged.
	 */
	static void CertificateDialog(Context c, String serviceprogresstext) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
		 
        // Setting Dialog Title
		alertDialog.setTitle("IOException");
 
        // Setting Dialog Message
		alertDialog.setMessage(c.getString(R.string.certificatedialog) + 
				"\n\n### Debug Message ###\n" + serviceprogresstext);
 
        // Setting Icon to Dialog
		alertDialog.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
 
        // Setting Positive Button
		alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        });
        
        // Showing Alert Message
		alertDialog.show();
	}
	
	/**
	 * Information only: the single button cancels the dialog and nothing is stored.
	 */
	static void NoChanges2ConfirmDialog(Context c) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
		 
        // Setting Dialog Title
		alertDialog.setTitle("Confirm Changes");
 
        // Setting Dialog Message
		alertDialog.setMessage(R.string.nochanges2confirmdialog);
 
        // Setting Icon to Dialog
		alertDialog.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
 
        // Setting Positive Button
		alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        });
        
        // Showing Alert Message
		alertDialog.show();
	}
	
	/**
	 * Asks the user to confirm changes; only the confirm button stores the "confirmchanges" flag
	 * and refreshes the roster, while cancel leaves both untouched.
	 */
	static void ConfirmChangesDialog(Context c) {
		final Context cx = c;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
		 
        // Setting Dialog Title
		alertDialog.setTitle("Confirm Changes");
 
        // Setting Dialog Message
		alertDialog.setMessage(c.getString(R.string.confirmchangesdialog));
 
        // Setting Icon to Dialog
		alertDialog.setIcon(android.R.drawable.ic_menu_upload);
 
        // Setting Positive Button
		alertDialog.setPositiveButton("confirm", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		SharedPreferences.Editor sp_editor = Main.savedData.edit();
        		sp_editor.putBoolean("confirmchanges", true);
        		// commit() writes synchronously, so the flag is already stored when
        		// Main.updateroster runs on the next line.
        		sp_editor.commit();
        		
        		Main.updateroster(cx);
        	}
        });
        
        // Setting Negative Button
		alertDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        });
        
        // Showing Alert Message
		alertDialog.show();
	}
	
	/**
	 * Generic message box for any caller-supplied title and text; the button only cancels the
	 * dialog.
	 */
	static void OkDialog(Context c, String sTitle, String sText) {
		//shows information dialog with ok button and no further action
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
 
        // Setting Dialog Title
        alertDialog.setTitle(sTitle);
 
        // Setting Dialog Message
        alertDialog.setMessage(sText);
 
        // Setting Ok Button
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.cancel();
            }
        });
        
        alertDialog.show();
	}
	
	/**
	 * Offers to remove the non-pro package; the positive button starts the system uninstall flow,
	 * which asks the user again before anything is removed.
	 */
	static void DeinstalNonProDialog(Context c) {
		final Context cx = c;
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
		 
        // Setting Dialog Title
		alertDialog.setTitle("DroidAIMS PRO");
 
        // Setting Dialog Message
		alertDialog.setMessage(c.getString(R.string.deinstalnonprodialog));
 
        // Setting Icon to Dialog
		alertDialog.setIcon(android.R.drawable.ic_menu_upload);
 
        // Setting Positive Button
		alertDialog.setPositiveButton("uninstall", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		// ACTION_DELETE expects a "package:" URI, and fromParts builds it from the package
        		// name with no fragment.
        		Uri URI_nonPRO = Uri.fromParts("package", "com.raldatix.DroidAIMS", null);
        		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, URI_nonPRO);
        		cx.startActivity(uninstallIntent);
        	}
        });
        
        // Setting Negative Button
		alertDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        });
        
        // Showing Alert Message
		alertDialog.show();
	}
	
	/**
	 * Reuses the deinstalnonprodialog message; its positive button starts the pro package through
	 * the launcher intent the package manager reports for it.
	 */
	static void Switch2ProDialog(Context c) {
		final Context cx = c;
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
		 
        // Setting Dialog Title
		alertDialog.setTitle("switch to 'PRO' version");
 
        // Setting Dialog Message
		alertDialog.setMessage(c.getString(R.string.deinstalnonprodialog));
 
        // Setting Icon to Dialog
		alertDialog.setIcon(android.R.drawable.ic_menu_upload);
 
        // Setting Positive Button
		alertDialog.setPositiveButton("uninstall", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
				Intent LaunchIntent = cx.getPackageManager().getLaunchIntentForPackage("com.raldatix.DroidAIMSpro");
				// FLAG_ACTIVITY_CLEAR_TOP closes any activities above the target if it is already
				// running in the task, so it comes to the front instead of stacking a second copy.
				LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				cx.startActivity(LaunchIntent);
        	}
        });
        
        // Setting Negative Button
		alertDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        });
        
        // Showing Alert Message
		alertDialog.show();
	}
	
	/**
	 * Asks the user to mail the stored roster for debugging, unless "bNeverSendSchedule" is set,
	 * in which case only a warning toast appears. The email button writes the roster to a file and
	 * then opens a mail chooser with it attached; "never" stores the flag so later calls go
	 * straight to the toast.
	 */
	static void sendSchedule(Context c) {
		final Context cx = c;
		
		boolean bNever = Main.savedData.getBoolean("bNeverSendSchedule", false);
		
		if (!bNever) {
			// When no error text is stored, "no errors recorded." is used; the same string appears
			// both in the dialog and in the mail body.
			String processroster_err = Main.savedData.getString("processroster_err", "no errors recorded.");
			String DialogText = cx.getString(R.string.sendrosterdialog);
			DialogText += "\r\n\r\nRecorded Errors:\r\n" + processroster_err;
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(cx);
			 
	        // Setting Dialog Title
			alertDialog.setTitle("Support DroidAIMS");
	 
	        // Setting Dialog Message
			alertDialog.setMessage(DialogText);
	 
	        // Setting Icon to Dialog
			alertDialog.setIcon(android.R.drawable.ic_menu_upload);
	 
	        // Setting Positive Button: save the roster to a file and mail it
			alertDialog.setPositiveButton("email", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	        		// Stays null if writing the file fails, which skips the mail step below.
	        		Uri file_uri = null;
	        		
					try {
						long timestamp;
						String sTimeStamp;
						String sFilename;
						String sAirline = Main.savedData.getString("airline", "airline");
						timestamp = Main.savedData.getLong("timestamp", 0);
						// The stored millisecond timestamp (0 when absent) is formatted with the
						// pattern yy-MM-dd_HHmm_, so the name becomes
						// "debug_<airline>_<yy-MM-dd_HHmm_>.htm", with an underscore left just
						// before the extension.
						sTimeStamp = new SimpleDateFormat("yy-MM-dd_HHmm_").format(timestamp);
						
						sFilename = "debug_" + sAirline + "_" + sTimeStamp + ".htm";
						
						File fDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/DroidAIMS/");
						// The result of mkdirs is ignored; it returns false when the folder
						// already exists, and that case is fine here.
						fDirectory.mkdirs();

						File fFile = new File(fDirectory, sFilename);
						
						// An older file with the same name is removed first; the writer below also
						// opens with append set to false, so the old content never survives.
						if (fFile.exists()) {
							fFile.delete();
						}
								
						// Reads the "roster_utc" entry, while ExportRoster saves the "roster"
						// entry.
						String html_roster = Main.savedData.getString("roster_utc", "No roster stored.");
						BufferedWriter buf = new BufferedWriter(new FileWriter(fFile, false));
						// The finally block closes the writer even if write throws; the
						// IOException still reaches the outer catch, so file_uri is never set.
						try {
						buf.write(html_roster);
						} finally {
						buf.close();
						}
						
						file_uri = Uri.fromFile(fFile);
						Log.d("SaveRoster", "file_uri: " + file_uri.toString());
						
					} catch (IOException e) {
						Toast.makeText(cx, "Error: Could not save .htm file", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					};
					
	                //send email with the saved file attached
					if (file_uri != null){
						// Appends app name, version name and version number to the mail text so
						// each report identifies the build it came from.
						String sVersion = "\r\n\r\n - " + Main.APP_NAME + " v" + Main.versionName +" c" + Main.versionNumber + " - ";
	                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
	                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@app-feedback.example"});
	                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DroidAIMS - debug schedule");
	                    emailIntent.putExtra(Intent.EXTRA_TEXT, "attached is a schedule for debugging.\r\n\r\nErrorMessage:\r\n" + processroster_err + sVersion);
	                    emailIntent.putExtra(Intent.EXTRA_STREAM, file_uri);
	                    emailIntent.setType("text/html");
	                    // createChooser always shows an app picker, even when a default mail app
	                    // is set.
	                    cx.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					}
	        	}
	        });
	        
	        // Setting Negative Button
			alertDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	        		dialog.cancel();
	        	}
	        });
			
			// Setting Neutral Button
			alertDialog.setNeutralButton("never", new DialogInterface.OnClickListener() {
	        	// Stores "bNeverSendSchedule" so later calls to sendSchedule show only the toast
	        	// and skip this dialog.
	        	public void onClick(DialogInterface dialog, int which) {
	        		//store to preferences that user does not want to receive this popup again.
	        		SharedPreferences.Editor sp_editor = Main.savedData.edit();
	        		sp_editor.putBoolean("bNeverSendSchedule", true);
	        		sp_editor.commit();
	        		
	        		dialog.cancel();
	        	}
	        });
	        
	        // Showing Alert Message
			alertDialog.show();
		} else {
			Toast.makeText(cx, "Problems analysing Schedule.\r\nUse Widget and Calendar with care!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both buttons clear "processrostercrash"; they differ only in whether "processroster" is
	 * stored as false (disable) or true (keep enabled).
	 */
	static void ProcessRosterCrashDialog(Context c) {
		final Context cx = c;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(cx);
		 
        // Setting Dialog Title
		alertDialog.setTitle("Problem Detected");
 
        // Setting Dialog Message
		alertDialog.setMessage(cx.getString(R.string.processrosterdialog));
 
        // Setting Icon to Dialog
		alertDialog.setIcon(android.R.drawable.ic_menu_upload);
 
        // Setting Positive Button
		alertDialog.setPositiveButton("disable feature", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		//store flags to preferences
        		SharedPreferences.Editor sp_editor = Main.savedData.edit();
        		sp_editor.putBoolean("processrostercrash", false);
        		sp_editor.putBoolean("processroster", false);
        		sp_editor.commit();
        		dialog.cancel();
        	}
        });
        
        // Setting Negative Button
		alertDialog.setNegativeButton("keep it enabled", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		SharedPreferences.Editor sp_editor = Main.savedData.edit();
        		sp_editor.putBoolean("processrostercrash", false);
        		sp_editor.putBoolean("processroster", true);
        		sp_editor.commit();
        		dialog.cancel();
        	}
        });
        
        // Showing Alert Message
		alertDialog.show();
		}
}
