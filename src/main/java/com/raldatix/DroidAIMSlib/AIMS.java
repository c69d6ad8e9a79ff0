/*
 * Hosts a WebView that signs the user in to a web crew portal, picking the log-on sequence from
 * the "airline" code kept in shared preferences. onCreate sets up the WebView and the button bar.
 * It then either posts the stored crew credentials straight to sBaseURL +
 * "/wtouch/wtouch.exe/verify", or chains several one-shot WebViewClient subclasses: each one's
 * onPageFinished starts the next load or post and swaps in the next client. Windows opened by page
 * scripts become child WebViews stacked in linlayWebViewChilds. The back key closes the newest
 * child before it navigates back in the main view.
 */
package com.raldatix.DroidAIMSlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.raldatix.DroidAIMSpro.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

/**
 * Silences the lint warning raised by the addJavascriptInterface call in onCreate.
 */
@SuppressLint("JavascriptInterface")
public class AIMS extends Activity{
	
	/**
	 * Logcat tag used by every log call.
	 */
	private static final String LOG_TAG = "AIMS";

	/**
	 * Preference key for whether the button bar is shown; every read defaults to true when the key
	 * is absent.
	 */
	static final String AIMS_SHOWMENU="AIMS_SHOWMENU";
	public Boolean pageloaded=false;
	public String html=null;
	/**
	 * Server root read from preferences in onCreate. The verify and perinfo paths are appended to
	 * it, the gfa branch overwrites it, and the HTTP auth handler compares hosts against it.
	 */
	public String sBaseURL=null;
	int iPageFinished=1;
	boolean bProceedSslError=false;
	
	/**
	 * Assigned in onCreate from Main.PREFS_FILE; showMenu, onKeyDown and the auth handler read it,
	 * so they need onCreate to have run first.
	 */
	static SharedPreferences savedData;
	/**
	 * Editor used only by the menu-key toggle, which commits through it.
	 */
	SharedPreferences.Editor sp_editor;
	
	RelativeLayout relativelayoutaims;
	LinearLayout linlayButtons; 
	LinearLayout linlayWebView;
	LinearLayout linlayWebViewChilds;
	WebView mWebView;
	WebSettings webSettings;
	ImageButton bBack;
	ImageButton bForward;
	ImageButton bHome;
	/**
	 * Gives 50 ms of haptic feedback on the forward and home buttons.
	 */
	Vibrator vibe;
		
