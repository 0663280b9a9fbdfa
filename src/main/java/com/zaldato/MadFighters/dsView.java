/*
 * Runs a two-fighter arcade game drawn on a SurfaceView. A dsThread object holds all game state
 * and draws one frame per call to dsMain, switching on dsGameStatus through loading fade, intro
 * menu, level banner, play, game over, score entry and ad screens. Touches arrive on the UI thread
 * in onTouchEvent, which reads and changes the same fields while holding the SurfaceHolder lock
 * that the loop holds around each frame. The game thread changes the ad banner and name field only
 * through a Handler. setViews must run before any message or touch asks to show those views.
 */
package com.zaldato.MadFighters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.admob.android.ads.AdView;

import java.util.Random;

class dsView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Holds every piece of game state; it outlives surface destruction, so a recreated surface
	 * resumes the same game.
	 */
	private dsThread thread;
	// Runs thread's loop; a new one takes over the same game when the surface comes back.
	private Thread mLoop = new Thread();
	/**
	 * Banner, ad view and name field come from setViews and stay null until it is called.
	 */
	private ImageButton mBanner;
	private AdView mAd;
	private EditText mEdit;
	
	
	/**
	 * Creates the game object in the constructor, so the Handler from dsHandler is bound to the
	 * thread building the view and its messages are handled there.
	 */
	public dsView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    SurfaceHolder holder = getHolder();
	    holder.addCallback(this);
	    thread = new dsThread(this,dsHandler());
	    setFocusable(true);
	}
	
    public dsThread getThread() {
        return thread;
      }
	
    public void setViews(AdView adView, ImageButton banner, EditText edit) {
        mAd = adView;
        mBanner = banner;
        mEdit = edit;
    }

    /**
     * Only forwards the size; the game draws a fixed 320x480 layout and ignores it.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	thread.setSurfaceSize(width, height);
    }
    
    // "viz" VISIBLE shows the ad banner, "edviz" VISIBLE shows the name field
    Handler dsHandler() {
    	// The game thread may not touch views, so it sends visibility changes here and this
    	// Handler applies them on the thread that created it.
    	return new Handler() {
    	   @Override
    	   public void handleMessage(Message m) {
    		   // A missing key reads as 0, which equals View.VISIBLE, so every sender puts both
    		   // keys; a message with both set to GONE changes nothing.
    		   int vis = m.getData().getInt("viz");
    		   int edvis = m.getData().getInt("edviz");
    		   // Showing the name field hides both ad views first, so only the field is on screen
    		   // for score entry.
    		   if(edvis == View.VISIBLE) {
       			mBanner.setVisibility(View.GONE);
       			mAd.setVisibility(View.GONE);
       			mEdit.setVisibility(View.VISIBLE);
       			mEdit.requestFocus();
       	   		}
    		   if(vis == View.VISIBLE) {
		       	mBanner.setVisibility(vis);
		       	mAd.requestFreshAd();
		       	mAd.setVisibility(vis);
    		   }   		
    	   }   		
    	};
    }    
    
    
    public void surfaceCreated(SurfaceHolder holder) {
    	// dsThread's run is executed on a fresh Thread wrapper, not on the dsThread itself, so
    	// game state carries over while a new loop thread is created for each surface.
    	if(!mLoop.isAlive())
    		mLoop = new Thread(thread);
    	// The flag must be set before start, or run's while loop would exit on its first check.
    	thread.setRunning(true);
    	mLoop.start();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
	    // Clears the run flag and blocks until the loop thread ends, retrying after interrupts, so
	    // no frame is drawn into a released surface once this returns.
	    boolean retry = true;
	    thread.setRunning(false);
	    while (retry) {
	      try {
	        mLoop.join();
	        retry = false;
	      } catch (InterruptedException e) {
	      }
	    }
	}
    
    /**
     * Works only on ACTION_DOWN and ACTION_UP; the active status decides which screen regions
     * respond, and unhandled presses return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Locks the same holder the loop locks around dsMain, so status and key fields are never
      // changed halfway through a frame.
      synchronized (getHolder()) {
    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
              int theX = (int) event.getX();
              int theY = (int) event.getY();
          if (thread.dsGameStatus== thread.STATUS_INTRO) {
              // Hit areas are raw pixel rectangles matching the intro bitmaps drawn in dsMain (new
              // game at 96,352, scores at 96,416, info at 290,450, sound at 2,450); touch points
              // are not scaled.
              Region rInfo = new Region(290, 450, 320, 480);
              Region rPlay = new Region(96, 352, 224, 390);
              Region rHi = new Region(96, 416, 224, 454);
              Region rSound = new Region(0, 450, 30, 480);
              if(rInfo.contains(theX,theY)){
      				showInfo();
              		return true;
      			}
      			// With adOK 0 the banner is shown before dsStart, which then enters STATUS_ADSTART
      			// instead of starting play.
      			if(rPlay.contains(theX,theY)) {
                      	thread.dsPlaySound(thread.sndButton,1);
      				if(thread.adOK==0) {
      					mBanner.setVisibility(View.VISIBLE);
      		        	mAd.requestFreshAd();
      		        	mAd.setVisibility(View.VISIBLE);
      				}
      				thread.dsStart();
      		        return true;
      			}
      			if(rHi.contains(theX,theY)) {
                      	thread.dsPlaySound(thread.sndButton,1);
      				// Opens the high score page in a browser activity.
      				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.games.example/android/games/MadFighters/hi.php"));
          			getContext().startActivity(myIntent);
          		    return true;      			
      			}
      			// The click sound plays before the toggle, so it is heard when turning sound off
      			// but not when turning it on; soundOK 0 means sound is on.
      			if(rSound.contains(theX,theY)) {
                    	thread.dsPlaySound(thread.sndButton,1);
      				if(thread.soundOK==0) thread.soundOK=1;
      				else if(thread.soundOK==1) thread.soundOK=0;
      				return true;	
      			}
          } else
         if (thread.dsGameStatus== thread.STATUS_ADSTART) {
              // Continue counts only once adCnt passes 20, the frame count after which dsMain
              // starts drawing the Continue bitmap at this same spot; resetting adCnt makes the
              // next ad screen wait again.
              Region rContinue = new Region(106, 260, 214, 292);
              if(thread.adCnt>20 && rContinue.contains(theX,theY)) {
            	  thread.adCnt=0;
                  thread.dsPlaySound(thread.sndButton,1);
            	  mBanner.setVisibility(View.GONE);
            	  mAd.setVisibility(View.GONE);
            	  // Leaving the start ad resets level, score and energy through dsStartOK.
            	  thread.dsStartOK();	
            	  return true;
              }
         } else    
         if (thread.dsGameStatus== thread.STATUS_ADLEVEL) {
          Region rContinue = new Region(106, 260, 214, 292);
          if(thread.adCnt>20 && rContinue.contains(theX,theY)) {
        	  thread.adCnt=0;
              thread.dsPlaySound(thread.sndButton,1);
        	  mBanner.setVisibility(View.GONE);
        	  mAd.setVisibility(View.GONE);
        	  // After a won level, game has already raised level, so this only resumes with the
        	  // level banner.
        	  thread.dsGameStatus= thread.STATUS_LEVEL; 
        	  return true;
          }
      } else
         if (thread.dsGameStatus== thread.STATUS_ADEND) {
          Region rContinue = new Region(106, 260, 214, 292);
          if(thread.adCnt>20 && rContinue.contains(theX,theY)) {
        	  thread.adCnt=0;
              thread.dsPlaySound(thread.sndButton,1);
        	  mBanner.setVisibility(View.GONE);
        	  mAd.setVisibility(View.GONE);
        	  // Returning to loading replays the title fade and then shows the intro menu.
        	  thread.dsGameStatus= thread.STATUS_LOADING;
              return true;
          }
      } else 
         if (thread.dsGameStatus== thread.STATUS_HISCORE) { 
          // Submit and Continue rectangles match the bitmaps STATUS_HISCORE draws at 119,120 and
          // 106,240.
          Region rSubmit = new Region(119, 120, 201, 152);
          Region rContinue = new Region(106, 240, 214, 272);
	      if(rSubmit.contains(theX,theY)) {
	    	  submitHiscore();            
	          return true;
	      }
	      if(rContinue.contains(theX,theY)) {
		      thread.dsPlaySound(thread.sndButton,1);
          	  mEdit.setVisibility(View.GONE);
          	  // The name field is hidden in both branches; with ads the next screen is
          	  // STATUS_ADEND, otherwise straight to loading.
          	  if(thread.adOK==0) {
          		mBanner.setVisibility(View.VISIBLE);
          		mAd.requestFreshAd();
          		mAd.setVisibility(View.VISIBLE);
          		thread.dsGameStatus= thread.STATUS_ADEND; 
          	  } else
          		  thread.dsGameStatus= thread.STATUS_LOADING; 
          		return true;
          }
      } else  
         if (thread.dsGameStatus== thread.STATUS_PLAY) {
	          // During play only the touch point is stored; dsMain maps it to a virtual button
	          // each frame while ds_keyPressed stays 1.
	          thread.setXY(theX,theY);
	          return true;
          }
	  } else if (event.getAction() == MotionEvent.ACTION_UP) {
          // Lifting a finger in any status clears the pressed flag, which ends walking and stops
          // dsMain from mapping the stored point.
          thread.ds_keyPressed=0;
    	  return true;
    	}
	  return false;
	  }
    }
    /**
     * Shows a modal info box; the sound plays on open and again on OK.
     */
    public void showInfo() {
    	thread.dsPlaySound(thread.sndButton,1);
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle("Info");
        adb.setIcon(0);
        adb.setMessage("Get ready to rumble with 2 mad heroes in this fighting game. Learn the moves, craft your strategy, and unleash devastating combinations on your opponent.\n\nwww.games.example");
        adb.setNeutralButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
            	thread.dsPlaySound(thread.sndButton,1);
                dialog.cancel();
                }
            });
            adb.show();   	
    }

    /**
     * Accepts only ASCII letters and digits; an empty string passes because the loop never runs.
     */
    boolean isAlphaNumeric( String s ) {
    	boolean ris=true;
    	final char[] chars = s.toCharArray();	
    	    for (int x = 0; x < chars.length; x++) {
    	        final char c = chars[x];
    	        if ((c >= 'a') && (c <= 'z')) continue;
    	        if ((c >= 'A') && (c <= 'Z')) continue;
    	        if ((c >= '0') && (c <= '9')) continue;
    	        ris = false;
    	        break;
    	    }
    	    return ris;
    }
    
    void submitHiscore() {
        // Submits the score only for names of at least four alphanumeric characters; other input
        // gets an explanatory dialog and the field stays visible.
        String ds_name=mEdit.getText().toString(), ds_check, imei;
        int ds_score;
        if(ds_name.length()>3 && isAlphaNumeric(ds_name)) {
        	mEdit.setVisibility(View.GONE);
        	ds_score=thread.score;
        	// Builds a check string from name characters 0, 1 and 3 (the length test guarantees
        	// index 3), score multiples and four random digits 0 to 8; the first parenthesised
        	// part adds a char to ints, giving a number, e.g. name "abcd" with score 10 gives
        	// 98+r1+890+r2+100.
        	ds_check=""+(ds_name.charAt(1)+thread.dsRandom(9)+(ds_score*89)+thread.dsRandom(9)+ds_name.charAt(3))+"fc1"+thread.dsRandom(9)+ds_name.charAt(0)+thread.dsRandom(9)+ds_name.charAt(1)+"4z3"+(ds_score*7)+"3247z11";
	        
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager)
               getContext().getSystemService(Context.TELEPHONY_SERVICE); 
            // Reading the device id needs the phone-state permission.
            imei = mTelephonyMgr.getDeviceId(); 
  
            thread.dsPlaySound(thread.sndButton,1);
        	
        	// Sends name, score, check and device id as query parameters; the alphanumeric rule
        	// means the name needs no URL escaping.
        	Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, 
        		Uri.parse("http://www.games.example/android/games/MadFighters/hi.php?n="+ds_name+"&s="+ds_score+"&c="+ds_check+"&i="+imei));
    		getContext().startActivity(myIntent);
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
            adb.setTitle("Submit your score");
            adb.setIcon(0);
            adb.setMessage("Please enter only characters and number. (min=4, max=16)");
            adb.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
                	thread.dsPlaySound(thread.sndButton,1);
                    dialog.cancel();
                    }
                });
                adb.show();        	
        }
    }

    
    /**
     * Extends Thread but is only run as a Runnable wrapped by mLoop in surfaceCreated.
     */
    class dsThread extends Thread {
    	
        private SurfaceHolder mSurfaceHolder;
        private Handler mHandler;
        
        /**
         * dsW/dsH and the dsPX/dsPY bounds describe the fixed layout; adOK 0 means ad screens are
         * shown, and adCnt counts frames on an ad screen.
         */
        int dsW, dsH,dsPX1, dsPX2, dsPY1, dsPY2, adOK=0,adCnt;
        int barsizex;
        int en1posX, en2posX, enposY, ico1x, ico2x, icoY;
        int dir, levType, player1, player2, ssss;
        
        /**
         * Status codes are plain ints compared against dsGameStatus; 8 to 11 are the score entry
         * and ad screens.
         */
        int STATUS_LOADING = 0;
        int STATUS_INTRO = 1;
        int STATUS_PLAY = 2;
        int STATUS_LEVEL = 3;
        int STATUS_GAMEOVER = 4;
        int STATUS_ENDGAME = 5;
        int STATUS_HISCORE = 8;
        int STATUS_ADSTART = 9;
        int STATUS_ADLEVEL = 10;
        int STATUS_ADEND = 11;
        
        int dsGameStatus=STATUS_LOADING;

        /**
         * 0 means sound enabled; dsPlaySound and the intro icon both test for 0.
         */
        int soundOK=0;
        
        String strGameOver = "Game Over";
        
        /**
         * delay is the sleep in milliseconds before each frame, changed per phase (1 while
         * loading, 20 once a level starts).
         */
        int level=1, score=0, energy=0, cntDead=0, goverCnt=0, gameCnt=0, delay=5;
        int sprw;
        
        String scoreStr="00000", strEnergy="", strScore="";
        
        int DOWN=4;

        int ds_keyL=0, ds_keyR=0, ds_keyF=0, ds_keyU=0, ds_keyD=0;
        
    	float zoom=1;


    	Random dsGenerator = new Random();       
      
    	/**
    	 * ds_keyPressed is 1 while a touch is down; ds_key holds the virtual button dsMain
    	 * resolved from the touch point, with DOWN equal to 4.
    	 */
    	int NONE=0, LEFT=1, RIGHT=2, UP=3, FIRE=5,ds_keyPressed=0, ds_key=NONE;
    	int STATUS_WIN = 15;
    	int STATUS_LOSE = 16;

        int spr1w=80;
        
        private boolean mRun = false;
        
        /**
         * Start values are replaced by the sample ids SoundPool.load returns in the constructor.
         */
        int sndPunch2=0, sndPunch=1, sndButton=2;
		private SoundPool ds_SoundPool;

	    
        /**
         * Fourteen frames per fighter; frame indices used in game and the end screen refer to
         * positions in these arrays.
         */
        private int[] mySpr1 = {R.drawable.m0, R.drawable.m1, R.drawable.m2, R.drawable.m3, R.drawable.m4, R.drawable.m5,R.drawable.m6, R.drawable.m7,
        		R.drawable.m8, R.drawable.m9, R.drawable.m10,R.drawable.m11,R.drawable.m12,R.drawable.m13};
        private int[] mySpr2 = {R.drawable.d0, R.drawable.d1, R.drawable.d2, R.drawable.d3, R.drawable.d4, R.drawable.d5, R.drawable.d6,R.drawable.d7,
        		R.drawable.d8, R.drawable.d9, R.drawable.d10,R.drawable.d11,R.drawable.d12,R.drawable.d13};
        
        int[] sprW1,sprH1,sprW2,sprH2;
        
        Drawable[] sprFrames1,sprFrames2;

        /**
         * pos are fighter coordinates; cntAn counts frames toward the next animation step and an
         * is the step index into a frame table.
         */
        int pos1x=0, pos1y=0, pos2x=0, pos2y=0, cntAn1=0, an1=0, cntAn2=0, an2=0;
        int movPos1=0, movPos2=0, movPos1Y, movPos2Y;
        
        int speedAnim=3;
        
        /**
         * State codes shared by both fighters' p1Status and p2Status.
         */
        int STOP=0, GO_DOWN=1, GO_UP=2, PUNCH=3, KICK_DOWN=4, KICK_UP=5, WALK_LEFT=6, WALK_RIGHT=7, HIT=8, STOPLONG=9;
        
        int p1Status=STOP, p2Status=STOP, en1, en2, enHit;
        
        
        
     
        /**
         * Frame tables indexed by an1 or an2 modulo their length, e.g. stopTab cycles frames
         * 0,1,2,1 for the idle sway.
         */
        int[] stopTab={0,1,2,1};
        int[] walkTab={7,8,1};
        int [] walk2Tab={7,8,1};
        int[] jumpTab = {9,10,4};
        /**
         * Vertical offsets for a 24-frame jump, peaking at -72 at index 12.
         */
        int [] jumpMov = {-20,-28,-36,-42,-48,-52,-56,-60,-64,-66,-68,-70,-72,-70,-68,-64,-60,-56,-52,-48,-42,-36,-28,-20};
        /**
         * Only indices 0 to 4 are read, since a hit ends when its counter reaches 5.
         */
        int [] hitMovY = {-6,-12,-16,-16,-12,-6};
        /**
         * distance is the horizontal gap between the fighters, negative when they touch; the rep
         * counters count the same attack repeated in a row and feed livello.
         */
        int distance=0,repPunch=0, repKickD=0, repKickU=0;
        int punchType=5, apt=0;
        /**
         * Punch frames chosen at random after each punch, so consecutive punches vary.
         */
        int[] animPT={5,9,11};
        int punchType2=5, apt2=0;
        int[] animPT2={5,9,11};
    	String levelStr = "Level 1";
        int theX=0, theY=0;
        Canvas dsGX=null;
        Bitmap mL1,mL2,mL3,mTitle,mDSE,mNG,mHI,mInfo,mSoundOn,mSoundOff,mContinue,mSubmit;
        Bitmap mFire, mLeft, mRight, mUp, mDown,mIc1,mIc2, mBa, mT1,mT2;
        int fadeL=128,fadeF=128,fadeR=128,fadeU=128,fadeD=128,fade=0,deg=0,space=0,aaa=0;
        Bitmap myLevel;
        int scorePower;
        
    	private dsView _dsView;

        /**
         * Loads all sprites, sounds and bitmaps up front, then sends a message hiding ads and the
         * name field, and starts in STATUS_LOADING.
         */
        public dsThread(dsView dsV, Handler handler) {
            _dsView = dsV;
            mHandler = handler;
            mSurfaceHolder = _dsView.getHolder();
            sprFrames1 = new Drawable[14]; 
            sprFrames2 = new Drawable[14]; 
            sprW1 = new int[14];
            sprH1 = new int[14];
            sprW2 = new int[14];
            sprH2 = new int[14];            
            final Resources res = _dsView.getResources();
            // Caches each frame's intrinsic size so drawspr can set bounds without querying the
            // drawable each frame.
            for (int i = 0; i < 14; i++) {
            	sprFrames1[i] = _dsView.getResources().getDrawable(mySpr1[i]);
            	sprW1[i] = sprFrames1[i].getIntrinsicWidth();
            	sprH1[i] = sprFrames1[i].getIntrinsicHeight();
            	sprFrames2[i] = _dsView.getResources().getDrawable(mySpr2[i]);
            	sprW2[i] = sprFrames2[i].getIntrinsicWidth();
            	sprH2[i] = sprFrames2[i].getIntrinsicHeight();
            }
            // Up to eight sounds can play at once on the music stream.
            ds_SoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 100);
            sndPunch=ds_SoundPool.load(dsView.this.getContext(), R.raw.snd_punch, 0);
            sndPunch2=ds_SoundPool.load(dsView.this.getContext(), R.raw.snd_punch2, 0);
            sndButton=ds_SoundPool.load(dsView.this.getContext(), R.raw.snd_button, 0);
            
            mL1 = BitmapFactory.decodeResource(res, R.drawable.b1);
            mL2 = BitmapFactory.decodeResource(res, R.drawable.b2);
            mL3 = BitmapFactory.decodeResource(res, R.drawable.b3);
            mTitle = BitmapFactory.decodeResource(res, R.drawable.t);
            mDSE = BitmapFactory.decodeResource(res, R.drawable.dse);
            mNG = BitmapFactory.decodeResource(res, R.drawable.ng);
            mHI = BitmapFactory.decodeResource(res, R.drawable.hi);
            mInfo = BitmapFactory.decodeResource(res, R.drawable.info);
            mSoundOn = BitmapFactory.decodeResource(res, R.drawable.soundon);
            mSoundOff = BitmapFactory.decodeResource(res, R.drawable.soundoff);
            mContinue = BitmapFactory.decodeResource(res, R.drawable.cont);
            mSubmit = BitmapFactory.decodeResource(res, R.drawable.submit);
            mFire = BitmapFactory.decodeResource(res, R.drawable.af);
            mLeft = BitmapFactory.decodeResource(res, R.drawable.al);
            mRight = BitmapFactory.decodeResource(res, R.drawable.ar);
            mUp = BitmapFactory.decodeResource(res, R.drawable.au);
            mDown = BitmapFactory.decodeResource(res, R.drawable.ad);
            mIc1 = BitmapFactory.decodeResource(res, R.drawable.ic1);
            mIc2 = BitmapFactory.decodeResource(res, R.drawable.ic2);
            mBa = BitmapFactory.decodeResource(res, R.drawable.ba);
            mT2 = BitmapFactory.decodeResource(res, R.drawable.t2);
            mT1 = BitmapFactory.decodeResource(res, R.drawable.t1);
            // Both keys are put before sending, so the handler sees GONE for each.
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("viz", View.GONE);
            msg.setData(b);
            b.putInt("edviz", View.GONE);
            msg.setData(b);
            mHandler.sendMessage(msg);
            
            // Clears fade counters so the loading fade starts from fully visible.
            fadeL=0;	fadeF=0;	fadeR=0;	fadeU=0;	fadeD=0;	fade=0;	deg=0;	space=0;	aaa=0;	adCnt=0;
            dsGameStatus=STATUS_LOADING;

        }
        
        /**
         * Starts play directly when ads are off, otherwise shows the start ad screen first.
         */
        void dsStart() {
            if(adOK==1) 
            	dsStartOK();
            else 
            	dsGameStatus=STATUS_ADSTART; 
        }

        /**
         * Resets level 1, score 0 (refreshing the score text through addScore) and energy, then
         * shows the level banner.
         */
        void dsStartOK(){
      	  delay=10; 
            level=1;
            score=0;
            addScore(0);
            energy=4;
            dsGameStatus=STATUS_LEVEL;    	
        }
        
        /**
         * Called from the touch handler; the point is resolved into ds_key during the next play
         * frame.
         */
        public void setXY(int x, int y) {
            theX=x;
            theY=y;
	        ds_keyPressed=1;
	        ds_key=NONE;
        }
        
        /**
         * Each sets the pressed flag and a direction as a touch on that virtual button would.
         */
        void moveLeft(){
	        ds_keyPressed=1;
	        ds_key=LEFT;
	        ds_keyL=1;
        }
        void moveRight(){
	        ds_keyPressed=1;
	        ds_key=RIGHT;
	        ds_keyR=0;
        }
        void moveDown(){
	        ds_keyPressed=1;
	        ds_key=DOWN;
	        ds_keyD=0;
        }
        void moveUp(){
	        ds_keyPressed=1;
	        ds_key=UP;
	        ds_keyU=0;
        }
        void moveFire(){
	        ds_keyPressed=1;
	        ds_key=FIRE;
	        ds_keyF=0;
        }
        /**
         * Clears all key state; game calls this on every frame the player stands still.
         */
        void keyUP(){
	        ds_keyPressed=0;
	        ds_key=NONE;
	        ds_keyL=0;
	        ds_keyR=0;
	        ds_keyF=0;
	        ds_keyU=0;
	        ds_keyD=0;
        }
        
        /**
         * Sets a fixed 320x480 screen with a 330-pixel arena above the control panel and chooses
         * the background by level.
         */
        void dsInit() {
        	int lev;
            dsW = 320;
            dsH = 480;
            dsPX1 = 0;
            dsPX2 = 320;
            dsPY1 = 0;
            dsPY2 = dsPY1+480;
         	int i1w=0,i2w=0;
         	delay=20; 
         	// Backgrounds repeat every three levels: level%3 of 1 gives mL1, 2 gives mL2, 0
         	// (levels 3, 6, ...) gives mL3.
         	lev = level % 3;
         	if(lev==1)
         		myLevel=mL1;
         	else if(lev==2)
         		myLevel=mL2;
         	else 
         		myLevel=mL3;
         	dsPX1 = 0;
         	dsPX2 = 320;
         	dsPY1 = 0;
         	dsPY2 = 330;
         	barsizex=100;
         	en1posX = i1w;
         	// With i2w 0 the opponent bar position is 320-100-1 = 219.
         	en2posX = dsW - barsizex-1-i2w;
         	enposY = 7;
         	ico1x=0;
         	ico2x = dsW-i2w;
         	icoY = dsPY1+1;
         	// Always follows the layout values above, since initLevel uses dsW, dsPY1 and dsPY2.
         	initLevel();
        }

        /**
         * Resets both fighters to their starting spots and full energy for a new level.
         */
        void initLevel(){
            ssss=0;
        	scorePower=35;
        	repPunch=0; 
        	repKickD=0; 
        	repKickU=0;
        	pos1x=4;
        	// Draws off-screen at -1000, which needs the canvas locked for the current frame.
        	drawspr1(stopTab[0],-1000,-1000);
            pos2x=dsW-100;
            // Both fighters stand on the same line: 0+330-85-56 = 189.
            pos2y=pos1y=dsPY1 + dsPY2 - 85-56;
            ds_key=NONE;
            cntAn1=0;
            an1=0;
            cntAn2=0;
            an2=0;
            movPos1=0;
            movPos2=0;
            movPos2Y=0;
            movPos1Y=0;
            p1Status=STOP;
            p2Status=STOP;
            // Energy equals bar width, 100, and each completed hit removes 100/20 = 5, so twenty
            // hits empty a bar.
            en1=barsizex;
            en2=barsizex;
            enHit=barsizex/20;
        }

        /**
         * Draws into dsGX, which holds a canvas only during dsMain inside run.
         */
        void drawspr1(int frame, int px, int py){
            dsGX.save();
            sprFrames1[frame].setBounds(px, py, px+sprW1[frame], py+sprH1[frame]);
            sprFrames1[frame].draw(dsGX);
            dsGX.restore();
        }
        void drawspr2(int frame, int px, int py){
            dsGX.save();
            sprFrames2[frame].setBounds(px, py, px+sprW2[frame], py+sprH2[frame]);
            sprFrames2[frame].draw(dsGX);
            dsGX.restore();
        }

        /**
         * Adds to the score and zero-pads it to five digits, e.g. 35 becomes "00035"; values of
         * 10000 or more are used unpadded.
         */
        void addScore(int svalue){
            score+=svalue;
            if(score<10)
                scoreStr="0000"+score;
            else if(score>=10 && score<100)
                scoreStr="000"+score;
            else if(score>=100 && score<1000)
                scoreStr="00"+score;
            else if(score>=1000 && score<10000)
                scoreStr="0"+score;
            else
                scoreStr=""+score;

            strScore = "Score: "+scoreStr;
        }

        /**
         * Returns a value from 0 to bound-1.
         */
        int dsRandom(int bound){
            return Math.abs(dsGenerator.nextInt(bound));
        }
        
        /**
         * Runs one play frame: checks for a winner, applies player input, advances and draws the
         * opponent, draws the player, runs the opponent logic for the level, resolves contact and
         * draws the status bar.
         */
        void game() {
          	  // The rest of the frame still runs after a status change; dsMain switches screens on
          	  // the next frame.
          	  if(en1<=0) {
            	  dsGameStatus = STATUS_GAMEOVER;
                  ds_key=NONE;
              } else if(en2<=0) {
                  // Winning adds 1000 and raises level; with ads on, the handler shows the banner
                  // and the ad screen waits for Continue.
                  level++;
              	addScore(1000);
              	if(adOK==0) {
              	    dsGameStatus= STATUS_ADLEVEL; 
              		   Message msg = mHandler.obtainMessage();
              		   Bundle b = new Bundle();
              		   b.putInt("viz", View.VISIBLE);
              		   msg.setData(b);
              		   b.putInt("edviz", View.GONE);
              		   msg.setData(b);
              		   mHandler.sendMessage(msg);
              	} else dsGameStatus= STATUS_LEVEL; 
                  ds_key=NONE;
              }

             // Input is ignored while the player is reeling from a hit.
             if (p1Status != HIT){
                 if(ds_keyPressed==1){
                     if(ds_key==LEFT && p1Status!= GO_UP){
                         // Left stops at x 0; right stops when pos1x reaches pos2x-60, so the
                         // player cannot walk through the opponent.
                         if(pos1x>0) {
                             pos1x -= 4;
                             p1Status=WALK_LEFT;
                         } else
                    	 p1Status=STOP;
                     } else
                     if(ds_key==RIGHT && p1Status!= GO_UP){
                         if(pos1x<pos2x-spr1w+20) {
                             pos1x += 4;
                             p1Status=WALK_RIGHT;
                         } else
                        	 p1Status=STOP;
                     } else
                     if(ds_key==UP && p1Status!= GO_UP){
                    	// Jump and fire clear the pressed flag, so each touch triggers them once;
                    	// walking and crouching repeat while the finger stays down.
                    	ds_keyPressed=0;
                    	ds_key=NONE;
                        an1 = 0;
                        cntAn1=0;         	
                        p1Status=GO_UP;
                     } else
                     if(ds_key==DOWN && p1Status!= GO_UP){
               			an1 = 0;	
               			cntAn1=0;
               			p1Status=GO_DOWN;
                     } else 
                     if(ds_key==FIRE){
                    	ds_keyPressed=0;
                        ds_key=NONE;
                        cntAn1=0;
                        // The attack depends on the current stance: standing or walking punches,
                        // crouching kicks low, jumping kicks high; each resets the other two
                        // repeat counters.
                        if(p1Status==STOP||p1Status==WALK_RIGHT || p1Status== WALK_LEFT ){
                            p1Status=PUNCH;
                            repPunch++;
                            repKickD=0;
                            repKickU=0;
                        } else
                        if(p1Status == GO_DOWN){
                            p1Status=KICK_DOWN;
                            repKickD++;
                            repKickU=0;
                            repPunch=0;
                            } else
                        if(p1Status == GO_UP){
                            p1Status=KICK_UP;
                            repKickU++;
                            repKickD=0;
                            repPunch=0;
                            }
                     }
                 } else
                 if(p1Status== WALK_RIGHT || p1Status== WALK_LEFT) 
                	 p1Status=STOP;
             }
             // Idle animation: with speedAnim 3 the test cntAn2++ > 3 passes on every fifth frame,
             // so the sway advances once per five frames.
             if(p2Status== STOP) {
           		if (cntAn2++ > speedAnim){
                    an2++;
                    cntAn2 = 0;
               		}
            	drawspr2(stopTab[an2%4],pos2x,pos2y);
             } else
             if(p2Status== STOPLONG){
                 cntAn2++;
                 if(cntAn2%speedAnim==0) {
                     an2++;
                     cntAn2=0;
                 }
                 if(cntAn2>walkDist) {
                	 cntAn2=0;
                	 p2Status=STOP; 
                 }
                drawspr2(stopTab[an2%4],pos2x,pos2y);
             } else	 
	         if (p2Status== WALK_LEFT){
	             // Moves the opponent 4 pixels left per frame, ending in STOP once the fighters
	             // touched on the previous frame.
	             cntAn2++;
	             if(cntAn2%speedAnim==0) {
	                 an2++;
	                 cntAn2=0;
	             }
	              if(distance<0 || cntAn2>walkDist) {
	            	 cntAn2=0;
	            	 p2Status=STOP; 
	             } else
	             pos2x-=4; 
	            drawspr2(walk2Tab[an2%3],pos2x,pos2y);
	         } else
	         if (p2Status== WALK_RIGHT){
	             cntAn2++;
	             if(cntAn2%speedAnim==0) {
	                 an2++;
	                 cntAn2=0;
	             }
	             // Walking right ends at x 250 (dsPX2-70), keeping the opponent on screen.
	             if(pos2x>dsPX2-70 || cntAn2>walkDist) {
	            	 cntAn2=0;
	            	 p2Status=STOP; 
	             } else
	           	 pos2x+=4; 
	            drawspr2(walk2Tab[an2%3],pos2x,pos2y);
	         } else    
	         if (p2Status==KICK_DOWN){
		   		 // Attack frames are drawn 11 pixels left so the reaching limb overlaps the
		   		 // player; each attack lasts five frames.
		   		 drawspr2(5,pos2x-11,pos2y);
		  		 if (cntAn2++ > speedAnim){
			  		 cntAn2 = 0;
			  		 ds_key=NONE;
			  		 p2Status=STOP;
		  		 }
	         } else
	         if(p2Status == PUNCH){
		   		 drawspr2(animPT2[apt2],pos2x-11,pos2y);
		   		 if (cntAn2++ > speedAnim){
		   			 apt2=dsRandom(3);
		   			 cntAn2 = 0;
		   			 ds_key=NONE;
		   			 p2Status=STOP;
		   		 }
	         } else
	         if (p2Status==GO_UP){
 		   		 // The test passes when movPos2 was 23, so all 24 offsets are used before
 		   		 // returning to STOP.
 		   		 drawspr2(3,pos2x,pos2y+jumpMov[movPos2]);
 		   		 if (movPos2++>=23){
 		   			 movPos2 = 0;
 		  			 p2Status=STOP;
 		   		 }
	         } else
	         if (p2Status==KICK_UP){
	        	    // A high kick uses jump offsets 1 to 11, showing the kick frame for indices 2
	        	    // to 8, and ends on the standing frame.
	        	    movPos2++;
	        	    if(movPos2<2)
	        	    	drawspr2(4,pos2x,pos2y+jumpMov[movPos2]);
	        	    else if(movPos2<9)
	        	    	drawspr2(10,pos2x-11,pos2y+jumpMov[movPos2]);
	        	    else if(movPos2<12)
	        	    	drawspr2(4,pos2x,pos2y+jumpMov[movPos2]);
	        	    else {
	        	    	movPos2 = 0;
			  			p2Status=STOP;
	        	    	drawspr2(3,pos2x,pos2y);
	        	    }
	         } else
	         if (p2Status==HIT){
	        	// Pushed back 8 pixels per frame for five frames; only then does the player score
	        	// scorePower and the opponent lose enHit.
	        	pos2x+=8;
	        	drawspr2(12,pos2x,pos2y+hitMovY[movPos2Y++]);
	        	if(movPos2Y>=5) {
	        		addScore(scorePower);
	        		en2=en2-enHit;
	        		movPos2Y=0;
   			  		ds_key=NONE;
		  			p2Status=STOP;
	        	}
	         }
	         
             if(p1Status== STOP){
                 // Standing clears key state, so a touch held while the player is stopped is
                 // dropped.
                 keyUP();
            	if (cntAn1++ > speedAnim){
                     an1++;
                     cntAn1 = 0;
                 }
                drawspr1(stopTab[an1%4],pos1x,pos1y);
             } else     
           if(p1Status== WALK_LEFT){
            	if (cntAn1++ > speedAnim){
                    an1++;
                    cntAn1 = 0;
                }
                drawspr1(walkTab[an1%3],pos1x,pos1y);
          } else
          if(p1Status== WALK_RIGHT){
          	if (cntAn1++ > speedAnim){
                  an1++;
                  cntAn1 = 0;
              }
              drawspr1(walkTab[an1%3],pos1x,pos1y);
        } else
        if (p1Status==GO_DOWN){
	   		 // Crouch persists until another key changes the state; only ds_key is cleared after
	   		 // five frames.
	   		 drawspr1(3,pos1x,pos1y);
		  	 if (cntAn1++ > speedAnim){
			  	cntAn1 = 0;
			  	ds_key=NONE;
		  	}
           } else
        if (p1Status==GO_UP){
		   	// Jump steps through all 24 jumpMov offsets, one per frame; left, right, up and down
		   	// are ignored meanwhile.
		   	drawspr1(4,pos1x,pos1y+jumpMov[movPos1++]);
		   	if (movPos1>=24){
		   		movPos1 = 0;
		   		ds_key=NONE;
		   		p1Status=STOP;
		   	}
           } else
        if (p1Status==PUNCH){
		  	drawspr1(animPT[apt],pos1x,pos1y);
		  	if (cntAn1++ > speedAnim){
		  		apt=dsRandom(3);
		  		cntAn1 = 0;
			  	ds_key=NONE;
			  	p1Status=STOP;
		  	}
           } else
        if (p1Status==KICK_DOWN){
	   		// A low kick returns to crouch, not to standing.
	   		drawspr1(6,pos1x,pos1y);
		  	if (cntAn1++ > speedAnim){
		  		cntAn1 = 0;
			  	ds_key=NONE;
			  	p1Status=GO_DOWN;
		  	}
           } else
        if (p1Status==KICK_UP){
	   	   	   // Continues the jump offsets from where the kick started, so a high kick ends with
	   	   	   // the jump and goes to STOP at index 24.
	   	   	   cntAn1++;
	           if(cntAn1%speedAnim==0) 
	               an1++;
	           if(an1>2) {
	               an1=2;
	               p1Status=GO_UP;
	           }
	           drawspr1(10,pos1x,pos1y+jumpMov[movPos1++]);
   		   		if (movPos1>=24){
   		   			movPos1 = 0;
   		   			ds_key=NONE;
		   			p1Status=STOP;
   		   		}
           } else
        if (p1Status == HIT){
        	// Pushed back 6 pixels per frame but not below x 1.
        	if(pos1x>6)
        		pos1x-=6;
        	drawspr1(12,pos1x,pos1y+hitMovY[movPos1Y++]);
        	if(movPos1Y>=5) {
        		// Each hit taken lowers the points for the player's next landed hit by 7, floored
        		// at 7: 35, 28, 21, 14, 7; initLevel restores 35.
        		scorePower-=7;
        		if(scorePower<7)
        			scorePower=7;
        		en1=en1-enHit;
        		movPos1Y=0;
   			  	ds_key=NONE;
		  		p1Status=STOP;
        	}
        }
            // Higher levels lower both parameters; e.g. level 1 in contact idles with chance
            // 50/56, level 10 only 2/8.
            if(level==1) 
            	livello(3, 50);
            else
        	if(level==2) 
        		livello(3, 40);
            else
        	if(level==3) 
        		livello(3, 30);
            else
        	if(level==4) 
        		livello(2, 20);
            else
            if(level==5) 
        		livello(2, 10);
            else
        	if(level==6) 
        		livello(2, 8);
            else
        	if(level==7) 
        		livello(1, 6);
            else
        	if(level==8) 
        		livello(1, 4);
        	else
        	if(level==9) 
        		livello(1, 3);
        	else
        	if(level==10) 
        		livello(1, 2);
        	else
        	if(level==11) 
        		livello(1, 2);
        	else
        	if(level==12) 
        		livello(1, 2);
        	else
        	if(level==13) 
        		livello(1, 2);
        	else
            	if(level==14) 
            		livello(1, 2);
        	else
            	if(level==15) 
            		livello(1, 2);
        	else
            	if(level>=16) 
            		livello(1, 2);

             // Gap between opponent and the player's 96-pixel reach; negative means contact.
             distance=pos2x-(pos1x+32+64);
             if(distance<0) {
            	 // Player attacks win: when both attack in contact, only the opponent is hit.
            	 if(p1Status==PUNCH || p1Status==KICK_DOWN || p1Status==KICK_UP) {
            		 if(p2Status!=HIT) {
            			 p2Status=HIT;
                          dsPlaySound(sndPunch2,1);          
            		 }
            	 } else if((p2Status==PUNCH || p2Status==KICK_DOWN || p2Status==KICK_UP) && p1Status!=HIT){
            		 // A hit on the player plays a sound and vibrates for 120 ms, which needs the
            		 // vibrate permission.
            		 p1Status=HIT;
                     dsPlaySound(sndPunch,1);                     
                     Vibrator vibrator = (Vibrator)dsView.this.getContext().getSystemService(Context.VIBRATOR_SERVICE); 
                     vibrator.vibrate(120); 
            	 }
             }
     		drawScore();
        }

        /**
         * Frames the opponent may walk, drawn from 0 to 159 when a walk starts.
         */
        int walkDist;
        // opponent AI: rep = repeated attacks tolerated before countering, val = idle weight
        void livello(int rep, int val) {
        	// Half the screen width, the upper bound for walk lengths.
        	int dsCX = 160;
    		if(p2Status==HIT) {
    			// Repeating the same attack more than rep times lets the opponent break out of HIT
    			// into a random attack.
    			if(repKickU>rep || repKickD>rep || repPunch>rep) {
    				int c = dsRandom(3);
    				if(c==0)
    					p2Status=PUNCH;
    				else if(c==1)
        				p2Status=KICK_DOWN;
    				else if(c==2)
    					p2Status=KICK_UP;
    			}
    		} else {
                // Decisions are made only from standing or short attack states, so walks and jumps
                // run to their end.
                if(p2Status != HIT && p2Status!=WALK_LEFT && p2Status!=WALK_RIGHT && p2Status!= KICK_UP && p2Status!=GO_UP) {
    				if(distance<0) {
    					if(p2Status == STOP){
    						int a;
    						// While the player is reeling the range shrinks to val+3, so a is at
    						// most val+2 and the opponent never attacks then, e.g. val 50: 50 of
    						// 53 stay, 2 walk right, 1 jumps.
    						if(p1Status==HIT)
    							a = dsRandom(val+3);
    						else
    							a = dsRandom(val+6);
  		                    // Values below val keep standing; the six values after it pick
  		                    // retreat, jump or one of three attacks.
  		                    if(a<val)
  		                    	p2Status = STOP;
  		                    else if(a==val || a==val+1) {
  		                        walkDist=dsRandom(dsCX);
  		                        p2Status = WALK_RIGHT;
  		                        cntAn2=0; 
  		                    }
  		                    else if(a==val+2)
  		                    	  p2Status = GO_UP;
  		                    else if(a==val+3) 
  		                    	p2Status = KICK_DOWN;
  		                    else if (a==val+4)
  		                          p2Status = PUNCH;
  		                   else if(a==val+5)
  		                          p2Status = KICK_UP;
  		                }
    				} else {
                        // Out of contact: 0 to 19 walk left toward the player (half), 20 to 29
                        // stand, 30 to 39 walk right.
                        int b = dsRandom(40);
                        if(b<20){
                            walkDist=dsRandom(dsCX);
                            p2Status=WALK_LEFT;
                            cntAn2=0;
                            an2=0;
                        } else if(b<30)
                            p2Status=STOP;
                         else {
                            walkDist=dsRandom(dsCX);
                            p2Status=WALK_RIGHT;
                            cntAn2=0;
                            an2=0;
                        }
                    }
    			}
    		}
    	}
    
        
        
         /**
          * Draws both energy bars, portraits and the outlined score over the arena.
          */
         void drawScore(){
        	// The bar slides off the left edge as energy falls, e.g. en1 100 draws at -1, en1 50
        	// at -51, hiding half.
        	dsGX.drawBitmap(mBa,en1-100-1,10 , null);    
        	// The opponent bar slides off the right edge: en2 100 draws at 201, 50 at 251.
        	dsGX.drawBitmap(mBa,301-en2,10 , null);    
            dsGX.drawBitmap(mIc1,0,6 , null);
            dsGX.drawBitmap(mIc2,304,6 , null);
        	int i,tW,xx,yy;
        	Paint dsPaint = new Paint();
            dsPaint.setColor(0xFFFF7F00);
            dsPaint.setTextSize(12);
            dsPaint.setStyle(Paint.Style.FILL);
            dsPaint.setAntiAlias(true);
            tW=(int) dsPaint.measureText(strScore);
            // Centres the text horizontally and places it just above the arena bottom at 330.
            xx=(dsPX2/2)-(tW>>1);
            yy=330-4;
            // outline offset
            i=1;
            // Four orange copies offset diagonally by one pixel, then white on top, give an
            // outlined label.
            dsGX.drawText(strScore, xx+i, yy+i, dsPaint);
            dsGX.drawText(strScore, xx-i, yy-i, dsPaint);
            dsGX.drawText(strScore, xx-i, yy+i, dsPaint);
            dsGX.drawText(strScore, xx+i, yy-i, dsPaint);
            dsPaint.setColor(0xFFFFFFFF);
            dsGX.drawText(strScore, xx, yy, dsPaint);
        }
       
       
      
        /**
         * Plays once at the given volume on both channels, only when sound is on.
         */
        public void dsPlaySound(int sound, float streamVolume){
            if(soundOK == 0)
            	ds_SoundPool.play(sound, streamVolume, streamVolume, 1, 0, 1);
        }
        
        /**
         * Clearing the flag ends run after its current frame.
         */
        public void pause() {
            mRun = false;
          }

        public void unpause() {
            mRun = true;
          }

        /**
         * Each pass locks the canvas, sleeps delay ms and draws one frame under the holder lock,
         * then posts the canvas.
         */
        @Override
        public void run() {
            while(mRun) {
              dsGX=null;
              try {
            	  // Locking happens outside the holder lock, so touches can still be handled while
            	  // waiting for the canvas.
            	  dsGX = mSurfaceHolder.lockCanvas(null);
                  synchronized (mSurfaceHolder) {
                      try {
                          // Frame pace comes only from this sleep, so drawing time adds to each
                          // frame.
                          Thread.sleep(delay, 0);
                      } catch (InterruptedException e) {}
                      dsMain();
                  }
              } finally {
                  if (dsGX != null) {
                	  mSurfaceHolder.unlockCanvasAndPost(dsGX);
                	  }
                  }
              }
          }

        public void setRunning(boolean b) {
            mRun = b;
        }

        /**
         * Left empty; drawing uses fixed coordinates regardless of the surface size.
         */
        public void setSurfaceSize(int width, int height) {
        }
        
            
        /**
         * Draws the whole screen for the current status; each branch draws a full background so
         * nothing from the last frame shows through.
         */
        void dsMain() {
            if(dsGameStatus==STATUS_LOADING){
            	delay = 1; 

            	// fade goes up by 2 per frame, so the fade lasts about 128 frames before the intro
            	// appears.
            	fade+=2;
            	if(fade>255) {
            		fade=255;
            		dsGameStatus=STATUS_INTRO;
            	}
				Paint pai2 = new Paint();
				// Alpha 255-fade fades the mDSE overlay out over the title.
				pai2.setARGB(255-fade, 255, 255, 255);
   		    	dsGX.drawBitmap(mTitle,0, 0 , null);
   		    	dsGX.drawBitmap(mDSE,0, 0 , pai2);
            } else
            if(dsGameStatus==STATUS_INTRO){
		    	// Bitmap positions here must match the intro regions in onTouchEvent.
		    	dsGX.drawBitmap(mTitle,0, 0 , null);
				dsGX.drawBitmap(mNG,96, 352, null);    
				dsGX.drawBitmap(mHI,96, 416, null);  
				dsGX.drawBitmap(mInfo,290,450,null);
		        if(soundOK==0)
		            dsGX.drawBitmap(mSoundOn,2,450,null);
		        else
		            dsGX.drawBitmap(mSoundOff,2,450,null);
            } else       
            if(dsGameStatus==STATUS_GAMEOVER){
				// Parallax: the far layer scrolls at a third of the player's x, the middle at
				// half, the front at full; e.g. pos1x 60 gives -20, -30, -60. Each layer is drawn
				// twice 320 apart to fill the gap.
				int posx = -pos1x;
				int posx2 = -(pos1x>>1);
				int posx3 = -(pos1x/3);
		    	dsGX.drawBitmap(myLevel,posx3, 0 , null);
		    	dsGX.drawBitmap(myLevel,posx3+dsPX2, 0 , null);
		    	dsGX.drawBitmap(mT1,posx2, 16+128 , null);
		    	dsGX.drawBitmap(mT1,posx2+dsPX2, 16+128 , null);
		    	dsGX.drawBitmap(mT2,posx, 277 , null);
		    	dsGX.drawBitmap(mT2,posx+dsPX2, 277 , null);
		   		drawScore();
        		// space goes up by 4 per frame, so the game over screen lasts 125 frames.
        		space+=4;
		   		if(space<500) {
			    	Paint paint = new Paint();
			        paint.setColor(0xFFFFFFFF);
			        paint.setTextSize(48);
			        paint.setAntiAlias(true);
			        paint.setTypeface(Typeface.SERIF);
			        int tW=(int) paint.measureText(strGameOver);
			        int tH=(int) paint.descent();
			        dsGX.drawText(strGameOver, (dsPX2 / 2)-(tW>>1),100-(tH>>1), paint);
			   		// Shows the fallen player frame 40 pixels left, with the opponent at the
			   		// player's position.
			   		drawspr1(13,pos1x-40,pos1y);
			        drawspr2(0,pos1x,pos1y);
					Paint mPaint = new Paint();
					mPaint.setColor(0xFF000000);
					mPaint.setStyle(Paint.Style.FILL);
			        // Redraws the control panel dimmed at alpha 128, matching the resting look in
			        // play.
			        dsGX.drawRect(0,dsPY2, dsPX2,dsPY2+150, mPaint);
			        Paint paiL = new Paint();
			        paiL.setARGB(128, 255, 255, 255);
			        Paint paiF = new Paint();
			        paiF.setARGB(128, 255, 255, 255);
			        Paint paiR = new Paint();
			        paiR.setARGB(128, 255, 255, 255);
			        Paint paiU = new Paint();
			        paiU.setARGB(128, 255, 255, 255);
			        Paint paiD = new Paint();
			        paiD.setARGB(128, 255, 255, 255);

			        dsGX.drawBitmap(mLeft,2,dsPY2+6+36, paiL);
			        dsGX.drawBitmap(mFire,dsPX2-66,dsPY2+6+36, paiF);
			        dsGX.drawBitmap(mRight,146,dsPY2+6+36, paiR);
			        dsGX.drawBitmap(mUp,74,dsPY2+6, paiU);
			        dsGX.drawBitmap(mDown,74,dsPY2+6+72, paiD);
                	}
                else {
                    // Counters are cleared so the next game over and the next loading fade start
                    // from zero.
                    space = 0;
                    deg = 0;
                    goverCnt = 0;
                    fade = 0;
                    Bundle b = new Bundle();
                    Message msg = mHandler.obtainMessage();
                    // Switches to score entry and asks the handler to show the name field and hide
                    // the ads.
                    dsGameStatus = STATUS_HISCORE;
                    b.putInt("edviz", View.VISIBLE);
                    msg.setData(b);
                    b.putInt("viz", View.GONE);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
}
            } else
            if( dsGameStatus==STATUS_ADSTART || dsGameStatus==STATUS_ADLEVEL || dsGameStatus==STATUS_ADEND) {
   				   // Ad screens are black; the ad view is drawn over them.
   				   Paint mPaint = new Paint();
   				   mPaint.setColor(0xFF000000);
   				   mPaint.setStyle(Paint.Style.FILL);
   				   dsGX.drawRect(0,0, 320, 480,mPaint);
	               // Continue appears from the 22nd frame, as the post-increment tests the old
	               // count.
	               if(adCnt++>20)
	                   dsGX.drawBitmap(mContinue,106, 260 , null);
            } else
            if(dsGameStatus==STATUS_LEVEL){
                // space is the frame count and also the font size, so "Level n" grows from 1 to 95
                // and drifts down by half its size.
                space++;
                if(space<96) {
			    	Paint mPaint = new Paint();
			    	mPaint.setColor(0xFF000000);
			    	mPaint.setStyle(Paint.Style.FILL);
			    	dsGX.drawRect(0,0, 320, 480,mPaint);

			    	Paint paint = new Paint();
                    paint.setColor(0xFFFFBF00);
                    paint.setTextSize(space);
                    paint.setAntiAlias(true);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    int tW=(int) paint.measureText("Level "+level);
                    int tH=(int) paint.descent();
                    dsGX.drawText("Level "+level, 160-(tW>>1),240-(tH>>1)+(space>>1), paint);
                } else {
                    // After 96 frames the level is laid out and play begins.
                    space = 0;
                    dsInit();
                    dsGameStatus= STATUS_PLAY;    		
                }     	
            } else       
            if (dsGameStatus== STATUS_HISCORE) {
		    	// Draws the score and the Submit and Continue bitmaps at the places onTouchEvent
		    	// tests.
		    	Paint mPaint = new Paint();
			    mPaint.setColor(0xFF000000);
		        mPaint.setStyle(Paint.Style.FILL);
		        dsGX.drawRect(0,0, 320, 480,mPaint);
		        Paint dsPaint = new Paint();
                dsPaint.setColor(0xFFFFFF00);
                dsPaint.setTextSize(18);
                dsPaint.setStyle(Paint.Style.FILL);
                dsPaint.setAntiAlias(true);
                int tw=(int) dsPaint.measureText(strScore);
                dsGX.drawText(strScore, 160-(tw>>1), 80, dsPaint);     
	            dsGX.drawBitmap(mSubmit,119, 120 , null);
	            dsGX.drawBitmap(mContinue,106, 240 , null);
            } else      
            if (dsGameStatus== STATUS_PLAY) {
				// Same three-layer parallax as the game over screen.
				int posx = -pos1x;
				int posx2 = -(pos1x>>1);
				int posx3 = -(pos1x/3);
		    	dsGX.drawBitmap(myLevel,posx3, 0 , null);
		    	dsGX.drawBitmap(myLevel,posx3+dsPX2, 0 , null);
		    	dsGX.drawBitmap(mT1,posx2, 16+128 , null);
		    	dsGX.drawBitmap(mT1,posx2+dsPX2, 16+128 , null);
		    	dsGX.drawBitmap(mT2,posx, 277 , null);
		    	dsGX.drawBitmap(mT2,posx+dsPX2, 277 , null);
		    	
            	if(ds_keyPressed==1) {
                    // Touch zones match the button bitmaps below: row y 372 to 436 for left (x 0
                    // to 64), right (146 to 210) and fire (256 to 320); up at y 336 to 400 and
                    // down at 408 to 472, both x 74 to 138.
                    if(theX>0 && theX<64 && theY>372 && theY<436) {
                    	fadeL=255;
                    	ds_key=LEFT;
                    } else
                    if(theX>dsPX2-64 && theX<dsPX2 && theY>372 && theY<436) {
                    	fadeF=255;
                    	ds_key=FIRE;
                    } else
                    if(theX>146 && theX<210 && theY>372 && theY<436) {
                    	fadeR=255;
                    	ds_key=RIGHT;
                    } else
                    if(theX>74 && theX<138 && theY>336 && theY<400) {
                    	fadeU=255;
                    	ds_key=UP;
                    } else
                    if(theX>74 && theX<138 && theY>408 && theY<472) {
                    	fadeD=255;
                    	ds_key=DOWN;
                    }
                }
                    // A pressed button lights to 255, then fades by 8 per frame down to 128, e.g.
                    // 255 reaches 128 after 16 frames.
                    fadeL-=8;
                    if(fadeL<=128)
                    	fadeL=128;
                    fadeF-=8;
                    if(fadeF<=128)
                    	fadeF=128;
                    fadeR-=8;
                    if(fadeR<=128)
                    	fadeR=128;
                    fadeU-=8;
                    if(fadeU<=128)
                    	fadeU=128;
                    fadeD-=8;
                    if(fadeD<=128)
                    	fadeD=128;
			        Paint paiL = new Paint();
			        paiL.setARGB(fadeL, 255, 255, 255);
			        Paint paiF = new Paint();
			        paiF.setARGB(fadeF, 255, 255, 255);
			        Paint paiR = new Paint();
			        paiR.setARGB(fadeR, 255, 255, 255);
			        Paint paiU = new Paint();
			        paiU.setARGB(fadeU, 255, 255, 255);
			        Paint paiD = new Paint();
			        paiD.setARGB(fadeD, 255, 255, 255);
            		// Runs the fight before the panel so the black panel covers any sprite part
            		// below the arena.
            		game();
					Paint mPaint = new Paint();
					mPaint.setColor(0xFF000000);
					mPaint.setStyle(Paint.Style.FILL);
			        dsGX.drawRect(0,dsPY2, dsPX2,dsPY2+150, mPaint);
			        dsGX.drawBitmap(mLeft,2,dsPY2+6+36, paiL);
			        dsGX.drawBitmap(mFire,dsPX2-66,dsPY2+6+36, paiF);
			        dsGX.drawBitmap(mRight,146,dsPY2+6+36, paiR);
			        dsGX.drawBitmap(mUp,74,dsPY2+6, paiU);
			        dsGX.drawBitmap(mDown,74,dsPY2+6+72, paiD);
            }
        }   
    }
}
