/*
 * Lets the user export the current roster either as an .htm file holding the stored "roster"
 * preference or as a PNG screenshot of Main.vRootView, into a DroidAIMS folder on external
 * storage, and optionally passes the saved file on through a share chooser. onCreate restores the
 * last file name and the share flag from preferences, and each export button sets bOption, calls
 * doit and then finishes the activity. onDestroy writes the typed name and the share flag back.
 * Main.vRootView and Main.mWebView are read statically, so Main must have set them before this
 * activity is opened.
 */
package com.raldatix.DroidAIMSlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldatix.DroidAIMSpro.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class ExportRoster extends Activity {
	SharedPreferences savedData;
	String sDirectory;
	View vRootView;
	LinearLayout linlay;
	TextView tvSave;
	EditText etFilename;
	Button bHTM;
	Button bScreenshot;
	String sFilename;
	File fFile;
	File fDirectory;
	/**
	 * True exports the .htm roster, false the PNG screenshot; each button sets it just before
	 * calling doit.
	 */
	Boolean bOption = false;
	/**
	 * Mirrors the share checkbox; when true, doit opens a share chooser after saving and the
	 * buttons read "share" instead of "save".
	 */
	Boolean bShare = false;
	CheckBox cbShare;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SaveRoster", "onCreate");
		
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    setContentView(R.layout.saveroster);
	    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 
	    		android.R.drawable.ic_menu_share);
	    setTitle("Export Roster");
	    
	    InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
	    
	    //load initial filename
	    savedData = getSharedPreferences(Main.PREFS_FILE, Context.MODE_PRIVATE);
		// The name is stored without an extension, because doit adds ".htm" or ".png" only to
		// sFilename and never to the text field.
		sFilename = savedData.getString("rosterfilename", "filename");
	    sDirectory = Environment.getExternalStorageDirectory().toString() + "/DroidAIMS/";
	    // Screenshots capture this view held by Main, not this activity's own window.
	    vRootView = Main.vRootView;
	    
	    
	    linlay = (LinearLayout)findViewById(R.id.llSavce);
	    
	    TextView tvDirectory = (TextView)findViewById(R.id.tvDirectory);
	    tvDirectory.setText("path: " + sDirectory);
	    
	    
	    etFilename = (EditText)findViewById(R.id.etFilename);
	    etFilename.setText(sFilename);
	    
	    
	    tvSave = (TextView)findViewById(R.id.tvSave);
	    tvSave.setText("Take a screenshot of the current view or save the whole roster as .htm file. ");
	    
	    bShare = savedData.getBoolean("bShare", false);
	    
	    cbShare = (CheckBox)findViewById(R.id.cbShare);
	    cbShare.setChecked(bShare);
	    
	    bScreenshot = (Button)findViewById(R.id.bScreenshot);
	    bHTM = (Button)findViewById(R.id.bHTM);
	    setButtonText();
	    
	    
	    
	    //handle checkbox event
	    cbShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// arg1 is the new checked state; the button labels are updated at once to match it.
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				bShare = arg1;
				
				setButtonText();
			}
		});

	    //event handler to select function
	    bHTM.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				bOption = true;
				doit();
				// The activity closes right after doit even when saving failed; the error toast
				// still shows, since toasts outlive the activity.
				finish();
			}
		});
	    
	    bScreenshot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				bOption = false;
				doit();
				finish();
			}
		});
	}
	
	/**
	 * Saves the chosen export, then optionally shares it. For example, an empty name field with
	 * bOption false gives "roster.png" in the DroidAIMS folder. Either branch returns early on
	 * IOException, so the share step below runs only after a successful save.
	 */
	private void doit(){
		InputMethodManager imm = (InputMethodManager)getSystemService(
	    	      Context.INPUT_METHOD_SERVICE);
	    // Hides the soft keyboard left open by the file name field and moves focus to Main's web
	    // view before exporting.
	    imm.hideSoftInputFromWindow(etFilename.getWindowToken(), 0);
	    Main.mWebView.requestFocus();
	    
	    sFilename = etFilename.getText().toString();
	    if (sFilename.length() < 1)
	    	sFilename = "roster";

	    fDirectory = new File(sDirectory);
		fDirectory.mkdirs();
	    
	    if (bOption)
	    	sFilename += ".htm";
	    else
	    	sFilename += ".png";
	    
	    Log.d("SaveRoster", "saving under: " + sDirectory + sFilename);
	    fFile = new File(fDirectory, sFilename);
      if (bOption) {
		try {
			if (fFile.exists()) {
				Log.d("SaveRoster", "deleting existing file");
				fFile.delete();
			} 
			// After the delete above, createNewFile normally returns true; false means a file of
			// that name still exists, which is only logged.
			if (fFile.createNewFile())
				Log.d("SaveRoster", "new file created.");
			else
				Log.d("SaveRoster", "file still existing!");
			
            String html_roster = savedData.getString("roster", "No roster stored.");
            //write with explicit UTF-8 encoding so non-ASCII characters are kept
            BufferedWriter buf = new BufferedWriter(new OutputStreamWriter
            		(new FileOutputStream(fFile),"UTF-8"));
            try {
            buf.write(html_roster);
            } finally {
            buf.close();
            }
            
            Toast.makeText(this, "Roster saved successfully.\r\n" +
        	      "Filename: " + sDirectory + sFilename, 
        	      Toast.LENGTH_LONG).show();
   			
   		} catch (IOException e) {
   		    Toast.makeText(this, 
   		    		"Error: Could not save .htm file\n\n" +
   		    		"Message:" + e.getMessage() + "\n" +
   		    		"Cause: " + e.getCause(), Toast.LENGTH_LONG).show();
   		    e.printStackTrace();
   		    return;
   		}
      } else {
    	  // Enabling and building the drawing cache renders the view into a bitmap that
    	  // getDrawingCache can return.
    	  vRootView.setDrawingCacheEnabled(true);
    	  vRootView.buildDrawingCache();
    	  // createBitmap copies the cache, so the saved image does not depend on the cache's
    	  // lifetime.
    	  Bitmap bitmap = Bitmap.createBitmap(vRootView.getDrawingCache());
    	  FileOutputStream ostream = null;
    	  try {
    		  fFile.createNewFile();
    	      ostream = new FileOutputStream(fFile);
    	      // PNG is lossless, so the quality value 100 is ignored by the compressor.
    	      bitmap.compress(CompressFormat.PNG, 100, ostream);
    	      
              Toast.makeText(this, "Screenshot saved successfully.\r\n" +
        	      "Filename: " + sDirectory + sFilename, 
        	      Toast.LENGTH_LONG).show();
    	      
    	  } catch (IOException e) {
    		  Toast.makeText(this, 
      		    		"Error: Could not save .png file\n\n" +
      		    		"Message:" + e.getMessage() + "\n" +
      		    		"Cause: " + e.getCause(), Toast.LENGTH_LONG).show();
   		      e.printStackTrace();
   		      return;
    	  } finally {
    		  // The stream is closed whether compress succeeded or not; a failure while closing is
    		  // ignored.
    		  try {
    			  if (ostream != null)
    				  ostream.close();
    		  } catch (IOException ignore) {}
    	  }
      }
      // A failed save has returned above, so the share intent always attaches the saved file.
      if (bShare) {
    	  Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	  if (bOption)
    		  shareIntent.setType("text/html");
    	  else
    		  shareIntent.setType("image/png");
    	  Uri uDirectoryAndName;
    		  uDirectoryAndName = Uri.fromFile(fFile);
    	  Log.d("SaveRoster", "Directory: " + sDirectory + " filename: " + sFilename + " -> uri: " + uDirectoryAndName.getPath());
    	  shareIntent.putExtra(Intent.EXTRA_STREAM, uDirectoryAndName);
    	  startActivity(Intent.createChooser(shareIntent, "Share image using"));
      }
	}
	

	/**
	 * Stores the field's current text, which has no extension, and the share flag, so the next
	 * opening starts with the same choices.
	 */
	protected void onDestroy(){
		super.onDestroy();
		
		sFilename = etFilename.getText().toString();
		
		//store last file name to store successful user choice next time
		SharedPreferences.Editor sp_editor = savedData.edit();
		sp_editor.putString("rosterfilename", sFilename);
		sp_editor.putBoolean("bShare", bShare);
		sp_editor.commit();
	}
	
	/**
	 * Labels both buttons "share" or "save" from bShare; onCreate and the checkbox listener call
	 * it, so the labels always match the checkbox.
	 */
	private void setButtonText() {
		if (bShare) {
			bScreenshot.setText("share\r\nscreenshot");
			bHTM.setText("share\r\n.htm file");
		} else {
			bScreenshot.setText("save\r\nscreenshot");
			bHTM.setText("save\r\n.htm file");
		}
		
	}
}