	@Override
	public void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState); 
	    final String sAirline;
    
        // requestWindowFeature has to come before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aims); 
        setTitle("e-crew");
        
        relativelayoutaims=(RelativeLayout)findViewById(R.id.relativelayoutaims);
        linlayButtons=(LinearLayout) findViewById(R.id.linlayButtons);
        linlayWebView = (LinearLayout) findViewById(R.id.linlayWebView);
        linlayWebViewChilds = (LinearLayout) findViewById(R.id.linlayWebViewChilds);
        // Stays hidden until MyChromeClient adds the first pop-up WebView.
        linlayWebViewChilds.setVisibility(View.GONE);
        
		mWebView = (WebView) findViewById(R.id.webview); 
		// Tag "main" sets this view apart from the children, which are tagged "child1", "child2"
		// and so on.
		mWebView.setTag("main");
		
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
    	webSettings.setLoadWithOverviewMode(true);
    	// Together with the next setting, this routes script window.open calls to
    	// MyChromeClient.onCreateWindow, so they are not loaded in place.
    	webSettings.setSupportMultipleWindows(true);
    	webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    	    	
    	//only logs whether the javascript interface is known to be broken (android 2.3)
    	if("2.3".equals(Build.VERSION.RELEASE)) { 
    		log("javascriptInterfaceBroken True");
    	} else { 
    		log("javascriptInterfaceBroken False");
    	} 
    	mWebView.setWebChromeClient(new MyChromeClient());
    	// Exposes MyJavaScriptInterface as window.HTMLOUT; the debug page dumps in the tsc and kzr
    	// chains call its getHTML.
    	mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		             
        // get saved data
        savedData=getSharedPreferences(Main.PREFS_FILE, MODE_PRIVATE);
        sp_editor=savedData.edit();
      
        //show/hide our button bar - check for preference
        showMenu();
        // Declared final so the anonymous WebViewClients below can capture it. An unset key gives
        // "", which falls through to the sBaseURL check at the end.
        sAirline=savedData.getString("airline","");
        sBaseURL=savedData.getString("sBaseURL","");
        log("sBaseURL: "+sBaseURL );
        
        ImageButton bBack=(ImageButton)findViewById(R.id.bback);
        ImageButton bForward=(ImageButton)findViewById(R.id.bforward);
        ImageButton bHome=(ImageButton)findViewById(R.id.bhome);
        
        bBack.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
    		public void onClick(View v) {
    			// Shares the hardware back key's logic, so a child window is closed before any
    			// history step.
    			backpressed();
    		}
        });
       
        bForward.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vibe.vibrate(50);
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				} else {
					Toast.makeText(AIMS.this, "cannot go forward..", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        bHome.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
    		public void onClick(View v) {
				vibe.vibrate(50);
        		// Home ends this activity rather than navigating inside the WebView.
        		AIMS.this.finish();
    		}
      });
        
        //AIMS log-on actions per airline
		if((sAirline.equals("tvs"))||(sAirline.equals("roj")) || (sAirline.equals("ibs"))){
            Toast.makeText(this, "Please wait - AIMS e-crew log-in..", Toast.LENGTH_LONG).show();
			String b64CrewId=savedData.getString("b64CrewId","b64CrewId missing"); 
	    	String md5CrewPsw=savedData.getString("md5CrewPsw","md5CrewPsw missing");
            
	    	mWebView.setWebViewClient(new HelloWebViewClient()
	    	{
	    		public void onPageFinished(WebView view, String url) {
		    		Toast.makeText(AIMS.this, "Please wait - moving e-crew main page..", Toast.LENGTH_LONG).show();
		    		// Jumps from the verify response to the main e-crew page.
		    		mWebView.loadUrl(sBaseURL+"/wtouch/perinfo.exe/index");
		    		// Swaps in a plain client so this handler fires once; if it stayed, every
		    		// later page finish would reload perinfo again.
		    		mWebView.setWebViewClient(new HelloWebViewClient());
		    		log(sAirline+" AIMS finished.");
	    		}
	    	});
	    	
	    	// Form body of stored values joined with '&'; EncodingUtils turns it into UTF-8 bytes,
	    	// which postUrl sends as a POST body.
	    	String postData="Crew_Id="+b64CrewId+"&Crm="+md5CrewPsw+"&Ids=";
			byte[] postByte=EncodingUtils.getBytes(postData, "utf-8");
	    	mWebView.postUrl(sBaseURL+"/wtouch/wtouch.exe/verify", postByte);
	    	log(sAirline+" log-on posted..");	        
		}
        else if(sAirline.equals("voe")){
           	// voe: shows a fixed HTML notice and sets no client, so no log-on happens for this
           	// code.
           	mWebView.loadData("Dear Volotea-User,<br><br>today (22.03.2018) we received a request by the " +
        			"Volotea Operations IT Management to stop the support of DroidAIMS for your airline.<br>" +
        			"<br>Regretful we comply with this request and hence DroidAIMS will not work any longer for Volotea.<br>" +
        			"<br>Thank you for supporting DroidAIMS and my apology for inconvenience.", "text/html", "");
          }
        else if((sAirline.equals("bcs"))||(sAirline.equals("dhk"))||(sAirline.equals("dhx"))){
		
	    	savedData.getString("b64CrewId","");
	    	savedData.getString("md5CrewPsw","");
	    	// Portal ID and password used to fill the mask and to build the pin image URL.
	    	String sPortalId=savedData.getString("sPortalId","");
	    	String sPortalPsw=savedData.getString("sPortalPsw","");
        	
        	// Earlier redirects finish without action, because this client is only replaced once
        	// the URL matches exactly.
        	mWebView.setWebViewClient(new HelloWebViewClient()
        	{
        		public void onPageFinished(WebView view, String url) {
        			log(sAirline+": onPageFinished 2. url: "+url);
        			
        			//fill in the portal log-in mask and show the image for the one-time pin
        			if(url.equals("https://avilogonpoint.aviweb.dhl.com/vpn/tmindex.html")){
        				String sUrl="https://cag-otp.dhl.com/pinsafe/SCImage?username=";
        				// The random suffix makes each image URL differ. For example,
        				// Math.random() = 0.48213 gives random=48213 (a range of 0 to 100000).
        				String sImageUrl=sUrl+sPortalId+"&random="+Math.round(Math.random()*100000.0);
        				// jsEscape stops a quote in a stored value from ending the JS string. Each
        				// "javascript:" after the first parses as a statement label, so the whole
        				// string runs as one script.
        				mWebView.loadUrl("javascript:document.querySelector('input[name=login]').value = '"+jsEscape(sPortalId)+"';"+
        					"javascript:document.querySelector('input[name=passwd1]').value = '"+jsEscape(sPortalPsw)+"';"+
        					"javascript:document.getElementById('imgTuring').src = '"+jsEscape(sImageUrl)+"';"+
        					"javascript:document.getElementById('imgTuring').style.visibility = 'visible';"+
        					"javascript:document.getElementsByName('passwd')[0].focus();");
        				// Reset so later page loads do not fill the mask again.
        				mWebView.setWebViewClient(new HelloWebViewClient());
        			}
        		}
        	});
        	
        	Toast.makeText(this, "Loading log-in..", Toast.LENGTH_LONG).show();
        	mWebView.loadUrl("https://ecrew.aviweb.dhl.com");
        	
		}
        //airline = ein
        else if(sAirline.equals("ein")){

        	// ein: post the portal log-in first, then post the AIMS verify once that response
        	// finishes.
        	String b64CrewId=savedData.getString("b64CrewId",""); 
        	String md5CrewPsw=savedData.getString("md5CrewPsw",""); 
        	String sPortalId=savedData.getString("sPortalId","");
        	String sPortalPsw=savedData.getString("sPortalPsw","");
        
        	String sURL="";
        	String postData="";
        	byte[] postByte;
		
        	
        	// Fires on the portal log-in response (or whatever page it redirects to) and replaces
        	// itself at the end.
        	mWebView.setWebViewClient(new HelloWebViewClient()
        	{
        		public void onPageFinished(WebView view, String url) {
        			log(sAirline+": onPageFinished 2. url: "+url);
        		
        			// A pop-up opened by the portal shows up here as a child WebView.
        			int childcount=linlayWebViewChilds.getChildCount();
        			//## close child-webview #########################################################
    				if(childcount>0){

    					log("closing child 1");

    					// The newest child is the last index, since onCreateWindow appends.
    					View child=linlayWebViewChilds.getChildAt((linlayWebViewChilds.getChildCount()-1));

    					// window.close() in the child reaches MyChromeClient.onCloseWindow, which
    					// removes the view and hides the container when it was the last one.
    					if(child!=null){
    						((WebView)child).loadUrl("javascript:window.close();");
    					}

    					//triggered from javascript:window.close() -> WebView.closeWindow() -> WebChromeClient.onCloseWindow 
    				}

    				// Crew_Psw is sent empty here; the ID and hashed password come from
    				// preferences unchanged.
    				String postData2="Crew_Psw=&Crew_Id="+b64CrewId+"&Crm="+md5CrewPsw;
    				byte[] postByte2=EncodingUtils.getBytes(postData2, "utf-8");
    				
    				Toast.makeText(AIMS.this, "moving over to AIMS..", Toast.LENGTH_LONG).show();
    				log("Moving AIMS post..");
    				String sPostUrl2 = sBaseURL+"/wtouch/wtouch.exe/verify";
    				mWebView.postUrl(sPostUrl2, postByte2);
    				mWebView.setWebViewClient(new HelloWebViewClient());
    				
        		}
        	});
        
   		    // Uri.encode stops a stored value from splitting the form. For example, "a&b" is sent
   		    // as "a%26b".
   		    postData="login="+Uri.encode(sPortalId)+"&passwd="+Uri.encode(sPortalPsw);
            postByte=EncodingUtils.getBytes(postData, "utf-8");
    		Toast.makeText(this, "Portal log-in..", Toast.LENGTH_LONG).show();
    		sURL="https://nsauth4.aerlingus.com/cgi/login";
    		mWebView.postUrl(sURL, postByte);
        	log("executing post 1..");
		}
        else if(sAirline.equals("tsc")){

        	String b64CrewId=savedData.getString("b64CrewId",""); 
        	String md5CrewPsw=savedData.getString("md5CrewPsw",""); 
        	String sPortalId=savedData.getString("sPortalId","");
        	String sPortalPsw=savedData.getString("sPortalPsw","");
        	
	        // tsc: the first load of sBaseURL is expected to redirect to a URL carrying formdir=N,
	        // which the portal post needs.
	        mWebView.setWebViewClient(new HelloWebViewClient()
        	{
	        	 
        		public void onPageFinished(WebView view, String url) {
        			
        			log(sAirline+": onPageFinished 1. url: "+url);   
        				        		
    				String postData;
    				String sPostUrl;
    				byte[] postByte;
    				
 	        	    // One to three digits, so parseInt gets a value from 0 to 999 and cannot
 	        	    // overflow. For example, "...?formdir=5" gives iformdir 5.
 	        	    Pattern formdirPattern = Pattern.compile("formdir=(\\d{1,3})");
	        	    Matcher formdirMatcher = formdirPattern.matcher(url);	        	        
	        	    if(formdirMatcher.find()){
	        	        int iformdir=Integer.parseInt(formdirMatcher.group(1));
	        	        
	        	        // Stage 2 runs when the portal logon response finishes and posts the AIMS
	        	        // verify.
	        	        mWebView.setWebViewClient(new HelloWebViewClient()
	    	        	{
	    	        		public void onPageFinished(WebView view, String url) {
	    	        			
	    	        			log(sAirline+": onPageFinished 2. url: "+url);		
	    	        			
	    	        			// In debug mode, dumps the current page through HTMLOUT and queues
	    	        			// stage 3 to dump the verify response. The current client is then
	    	        			// not reset at the end.
	    	        			if(Main.DEBUG_AIRLINE){
	    		        			//dump the page source
	    	        				mWebView.loadUrl("javascript:window.HTMLOUT.getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");   
	    	        				
	        			        	// Stage 3 runs only in debug mode: it dumps the verify
	        			        	// response's HTML and then installs a plain client.
	        			        	mWebView.setWebViewClient(new HelloWebViewClient()
	        			        	{
	        			        		public void onPageFinished(WebView view, String url) {
	        			        			
	        			        			log(sAirline+": onPageFinished 3. url: "+url);
	    	        	    				mWebView.loadUrl("javascript:window.HTMLOUT.getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");   
	    	        	    			
	    	        	    				mWebView.setWebViewClient(new HelloWebViewClient());
	    	        			    		
	        			        		}
	        			        	});	    	        			                
	    	        				}
			        				
	    	        				// Crew_Psw carries the literal text "NaN"; authentication
	    	        				// relies on the ID and hashed password.
	    	        				String postData="Crew_Psw="+"NaN"+"&Crew_Id="+b64CrewId+"&Crm="+md5CrewPsw;
	    		    				byte[] postByte=EncodingUtils.getBytes(postData, "utf-8");
	    		    				
	    		    				Toast.makeText(AIMS.this, "moving over to AIMS..", Toast.LENGTH_LONG).show();
	    		    				log("Moving AIMS post..");
	    		    				String sPostUrl = sBaseURL+"/wtouch/wtouch.exe/verify";
	    		    				mWebView.postUrl(sPostUrl, postByte);
	    		    				// Outside debug mode, the chain ends here and later pages load
	    		    				// with a plain client.
	    		    				if(!Main.DEBUG_AIRLINE){
	    		    					mWebView.setWebViewClient(new HelloWebViewClient());
	    		    				}
	        		}
	        	});	    	        	    	  		
	        	        
	        	    	
	        	    	// formdir from the redirect URL goes into the form, and the portal
	        	    	// credentials are percent-encoded.
	        	    	postData="curl=Z2F&flags=0&forcedownlevel=0&formdir="+iformdir+"&trusted=0&username="+Uri.encode(sPortalId)+"&password="+Uri.encode(sPortalPsw)+"&SubmitCreds=Log On";
	    	    		postByte=EncodingUtils.getBytes(postData, "utf-8");
	    	    		Toast.makeText(AIMS.this, "Portal log-in..", Toast.LENGTH_LONG).show();
	    	    		// Posts to CookieAuth.dll on the same host as sBaseURL.
	    	    		sPostUrl = sBaseURL+"/CookieAuth.dll?Logon";
	    	    		mWebView.postUrl(sPostUrl, postByte);
	    	        	log("executing post 1..");
	        	        
	        	    }
	        	    else{
	        	    	log("Couldn't find 'formdir' value!" );
	        	    	// The client is not replaced, so every later page finish tries the formdir
	        	    	// match again.
	        	    	Toast.makeText(AIMS.this, "Error: Couldn't find 'formdir' value!", Toast.LENGTH_LONG).show();
	        	    }         		

        		}
        	});		
	        log("loading login: "+sBaseURL);
	    	// Starts the chain; nothing is posted until the redirect above finishes.
	    	mWebView.loadUrl(sBaseURL);   
	    	
        }//end-if tsc
		else if(sAirline.equals("kzr")){

			String b64CrewId=savedData.getString("b64CrewId",""); 
        	String md5CrewPsw=savedData.getString("md5CrewPsw",""); 
        	String sPortalId=savedData.getString("sPortalId","");
        	String sPortalPsw=savedData.getString("sPortalPsw","");
        	
    		//the first load redirects to a log-on URL containing the formdir value to post to
	        mWebView.setWebViewClient(new HelloWebViewClient()
        	{
	        	 
        		public void onPageFinished(WebView view, String url) {
        			
        			log(sAirline+": onPageFinished 1. url: "+url);        			
	        	    Pattern formdirPattern = Pattern.compile("formdir=(\\d{1,3})");
	        	    Matcher formdirMatcher = formdirPattern.matcher(url);	        	        
	        	    if(formdirMatcher.find()){
	        	        int iformdir=Integer.parseInt(formdirMatcher.group(1));
	        	        
	        	        mWebView.setWebViewClient(new HelloWebViewClient()
	    	        	{
	    	        		public void onPageFinished(WebView view, String url) {
	    	        			log(sAirline+": onPageFinished 2. url: "+url);
	    	        			if(Main.DEBUG_AIRLINE){
		    		        			//dump the page source
		    	        				mWebView.loadUrl("javascript:window.HTMLOUT.getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");   
		    	        				
		        			        	mWebView.setWebViewClient(new HelloWebViewClient()
		        			        	{
		        			        		public void onPageFinished(WebView view, String url) {
		        			        			
		        			        			log(sAirline+": onPageFinished 3. url: "+url);			        			        			
		    	        	    				mWebView.loadUrl("javascript:window.HTMLOUT.getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");   
		    	        	    			
		    	        	    				mWebView.setWebViewClient(new HelloWebViewClient());	    	    		
		        			        		}
		        			        	});	    	        			                
	    	        				}	    	        				
			        				
							        	String postData="Crew_Psw="+"NaN"+"&Crew_Id="+b64CrewId+"&Crm="+md5CrewPsw;
							    		byte[] postByte=EncodingUtils.getBytes(postData, "utf-8");
							    		
		    							Toast.makeText(AIMS.this, "moving over to AIMS..", Toast.LENGTH_LONG).show();
		    		    				log("Moving AIMS post..");
		    		    				String sPostUrl = sBaseURL+"/wtouch/wtouch.exe/verify";
		    		    				mWebView.postUrl(sPostUrl, postByte);
		    		    				if(!Main.DEBUG_AIRLINE){
		    		    					mWebView.setWebViewClient(new HelloWebViewClient());
		    		    				}
									
	    		    		}
	    		        });	    	        	    	  		      
	        	    	
	        	    	String postData="curl=Z2F&flags=0&forcedownlevel=0&formdir="+iformdir+"&trusted=0&username="+Uri.encode(sPortalId)+"&password="+Uri.encode(sPortalPsw)+"&SubmitCreds=Log On";
	    	    		byte[] postByte=EncodingUtils.getBytes(postData, "utf-8");
	    	    		Toast.makeText(AIMS.this, "Portal log-in..", Toast.LENGTH_LONG).show();
	    	    		String sPostUrl = sBaseURL+"/CookieAuth.dll?Logon";
	    	    		mWebView.postUrl(sPostUrl, postByte);
	    	        	log("executing post 1..");
	        	        
	        	    }
	        	    else{
	        	    	// No match leaves this client in place, so the next page finish retries.
	        	    	Toast.makeText(AIMS.this, "Error: Couldn't find 'formdir' value!", Toast.LENGTH_LONG).show();
	        	    }         		

        		}
        	});		
	    	// Starts the kzr chain with the first load of sBaseURL.
	    	mWebView.loadUrl(sBaseURL);
	    	
        }//end-if kzr		
		else if(sAirline.equals("aee")){

			String b64CrewId=savedData.getString("b64CrewId","");; 
	    	String md5CrewPsw=savedData.getString("md5CrewPsw","");; 
	    	String sPortalId=savedData.getString("sPortalId","");
        	String sPortalPsw=savedData.getString("sPortalPsw","");

	        mWebView.setWebViewClient(new HelloWebViewClient()
        	{
	        	 
        		public void onPageFinished(WebView view, String url) {
        			
        			log("\r\n");
        			log("1) Intranet log-in mask loaded. url: "+url);
        			
	        	    	        	    
        			// Replaced at the start of the handler, so the extranet post below is made
        			// only once.
        			mWebView.setWebViewClient(new HelloWebViewClient()
		        	{
		        		public void onPageFinished(WebView view, String url) {
		        			log("\r\n");
		        		 	log("2) finished loading url: "+url);
		        		 	
		        		 
		        		 	// Queued before the post so that the verify response is handled by the
		        		 	// final, logging-only stage.
		        		 	mWebView.setWebViewClient(new HelloWebViewClient()
				        	{
				        		public void onPageFinished(WebView view, String url) {
				        		 	log("\r\n");
				        		 	log("3) finished loading url: "+url);
				        				        		 
				        		 	mWebView.setWebViewClient(new HelloWebViewClient());
				        		    	        					        		  
				        		}
				        	});
		        		    	        			
			        			    			        		    															
		        		    // Crew ID and hashed password are posted without a Crew_Psw field.
		        		    byte[] postByte2=EncodingUtils.getBytes("Crew_Id="+b64CrewId+"&Crm="+md5CrewPsw, "utf-8");
		        		    mWebView.postUrl("https://extranet.aegeanair.com/uniquesig0a48f12ad52ac86aa7ebca23a0924ace4a5cdfe1fbca53e2de2f1149efe3cc16/uniquesig0/wtouch/wtouch.exe/verify", postByte2);
		    				log("executing post 2");     				
		    				Toast.makeText(AIMS.this, "aims e-crew login..", Toast.LENGTH_LONG).show();
		        		}
		        	});
	        	    
		        	// Extranet form with percent-encoded portal credentials and fixed field
		        	// values.
		        	byte[] postByte=EncodingUtils.getBytes("user_name="+Uri.encode(sPortalId)+"&password="+Uri.encode(sPortalPsw)+"&repository=Aegean&site_name=extranethttps&secure=1&resource_id=2&login_type=2", "utf-8");
		        	mWebView.postUrl("https://extranet.aegeanair.com/uniquesigf90237aee75d757b3624bc9472b8d168/uniquesig0/InternalSite/Validate.asp", postByte);
			    	log("executing post 1..");       		 
			    	Toast.makeText(AIMS.this, "extranet login..", Toast.LENGTH_LONG).show();
		        	
        		}
        	});		
	    	
	    	String sURL="https://extranet.aegeanair.com/";
	    	// First load of the portal root triggers stage 1.
	    	mWebView.loadUrl(sURL);
	    	log("loading "+sURL);
	    	Toast.makeText(this, "loading portal page..", Toast.LENGTH_LONG).show();         			
	    	
		}		
		else if(sAirline.equals("gfa")){

			String b64CrewId=savedData.getString("b64CrewId","");; 
	    	String md5CrewPsw=savedData.getString("md5CrewPsw","");; 
	    	String sPortalId=savedData.getString("sPortalId","");
        	String sPortalPsw=savedData.getString("sPortalPsw","");

	        mWebView.setWebViewClient(new HelloWebViewClient()
        	{
	        	 
        		public void onPageFinished(WebView view, String url) {
        			
        			log("\r\n");
        			log("1) Intranet log-in mask loaded. url: "+url);
        			
        			// On the logout page, reload the portal root; this client is still installed,
        			// so the log-in flow runs again.
        			if(url.contains("https://portal.mygulfair.com/my.logout.php3")){
        					//then login again..
        					mWebView.loadUrl("https://portal.mygulfair.com/");
        					Toast.makeText(AIMS.this, "reloading portal..", Toast.LENGTH_LONG).show();
        			}
        			else if(url.equals("https://portal.mygulfair.com/vdesk/hangup.php3")){
        					//restart now by skipping the plugin download
        					log("restarting gfa session..");
        					// Runs the page's own installer handler with 'skip', so the session
        					// restarts without the plugin step.
        					mWebView.loadUrl("javascript:UPluginInstaller.prototype.EventHandler('InspectionHostDIV','skip')");
        					Toast.makeText(AIMS.this, "restarting session..", Toast.LENGTH_LONG).show();

        			}
        			else{
		        	    
		        			// Any other URL counts as the log-in mask; from here the chain moves
		        			// on and this client is replaced.
		        			mWebView.setWebViewClient(new HelloWebViewClient()
				        	{
				        		public void onPageFinished(WebView view, String url) {
				        		 	log("\r\n");
				        		 	log("2) finished loading url: "+url);
				        		 	
				        		 	mWebView.setWebViewClient(new HelloWebViewClient()
						        	{
						        		public void onPageFinished(WebView view, String url) {
						        			log("\r\n");
						        		 	log("3) finished loading url: "+url);
						        				        		 
						        		 	mWebView.setWebViewClient(new HelloWebViewClient());
						        		    	        					        		  
						        		}
						        	});		        		    	        			
					        			    			        		    															
				        		    byte[] postByte2=EncodingUtils.getBytes("Crew_Id="+b64CrewId+"&Crm="+md5CrewPsw, "utf-8");
				        		    // Overwrites the field, so from here on the HTTP auth handler
				        		    // compares hosts against this fixed address.
				        		    sBaseURL="https://portal.mygulfair.com/f5-w-687474703a2f2f61696d732e67756c666169722e636f6d$$";
				    				String sURL=sBaseURL+"/wtouch/wtouch.exe/verify";
				        		    mWebView.postUrl(sURL, postByte2);
				    				Toast.makeText(AIMS.this, "moving aims e-crew..", Toast.LENGTH_LONG).show();
				        		 	        					        		  
				        		}
				        	});
					        	    
				        	byte[] postByte=EncodingUtils.getBytes("username="+Uri.encode(sPortalId)+"&password="+Uri.encode(sPortalPsw)+"&vhost=standard", "utf-8");
				        	// Portal policy post with percent-encoded credentials; its response
				        	// triggers the verify post above.
				        	mWebView.postUrl("https://portal.mygulfair.com/my.policy", postByte);
					    	log("executing post 1..");       		 
					    	Toast.makeText(AIMS.this, "portal login..", Toast.LENGTH_LONG).show();
        			}
        		}
        	});		
	    	
	    	String sURL="https://portal.mygulfair.com/my.policy";
	    	mWebView.loadUrl(sURL);
	    	log("loading https://portal.mygulfair.com");
	    	Toast.makeText(this, "loading portal page..", Toast.LENGTH_LONG).show();      	
			
		}
		//qtr_new
		else if(sAirline.equals("qtr_new")){

			// Reads the plain "sCrewId" key, not the base64 one used by the other branches.
			String sCrewID=savedData.getString("sCrewId","");
		    String sPortalPsw=savedData.getString("sPortalPsw","");
		       
			// A plain chrome client keeps pop-ups from becoming child views during log-in;
			// MyChromeClient is restored on success.
			mWebView.setWebChromeClient(new WebChromeClient());
		        	    
		        	mWebView.setWebViewClient(new HelloWebViewClient()
		        	{
		        		public void onPageFinished(WebView view, String url) {
		        			
		        			log(sAirline+": onPageFinished 1. url: "+url);
		        			// Stage 1 fires only while on the base site; otherwise it shows an
		        			// error toast and stays installed for the next page.
		        			if (url.contains(sBaseURL) || url.equals(sBaseURL+"/")){
					            
		        				mWebView.setWebViewClient(new HelloWebViewClient()
		        				{
		                    		public void onPageFinished(WebView view, String url)
		                    		{
		                    			log(sAirline+": onPageFinished 2. url: "+url);

		        		    			// Stage 2 expects the portal to land on AimsLogin.aspx;
		        		    			// otherwise it reports failure and stays installed.
		        		    			if (url.contains("/AimsLogin.aspx")){
		        		    				
		        		    				mWebView.setWebViewClient(new HelloWebViewClient()
		        		    				{
		        		                		public void onPageFinished(WebView view, String url)
		        		                		{
		        		                			
		        		                			log(sAirline+": onPageFinished 3. url: "+url);
		        		    						
	        		    							// Stage 3 confirms the e-crew main page loaded
	        		    							// before restoring the normal clients.
	        		    							if (url.contains("/wtouch/perinfo.exe")){
	        		    								Toast.makeText(AIMS.this, "finished!", Toast.LENGTH_SHORT).show();
		        		    							mWebView.setWebChromeClient(new MyChromeClient());
		        		    							mWebView.setWebViewClient(new HelloWebViewClient());
	        		    							}
	        		    							else{
	        		    								Toast.makeText(AIMS.this, "loading AIMS e-crw failed.", Toast.LENGTH_LONG).show();
	        		    							}		            				
		        		                		}
		        		    				});
		        		    				
		        		    				Toast.makeText(AIMS.this, "moving over to AIMS e-crew..", Toast.LENGTH_SHORT).show();
		        		    				mWebView.loadUrl(sBaseURL+"/wtouch/perinfo.exe/index");
		        		    			}
		        		    			else{
		        		    				Toast.makeText(AIMS.this, "portal login failed.", Toast.LENGTH_LONG).show();
		        		    			}
		                		}
		    				});		        			
		    				
		        				Toast.makeText(AIMS.this, "login..", Toast.LENGTH_SHORT).show();
		        				// Fills the user ID and password fields and clicks the log-in
		        				// button in one script; the resulting navigation triggers stage 2.
		        				mWebView.loadUrl("javascript:document.getElementById('txtUserId').value = '"+jsEscape(sCrewID)+"';" + 
			        				"javascript:document.getElementById('txtPassword').value = '"+jsEscape(sPortalPsw)+"';"+
		        					"javascript:document.getElementById('BtnLogin').click();"
		        					);
		        			}			               
		        			else{
		        				Toast.makeText(AIMS.this, "error loading qatar login page:\r\n"+sBaseURL, Toast.LENGTH_LONG).show();
		        			}
		    		    	
		        		}
		        	});
		        	
		        	Toast.makeText(this, "loading qatar login page..", Toast.LENGTH_SHORT).show();
		        	// The first load of sBaseURL triggers stage 1.
		        	mWebView.loadUrl(sBaseURL);
		}
		else if(sAirline.equals("qtr")){
		  
	        Toast.makeText(this, "Please wait - loading AIMS e-crew..", Toast.LENGTH_LONG).show();
    		String b64CrewId=savedData.getString("b64CrewId","b64CrewId missing"); 
       		String md5CrewPsw=savedData.getString("md5CrewPsw","md5CrewPsw missing");
    		String sCrewPsw=savedData.getString("sCrewPsw","");
    		
    		// qtr: a single verify post. AD carries the plain password percent-encoded, and
    		// UserAgent is the fixed text "Firefox".
    		String postData="Crew_Psw=NaN"+"&Crew_Id="+b64CrewId+"&UserAgent=Firefox&AD="+Uri.encode(sCrewPsw)+"&Crm="+md5CrewPsw+"&Ids=";
    		byte[] postByte=EncodingUtils.getBytes(postData, "utf-8");
    		
			String sURL = sBaseURL+"/wtouch/wtouch.exe/verify";
			log("trying to log on:\r\nURL: "+sURL);
			mWebView.setWebViewClient(new HelloWebViewClient());
    		mWebView.postUrl(sURL, postByte);
    		
       		log("login post sent.");
		}
		else if(sAirline.equals("ber_u")){
			 Toast.makeText(this, "Please wait - loading AIMS e-crew..", Toast.LENGTH_LONG).show();
			   
			   String b64CrewId=savedData.getString("b64CrewId","b64CrewId missing"); 
			   String md5CrewPsw=savedData.getString("md5CrewPsw","md5CrewPsw missing");
			   String sCrewPsw=savedData.getString("sCrewPsw","");
			   
			   //url encode password and crew id
			   try {
				// URLEncoder encodes a space as "+", while Uri.encode elsewhere gives "%20". For
				// example, "a b" becomes "a+b" here.
				sCrewPsw=URLEncoder.encode(sCrewPsw,"UTF-8");
				b64CrewId=URLEncoder.encode(b64CrewId,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			   
			   String postData="Crew_Psw=NaN"+"&Crew_Id="+b64CrewId+"&AD="+sCrewPsw;
			   byte[] postByte=EncodingUtils.getBytes(postData, "UTF-8");
				
			   String sURL = sBaseURL+"/wtouch/wtouch.exe/verify";
			   mWebView.setWebViewClient(new HelloWebViewClient());
			   mWebView.postUrl(sURL, postByte);
				
			   log("login post sent.");
		}
		else if(sAirline.equals("mmz")){

			Toast.makeText(this, "Please wait - loading AIMS e-crew..", Toast.LENGTH_LONG).show();
    		String b64CrewId=savedData.getString("b64CrewId","b64CrewId missing");
       		String md5CrewPsw=savedData.getString("md5CrewPsw","md5CrewPsw missing");
    		
    		String sCrew_Psw="NaN";
    		String sUserAgent="Firefox";
    		
    		// mmz: the verify form has empty placeholder fields and fixed Crew_Psw and UserAgent
    		// values; qxe below sends the same body.
    		String postData="Crew_Psw="+sCrew_Psw+"&Crew_Id="+b64CrewId+"&CHK=&CR=&UNO=&EXITBTN=&VER=&LANG_CODE=&LANG_ISO=&UserAgent="+sUserAgent+"&AD=&Crm="+md5CrewPsw+"&Ids=";
    		byte[] postByte=EncodingUtils.getBytes(postData, "utf-8");
    		
			String sURL = sBaseURL+"/wtouch/wtouch.exe/verify";
			log("trying to log on:\r\nURL: "+sURL);
			mWebView.setWebViewClient(new HelloWebViewClient());
    		mWebView.postUrl(sURL, postByte);
    		
       		log("login post sent.");
		}
		else if(sAirline.equals("qxe")){

			Toast.makeText(this, "Please wait - loading AIMS e-crew..", Toast.LENGTH_LONG).show();
    		String b64CrewId=savedData.getString("b64CrewId","b64CrewId missing");
       		String md5CrewPsw=savedData.getString("md5CrewPsw","md5CrewPsw missing");
    		
    		String sCrew_Psw="NaN";
    		String sUserAgent="Firefox";
    		
    		String postData="Crew_Psw="+sCrew_Psw+"&Crew_Id="+b64CrewId+"&CHK=&CR=&UNO=&EXITBTN=&VER=&LANG_CODE=&LANG_ISO=&UserAgent="+sUserAgent+"&AD=&Crm="+md5CrewPsw+"&Ids=";
    		byte[] postByte=EncodingUtils.getBytes(postData, "utf-8");
    		
			String sURL = sBaseURL+"/wtouch/wtouch.exe/verify";
			log("trying to log on:\r\nURL: "+sURL);
			mWebView.setWebViewClient(new HelloWebViewClient());
    		mWebView.postUrl(sURL, postByte);
    		
       		log("login post sent.");
		}
		else if(!sBaseURL.equals("")){
        	Toast.makeText(this, "Please wait - loading AIMS e-crew..", Toast.LENGTH_LONG).show();

        	String b64CrewId=savedData.getString("b64CrewId","b64CrewId missing"); 
        	String md5CrewPsw=savedData.getString("md5CrewPsw","md5CrewPsw missing");
		
	    	String postData="Crew_Id="+b64CrewId+"&Crm="+md5CrewPsw+"&Ids=";
			byte[] postByte=EncodingUtils.getBytes(postData, "utf-8");
	    		
			String sURL = sBaseURL+"/wtouch/wtouch.exe/verify";
			log("trying to log on:\r\nURL: "+sURL);
			mWebView.setWebViewClient(new HelloWebViewClient());
	    	mWebView.postUrl(sURL, postByte);
	    		
	       	log("login post sent.");
		}
		else{
			// With neither a known code nor a base URL, nothing is loaded and the WebView stays
			// blank.
			log("AIMS - do not know which airline!");
		}
        
	}//end-oncreate
	
	// escapes a value for use inside a single-quoted javascript string
	private static String jsEscape(String value){
		// Null returns null, which string concatenation then prints as the text "null".
		if(value==null){
			return null;
		}
		// Backslashes are doubled before quotes are escaped; the reverse order would double the
		// backslash that was just added. For example, it's becomes it\'s and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Takes the HTML of a form page, pulls out its __VIEWSTATE and __EVENTVALIDATION hidden values
	 * and posts them with the stored ID and password to the AimsLogin.aspx page.
	 */
	public void qatar_new(String html){
		
		Toast.makeText(this, "sending login post..", Toast.LENGTH_LONG).show();
        
        // The greedy group runs to the last quote on that line that is followed by an optional
        // space and '>'; '.' does not cross line breaks.
        Pattern viewstatePattern = Pattern.compile("id=\"__VIEWSTATE\" value=\"(.+)\"\\s?>");		        
        Matcher viewstateMatcher = viewstatePattern.matcher(html);
        		        
        Pattern eventvalidationPattern = Pattern.compile("id=\"__EVENTVALIDATION\" value=\"(.+)\"\\s?>");		        
        Matcher eventvalidationMatcher = eventvalidationPattern.matcher(html);
        		        
        // The && skips the second search if the first fails; without both values, nothing is
        // posted beyond the toast.
        if(viewstateMatcher.find() && eventvalidationMatcher.find()){//if regexes matched?
        	
        	log("GroupCount viewstateMatcher:       "+viewstateMatcher.groupCount());
        	log("GroupCount eventvalidationMatcher: "+eventvalidationMatcher.groupCount());
        	
        	String sViewState   =viewstateMatcher.group(1);
        	String sEventValidation =eventvalidationMatcher.group(1);
        			        			
        	try {
				// Hidden field values can contain '+', '/' and '=', which must be percent-encoded
				// inside the form body.
				sViewState=URLEncoder.encode(sViewState,"UTF-8");
				sEventValidation=URLEncoder.encode(sEventValidation,"UTF-8");
			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        	        			 
        	String sCrewId=savedData.getString("sCrewId","");
        	// The password comes from the "sCrewPsw" key.
        	String sPortalPsw=savedData.getString("sCrewPsw","");
        			         			
        	byte[] postByte=EncodingUtils.getBytes(
        			"__EVENTTARGET=&__EVENTARGUMENT=&__VIEWSTATE="+sViewState+
        			"&__EVENTVALIDATION="+sEventValidation+
        			"&txtUserId="+Uri.encode(sCrewId)+
        			"&txtPassword="+Uri.encode(sPortalPsw)+
        			"&BtnLogin=Login","utf-8");

			Toast.makeText(AIMS.this, "Qatar log-in..", Toast.LENGTH_LONG).show();
        	String sPostUrl = "https://qrcrewsso.qatarairways.com.qa/AimsLogin.aspx";
        	mWebView.postUrl(sPostUrl, postByte);
        	log("executing post 1..");
        }
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn;
    	// Back is consumed, so the default action of finishing the activity never runs;
    	// backpressed decides instead.
    	if ((keyCode == KeyEvent.KEYCODE_BACK)) {

    		backpressed();
    		bReturn=true;
    	}
    	
    	else if ((keyCode == KeyEvent.KEYCODE_MENU)) {
    		
    		boolean bShowMenu=savedData.getBoolean(AIMS_SHOWMENU, true);
    		// Flips the stored flag. For example, true (the default) becomes false, which hides
    		// the bar.
    		sp_editor.putBoolean(AIMS_SHOWMENU, !bShowMenu);
    		// commit updates savedData in memory before returning, so showMenu reads the new value
    		// right away.
    		sp_editor.commit();
    		showMenu();
    		
    		bReturn=true;//true: consumed! therefore no forward
    	}
    	else{
    		// All other keys keep the Activity's default handling.
    		bReturn = super.onKeyDown(keyCode, event);
    	}
    	return bReturn;
    	      
     }
	
	private void backpressed(){
		log("KEY BACK PRESSED:");
	 	//## close child window ########################################
		int childcount=linlayWebViewChilds.getChildCount();
		log("KEY BACK PRESSED: Childcount: "+childcount);
		
		// Child windows take priority: each back press closes the newest child until none is left.
		if(childcount>0){
			View child=linlayWebViewChilds.getChildAt((linlayWebViewChilds.getChildCount()-1));
			
			// Closing by script lets onCloseWindow remove the view, so the child count drops.
			if(child!=null){
				((WebView)child).loadUrl("javascript:window.close();");
			}
		}
		//## go back in current webview ################################
		else{
			if (mWebView.canGoBack()) {
            	log("Backarrow: going back.");
                mWebView.goBack();
            } 
			else {
				log("Backarrow: cannot go back.");
				// With no history left, back leaves the activity.
				AIMS.this.finish();
	         }
		}
	}
	 
	private void showMenu() {  
	   	// Defaults to visible when the preference has never been set.
	   	boolean bShowMenu=savedData.getBoolean(AIMS_SHOWMENU, true);
		if(!bShowMenu){
			linlayButtons.setVisibility(View.GONE);
		}
		else{
			linlayButtons.setVisibility(View.VISIBLE);
 	   }
	}
	
	/**
	 * Always writes to logcat; the file copy is written only when Main.LOGENABLED is set.
	 */
	public static void log(String text){
		Log.d(LOG_TAG, text);
		if(Main.LOGENABLED){
			// Only the time of day is written. For example, a line reads "14:03:07: text".
			String curtime= new SimpleDateFormat("HH:mm:ss").format(new Date());
			File fDirectory = new File(Environment.getExternalStorageDirectory().toString()+"/DroidAIMS/");
			// mkdirs has no effect when the folder already exists, so calling it on every line is
			// harmless.
			fDirectory.mkdirs();
			
			File logFile = new File(fDirectory,"DroidAims_log.txt");
			   if (!logFile.exists())
			   {
			      try
			      {
			         // A failure here is only printed; FileWriter below still tries to open the
			         // file.
			         logFile.createNewFile();
			      } 
			      catch (IOException e)
			      {
			         e.printStackTrace();
			      }
			   }
			   try
			   {
			      //BufferedWriter for performance, true to set append to file flag
			      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
			      try {
			      buf.append(curtime+": "+text);
			      buf.newLine();
			      } finally {
			      // The writer is opened and closed for each line, and finally closes it even if
			      // append throws.
			      buf.close();
			      }
			   }
			   catch (IOException e)
			   {
			      e.printStackTrace();
			   }
		}
	   
	}//end-log
	
	 /**
	  * Handles windows opened by scripts in the main view, and in children too, since each child
	  * shares this instance.
	  */
	 final class MyChromeClient extends WebChromeClient {
	 
	    @Override
	    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
	    	log("MyChromeClient: onCreateWindow");
		 	  
	        // A new WebView for the pop-up with JS, zoom and its own plain WebViewClient.
	        WebView childView = new WebView(AIMS.this.getBaseContext());
	        
	        childView.setWebChromeClient(this);
	        childView.setWebViewClient(new HelloWebViewClient());
	        childView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        WebSettings childSettings = childView.getSettings();
	        childSettings.setJavaScriptEnabled(true);
	        childSettings.setSupportZoom(true);
	        childSettings.setDisplayZoomControls(true);
	        childSettings.setBuiltInZoomControls(true);	
	        
	        int childcount=linlayWebViewChilds.getChildCount();
	        // Numbered from the count before adding. For example, with no children the first tag
	        // is "child1".
	        childView.setTag("child"+(childcount+1));
	        log("## adding childview: "+(childcount+1));
	        linlayWebViewChilds.addView(childView);
	        // Shows the container, which starts out GONE.
	        linlayWebViewChilds.setVisibility(View.VISIBLE);
	 
	        // Handing the child to the transport and sending the message lets the WebView load the
	        // pop-up into it; returning true confirms a window was made.
	        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
	        transport.setWebView(childView);
	        resultMsg.sendToTarget();
	    	return true;
	 
	    }
	 
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	log("MyChromeClient: shouldOverrideUrlLoading");
	        view.loadUrl(url);
	        return true; 
	    }
		    
	    public void onReceivedHttpAuthRequest(WebView view,HttpAuthHandler handler,String host,String realm) {
      }
	    
	    @Override
	    public void onCloseWindow(WebView window) {
	    	// The count is taken before removal, which is why the check further down uses <= 1.
	    	int childcount=linlayWebViewChilds.getChildCount();
	    	log("MyChromeClient: onCloseWindow childcound: "+childcount);
	    	
	    	if(childcount>0){
	    		linlayWebViewChilds.removeView(window);
	    	}
	    	// For example, count 1 means the only child was removed, so the container is hidden;
	    	// with count 2, one child is still visible.
	    	if(childcount<=1){
	    		linlayWebViewChilds.setVisibility(View.GONE);
	    	}
	    }
	    
	}//end-class
	
	/**
	 * Bound as window.HTMLOUT in onCreate.
	 */
	class MyJavaScriptInterface
	{
	  /**
	   * Without this annotation, the method is not reachable from JS on API 17 and later.
	   */
	  @JavascriptInterface
	  public void getHTML(String html)
	  {
		// Writes the page HTML between marker lines, as four log entries.
		log("###################");
	    log("### HTML SOURCE ###");
	    log(html);
	    log("###################");
	  }
	}
	
	/**
	 * Default client installed at the end of every chain; the one-shot clients subclass it for its
	 * SSL, auth and error handling.
	 */
	private class HelloWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			log("HelloWebViewClient - shouldOverrideUrlLoading: "+url);
			// False keeps every navigation inside this WebView instead of handing it to another
			// app.
			return false; //false: webview handles url
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
		    log("HelloWebViewClient - onReceivedSslError");
		    {
			    final SslErrorHandler handler2=handler;
			    AlertDialog.Builder builder = new AlertDialog.Builder(AIMS.this);
			    String message = "SSL Certificate error.";
			    // Maps the main error code to a message; any other code keeps the generic text.
			    switch (error.getPrimaryError()) {
			    case SslError.SSL_UNTRUSTED: message = "The certificate authority is not trusted."; break;
			    case SslError.SSL_EXPIRED: message = "The certificate has expired."; break;
			    case SslError.SSL_IDMISMATCH: message = "The certificate Hostname mismatch."; break;
			    case SslError.SSL_NOTYETVALID: message = "The certificate is not yet valid."; break;
			    }
			    message += " Do you want to continue anyway?";
			    
			    builder.setTitle("SSL Certificate Error");
			    builder.setMessage(message);
			    // The load stays pending until the user picks: proceed continues it, cancel stops
			    // it.
			    builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {       	
			        public void onClick(DialogInterface dialog, int which) {
			            // Ignore this SSL certificate error
			            handler2.proceed();
			        }
			    });
			    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            handler2.cancel();
			        }
			    });
			    final AlertDialog dialog = builder.create();
			    dialog.show();
		    }
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view,HttpAuthHandler handler,String host,String realm) {
		    log("HelloWebViewClient - onReceivedHttpAuthRequest");
		    // Portal ID and password from preferences answer HTTP auth challenges.
		    String sPortalId=savedData.getString("sPortalId","");
		    String sPortalPsw=savedData.getString("sPortalPsw","");
		    // the stored log-in goes to the airline's server only
		    if(host.equals(Uri.parse(sBaseURL).getHost())) handler.proceed(sPortalId, sPortalPsw);
		    else handler.cancel();
		}
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
	        // Only logged; no retry or toast follows.
	        log("HelloWebViewClient - Error: "+description);
	    }		
		
	}

}
