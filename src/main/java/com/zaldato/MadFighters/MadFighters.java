/*
 * Runs the game's full-screen screen: it loads the layout, makes the banner button open a web page
 * in a browser, and passes the banner, an ad view and a text field to the dsView. The pause and
 * resume callbacks reach the view's thread through mDSView, so they rely on onCreate having set
 * it.
 */
package com.zaldato.MadFighters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.admob.android.ads.AdView;

	public class MadFighters extends Activity {
		 private dsView mDSView;
		 
		    /** Called when the activity is first created. */

		    @Override
		    protected void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        // Window features must be requested before setContentView, or Android throws.
		        requestWindowFeature(Window.FEATURE_NO_TITLE);
		        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		        setContentView(R.layout.main);
		        ImageButton myBan=findViewById(R.id.banner);
		        // Set once here and used by onPause and onResume.
		        mDSView=findViewById(R.id.myds);
		        
		        myBan.setOnClickListener(new OnClickListener() {
                    
                    public void onClick(View v) {
                        
                        // ACTION_VIEW with a web address lets the system pick an app to show the
                        // page.
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, 
                                Uri.parse("http://www.game-studio.example/android.php"));
                        startActivity(myIntent);
                    }    
                });
		        
		      //edit
		        EditText etext=findViewById(R.id.myedit);
		        
		      //ad
		        AdView ad=findViewById(R.id.ad);
		     
		        mDSView.setViews(ad,myBan,etext);
		        
		        
		       
		    }
		    @Override
		    protected void onPause() {
		        super.onPause();
		        // Stops the view's thread while the activity is not in the foreground.
		        mDSView.getThread().pause();
		    }
		    
		    @Override
		    protected void onResume() {
		        super.onResume();
		        mDSView.getThread().unpause();
		    }        
		    
			@Override
			protected void onSaveInstanceState(Bundle outState) {
				// Only the default view state goes into the bundle.
				super.onSaveInstanceState(outState);
			}
		    


	

}
