/*
 * A full-screen table clock: a SurfaceView thread repaints the time every 50 ms, along with
 * optional seconds, AM/PM, battery percentage and date, while a layout stacked on top holds image
 * buttons and a seek bar that edit the settings. Settings are read from the "SaveSate" preferences
 * in onCreate, and saveDB writes all of them back after each change. The drawing thread reads the
 * same activity fields directly. A touch shows the overlay and posts a delayed message to the
 * handler, which hides it six seconds later; the same handler plays the hourly beep when the
 * drawing thread asks. onResume registers the battery receiver and starts the drawing thread, and
 * onPause undoes both; the colour buttons open a dialog whose grid adapter fills colorList, which
 * the dialog's click handler then reads.
 */
package oops.tableclock2;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Message code 0 hides the overlay; the drawing thread sends code 1 to play the hourly beep.
	 */
	private static final int CLOCK=0;
	/**
	 * Built as a field while the activity is constructed on the main thread, so handleMessage runs
	 * on that thread's Looper and may change view visibility.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == CLOCK){
				// Clearing mFlag also stops the battery text, lets the date show again on the next
				// frame and lets the next touch show the overlay again.
				mFlag = false;
				rotate.setVisibility(View.INVISIBLE);
				color.setVisibility(View.INVISIBLE);
				color2.setVisibility(View.INVISIBLE);
				secButton.setVisibility(View.INVISIBLE);
				twofour.setVisibility(View.INVISIBLE);
				beepButton.setVisibility(View.INVISIBLE);
				adview.setVisibility(View.INVISIBLE);
				reverseButton.setVisibility(View.INVISIBLE);
				monthdate.setVisibility(View.INVISIBLE);
				datemonth.setVisibility(View.INVISIBLE);
				seekbar.setVisibility(View.INVISIBLE);
			}
			if(msg.what == 1){
				// Plays the loaded sample at full left and right volume, priority 0, with no loop
				// and at normal rate.
				pool.play(beep, 1, 1, 0, 0, 1);
			}
		}
	};
	
	private int screenWidth;
	private int screenHeight;
	/**
	 * Baseline y for the battery text at seven eighths of the height, e.g. 1920 px gives 1680.
	 */
	private int screen7over8;
	
	MyGameView mGameView;
	private boolean isGaro;
	private boolean is24;
	private boolean isShowSecond;
	private boolean isShowBeep;
	private boolean isReverse;
	/**
	 * 0 hides the date, 1 prints month/day and 2 prints day/month.
	 */
	private int datePrintType;
	/**
	 * Percent in 10..100, kept as seek bar progress plus 10.
	 */
	private int brightness;
	/**
	 * Strings in "#RRGGBB" form, parsed with Color.parseColor on every frame.
	 */
	private String inputTextColor,backroundColor;
	/**
	 * True while the overlay is shown; it gates the touch handler, the battery text and the date.
	 */
	private boolean mFlag = false;
	/**
	 * Rebuilt each time a ColorPickerAdapter is constructed; the dialog's click handler indexes it
	 * by grid position.
	 */
	private List<Integer> colorList  ;
	/**
	 * Chooses both the palette the adapter builds and which colour field the dialog click sets.
	 */
	private boolean isChooseText;
	/**
	 * Battery percent from the last ACTION_BATTERY_CHANGED; it stays 0 until one arrives.
	 */
	private int ratio;
	private Dialog dialog;
	private AdView adview;

	private ImageView rotate , color, color2, secButton, twofour, beepButton, reverseButton, monthdate,datemonth;
	private SeekBar seekbar;
	private SoundPool pool;
	private int beep;
	
	/**
	 * Finds the banner inside the overlay and starts a load, so it can only run after the overlay
	 * has been added to the window.
	 */
	void comeOnAdmob() {
		adview = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
	    adview.loadAd(adRequest);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The clock surface becomes the base content view, and the overlay is later stacked above
		// it.
		mGameView = new MyGameView(this);
		// フルスクリーンを実現するための設定を行う
		Window win = getWindow();
		// Window features must be requested before content is set, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		win.setContentView(mGameView);

		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so its layout params are supplied when it is added below.
		LinearLayout linear = (LinearLayout) inflate.inflate(R.layout.activity_main, null);
		
		LinearLayout.LayoutParams paramlinear;
		// FILL_PARENT and MATCH_PARENT have the same value; the branch only picks the name by API
		// level.
		if (Build.VERSION.SDK_INT < 8) {
			paramlinear = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.FILL_PARENT);
		} else {
			paramlinear = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.MATCH_PARENT);			
		}
		// Adds the overlay above the clock surface; touches that no overlay view consumes reach
		// onTouchEvent.
		win.addContentView(linear, paramlinear);
		
        // 画面を消さないようにするおまじない
		getWindow()
		        .addFlags(
		                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	    
		

	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    screenWidth = metrics.widthPixels;
	    screenHeight = metrics.heightPixels;
		screen7over8 = (int) (screenHeight * 0.875);
		
		// The file name and every key here must match saveDB exactly, or saved values are never
		// read back.
		SharedPreferences pref = getSharedPreferences("SaveSate",MODE_PRIVATE);
		inputTextColor = pref.getString("inputTextColor", "#ffffff");
		backroundColor = pref.getString("backroundColor", "#202020");
		isGaro = pref.getBoolean("isgaro", false);
		isShowSecond = pref.getBoolean("isshowsecond", true);
		is24 = pref.getBoolean("is24", false);
		isShowBeep = pref.getBoolean("isshowbeep", true);
		isReverse = pref.getBoolean("isreverse", false);
		datePrintType = pref.getInt("datePrintType", 0);
		brightness = pref.getInt("brightness", 50);
		
		
		rotate = (ImageView) findViewById(R.id.rotate);
		// Saving right after the toggle lets the orientation block later in onCreate reapply it on
		// the next launch.
		rotate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isGaro){
					isGaro = false;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}else{
					isGaro = true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				saveDB();
			}			
		});
		
		twofour = (ImageView) findViewById(R.id.twofour);
		twofour.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(is24){
					is24 = false;
					twofour.setImageResource(R.drawable.twofouroff);
				}else{
					is24 = true;
					twofour.setImageResource(R.drawable.twofouron);
				}
				saveDB();
			}			
		});
		// Brings the icon in line with the loaded setting; the same is done for each toggle below.
		if(is24){
			twofour.setImageResource(R.drawable.twofouron);
		}else{
			twofour.setImageResource(R.drawable.twofouroff);
		}
		
		secButton = (ImageView) findViewById(R.id.sec);
		secButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isShowSecond){
					isShowSecond = false;
					secButton.setImageResource(R.drawable.secoff);
				}else{
					isShowSecond = true;
					secButton.setImageResource(R.drawable.secon);
				}
				saveDB();
			}			
		});
		if(isShowSecond){
			secButton.setImageResource(R.drawable.secon);
		}else{
			secButton.setImageResource(R.drawable.secoff);
		}
		
		monthdate = (ImageView) findViewById(R.id.monthdate);
		monthdate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//datePrint
				if(datePrintType == 0){
					datePrintType = 1;
					monthdate.setImageResource(R.drawable.mondateon);
				}else if(datePrintType == 1){
					datePrintType = 0;
					monthdate.setImageResource(R.drawable.mondateoff);
				}else if(datePrintType ==2){
					datePrintType = 1;
					monthdate.setImageResource(R.drawable.mondateon);
					datemonth.setImageResource(R.drawable.datemonoff);
				}
				saveDB();
			}			
		});
		datemonth = (ImageView) findViewById(R.id.datemonth);
		datemonth.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//datePrint
				if(datePrintType == 0){
					datePrintType = 2;
					datemonth.setImageResource(R.drawable.datemonon);
				}else if(datePrintType == 1){
					datePrintType = 2;
					datemonth.setImageResource(R.drawable.datemonon);
					monthdate.setImageResource(R.drawable.mondateoff);
				}else if(datePrintType ==2){
					datePrintType = 0;
					datemonth.setImageResource(R.drawable.datemonoff);
				}
				saveDB();
			}			
		});
		// Shows the loaded date mode on both icons at startup.
		if(datePrintType == 0){
			monthdate.setImageResource(R.drawable.mondateoff);
			datemonth.setImageResource(R.drawable.datemonoff);
		}else if(datePrintType == 1){
			monthdate.setImageResource(R.drawable.mondateon);
			datemonth.setImageResource(R.drawable.datemonoff);
		}else if(datePrintType ==2){
			monthdate.setImageResource(R.drawable.mondateoff);
			datemonth.setImageResource(R.drawable.datemonon);
		}
		
		color = (ImageView) findViewById(R.id.color);
		color.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Drops the pending hide message, so it cannot fire early after the overlay is
				// shown again later.
				MainActivity.this.mHandler.removeMessages(CLOCK);
				mFlag = false;
				rotate.setVisibility(View.INVISIBLE);
				color.setVisibility(View.INVISIBLE);
				color2.setVisibility(View.INVISIBLE);
				secButton.setVisibility(View.INVISIBLE);
				twofour.setVisibility(View.INVISIBLE);
				beepButton.setVisibility(View.INVISIBLE);
				adview.setVisibility(View.INVISIBLE);
				reverseButton.setVisibility(View.INVISIBLE);
				monthdate.setVisibility(View.INVISIBLE);
				datemonth.setVisibility(View.INVISIBLE);
				seekbar.setVisibility(View.INVISIBLE);
				// Must be set before the dialog is created, because the adapter built in the
				// dialog's onCreate reads it to pick its palette.
				isChooseText = true;
				dialog = new ColorPickerDialog(MainActivity.this);
				dialog.setTitle("Text Color Picker");
				dialog.show();
			}			
		});
		
		color2 = (ImageView) findViewById(R.id.color2);
		color2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MainActivity.this.mHandler.removeMessages(CLOCK);
				mFlag = false;
				rotate.setVisibility(View.INVISIBLE);
				color.setVisibility(View.INVISIBLE);
				color2.setVisibility(View.INVISIBLE);
				secButton.setVisibility(View.INVISIBLE);
				twofour.setVisibility(View.INVISIBLE);
				beepButton.setVisibility(View.INVISIBLE);
				adview.setVisibility(View.INVISIBLE);
				reverseButton.setVisibility(View.INVISIBLE);
				monthdate.setVisibility(View.INVISIBLE);
				datemonth.setVisibility(View.INVISIBLE);
				seekbar.setVisibility(View.INVISIBLE);
				// False makes the adapter offer the short background palette and the click set
				// backroundColor.
				isChooseText = false;
				dialog = new ColorPickerDialog(MainActivity.this);
				dialog.setTitle("Background Color Picker");
				dialog.show();
				}			
		});
		
		beepButton = (ImageView) findViewById(R.id.beep);
		beepButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isShowBeep){
					isShowBeep = false;
					beepButton.setImageResource(R.drawable.beepoff);
				}else{
					isShowBeep = true;
					beepButton.setImageResource(R.drawable.beepon);
				}
				saveDB();
			}			
		});
		if(isShowBeep){
			beepButton.setImageResource(R.drawable.beepon);
		}else{
			beepButton.setImageResource(R.drawable.beepoff);
		}

		reverseButton = (ImageView) findViewById(R.id.reverse);
		reverseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isReverse){
					isReverse = false;
					reverseButton.setImageResource(R.drawable.reverse);
				}else{
					isReverse = true;
					reverseButton.setImageResource(R.drawable.reverseon);
				}
				saveDB();
			}			
		});
		if(isReverse){
			reverseButton.setImageResource(R.drawable.reverseon);
		}else{
			reverseButton.setImageResource(R.drawable.reverse);
		}
		
		
		// Applies the saved orientation, landscape when isGaro is true.
		if(isGaro){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		seekbar = (SeekBar) findViewById(R.id.seekBar1);
		// Max 90 plus an offset of 10 gives 10..100 percent; the default brightness of 50 becomes
		// progress 40.
		seekbar.setMax(90);
		seekbar.setProgress(brightness-10);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saves only when the drag ends, not on every progress step.
				saveDB();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// E.g. progress 40 gives brightness 50, which becomes a window screenBrightness of
				// 0.5f.
				brightness = progress + 10;
				WindowManager.LayoutParams params = MainActivity.this.getWindow().getAttributes(); 
				params.screenBrightness = (float) brightness / 100;
				MainActivity.this.getWindow().setAttributes(params); 
			}
		});

		// Applies the loaded brightness before the seek bar is ever touched.
		WindowManager.LayoutParams params = MainActivity.this.getWindow().getAttributes(); 
		params.screenBrightness = (float) brightness / 100;
		MainActivity.this.getWindow().setAttributes(params);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Allows one stream at a time on the music stream, which the volume keys control because
		// of the line above.
		pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// Loading is asynchronous, and beep holds the sample id used by the handler.
		beep = pool.load(this, R.raw.beep, 1);
		
		comeOnAdmob();
		
		// The overlay starts hidden until the first touch.
		rotate.setVisibility(View.INVISIBLE);
		color.setVisibility(View.INVISIBLE);
		color2.setVisibility(View.INVISIBLE);
		secButton.setVisibility(View.INVISIBLE);
		twofour.setVisibility(View.INVISIBLE);
		beepButton.setVisibility(View.INVISIBLE);
		adview.setVisibility(View.INVISIBLE);
		reverseButton.setVisibility(View.INVISIBLE);
		monthdate.setVisibility(View.INVISIBLE);
		datemonth.setVisibility(View.INVISIBLE);
		seekbar.setVisibility(View.INVISIBLE);
	} 
	
	/**
	 * Writes every setting in one editor with a synchronous commit, using the same file and keys
	 * that onCreate reads.
	 */
	void saveDB() {
		SharedPreferences pref = getSharedPreferences("SaveSate",MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("isgaro", isGaro);
		edit.putString("inputTextColor", inputTextColor);
		edit.putString("backroundColor", backroundColor);
		edit.putBoolean("isshowsecond", isShowSecond);
		edit.putBoolean("is24", is24);
		edit.putBoolean("isshowbeep", isShowBeep);
		edit.putBoolean("isreverse", isReverse);
		edit.putInt("datePrintType", datePrintType);
		edit.putInt("brightness", brightness);
		edit.commit();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Acts only on the first down while the overlay is hidden, so repeated taps do not queue
		// extra hide messages.
		if(event.getAction()==MotionEvent.ACTION_DOWN && !mFlag){
			mFlag = true;
			rotate.setVisibility(View.VISIBLE);
			color.setVisibility(View.VISIBLE);
			color2.setVisibility(View.VISIBLE);
			secButton.setVisibility(View.VISIBLE);
			twofour.setVisibility(View.VISIBLE);
			beepButton.setVisibility(View.VISIBLE);
			adview.setVisibility(View.VISIBLE);
			reverseButton.setVisibility(View.VISIBLE);
			monthdate.setVisibility(View.VISIBLE);
			datemonth.setVisibility(View.VISIBLE);
			seekbar.setVisibility(View.VISIBLE);
			// Six seconds (6000 ms) later the handler hides the overlay, unless a colour button
			// removed the message first.
			mHandler.sendEmptyMessageDelayed(CLOCK, 1000 * 6);
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onRestart() {
		super.onRestart();
	}
	@Override
	public void onDestroy() {
		// Frees the ad view and the sound pool before the activity goes away.
		if(adview != null) adview.destroy();
		if(pool != null) pool.release();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		// Registration here pairs with unregisterReceiver in onPause; the drawing thread is
		// created anew each time, because pause joins the old one.
		super.onResume();
		if(adview != null) adview.resume();
		
	    IntentFilter iFilter = new IntentFilter();
	    iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
	    iFilter.addAction(Intent.ACTION_BATTERY_LOW);
	    iFilter.addAction(Intent.ACTION_BATTERY_OKAY);
	    iFilter.addAction(Intent.ACTION_POWER_CONNECTED);
	    iFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
	    // ACTION_BATTERY_CHANGED is sticky, so the current value arrives right after registering
	    // and fills ratio at once.
	    registerReceiver(mBRBattery, iFilter);		
	    mGameView.resume();
	}

	@Override
	public void onPause() {
		if(adview != null) adview.pause();
		super.onPause();
	    unregisterReceiver(mBRBattery);
	    // Blocks the UI thread until the run loop has finished its current frame and exited.
	    mGameView.pause();
	}
	
	@Override
	 public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}	
	
	BroadcastReceiver mBRBattery =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			// Only the battery-changed action updates anything; the other actions arrive but have
			// no effect.
			if(action.equals(Intent.ACTION_BATTERY_CHANGED)) onBatteryChanged(intent);
			if(action.equals(Intent.ACTION_BATTERY_LOW)); 
			if(action.equals(Intent.ACTION_BATTERY_OKAY)); 
			if(action.equals(Intent.ACTION_POWER_CONNECTED));
			if(action.equals(Intent.ACTION_POWER_DISCONNECTED));	
		}
		
		public void onBatteryChanged(Intent intent) {
			// Scales the level to percent only when a battery is present, e.g. level 45 on scale
			// 50 gives 90.
			if (intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) {
				int status =intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				ratio = (level * 100) / scale;
	 
				switch (status) {
				default:
					break;
				}				
			}			
		}
	};
	
	// バックキーでゲーム終了
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Ends the activity on Back, then still passes the key to the default handling.
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);		
	}
	
	/**
	 * Render loop on its own thread: each pass locks the surface canvas, draws a full frame from
	 * the activity's settings and the current time, posts it, then sleeps.
	 */
	class MyGameView extends SurfaceView implements Runnable {
		// ループ間隔（ミリ秒）
		static final int DELAY = 50;

		Thread mThread;
		/**
		 * Volatile so the loop sees the false written by pause on the UI thread.
		 */
		volatile boolean running = false;
		SurfaceHolder mHolder;
		Context mContext;

		/**
		 * Single digits of the displayed time, recomputed each frame.
		 */
		int hour10 = 0;
		int hour1 = 0;
		int min10 = 0;
		int min1 = 0;
		int sec10 = 0;
		int sec1 = 0;
		private int month,date,dayofweek; 
		int am_pm;
		int hour,min,sec;
		/**
		 * Latch for the hourly beep: armed on any frame not at :00:00 and cleared after beeping,
		 * so the roughly 20 frames inside second zero beep once.
		 */
		private boolean beepOnTime;
		
		private Bitmap back2;
		
		public MyGameView(Context context) {
			super(context);
			
			mContext = context;
			mHolder = getHolder();
		}
		
		/**
		 * Starts a fresh thread each time; it relies on pause having joined the previous one.
		 */
		public void resume() {
			running = true;
			mThread = new Thread(this);
			mThread.start();
		}
		
		/**
		 * Retries join until it succeeds, ignoring interrupts, so the thread has surely stopped
		 * when this returns.
		 */
		public void pause() {
			running = false;
			while (true) {
				try {
					mThread.join();
					break;
				} catch(Exception e) {
				}
			}			
		}		
		
		@Override
		public void run() {
//////////////////////////////////////////////////////////////////////////////////////////////		
			
			// BitmapFactory処理に使うの変数の初期化
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = 1;
			options.inDither = true;
			options.inPurgeable = false;
			
			AssetManager asm = getApplicationContext().getAssets();
			InputStream ims = null;
			try {
				// The background asset is picked by orientation when the thread starts, so it is
				// decoded again on every resume.
				if(isGaro){
					ims = asm.open("back22.png");
				}else{
					ims = asm.open("back44.png");
				}
			} catch (IOException e) {
			}				
			Bitmap temp2 = BitmapFactory.decodeStream(ims, null, options);
				try {
					ims.close();
				} catch (IOException e) {
				}		
			// Stretches the image to the screen size; the decoded original is recycled only when
			// scaling made a new bitmap.
			back2 = Bitmap.createScaledBitmap(temp2, screenWidth, screenHeight, false);
			if (temp2 != back2) {
				// decodeStreamで使われたBitmapの不必要なメモリを解放
				temp2.recycle();
			}
				
//////////////////////////////////////////////////////////////////////////////////////////////		
			Paint paint = new Paint();
			paint.setDither(true);
			paint.setFilterBitmap(true);
			paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
			
			while (running) {

				// Canvasの取得に失敗した場合は描画をスキップする
				Canvas canvas = mHolder.lockCanvas();
				if (canvas != null) {

				try {
					synchronized (mHolder) {

						String printMessage;
						// A template of zero digits sets the text width that the size search must
						// fit.
						if(isShowSecond){
							printMessage = "00:00:00";
						}else{
							printMessage = "00:00";
						}
						int textSize = 0; // 表示テキストの大きさ
						// Grows the size until the template is wider than the screen and keeps the
						// last size that fit, e.g. overflow at 400 gives 399 and then 359 after
						// the 90% cut; it stays 0 if nothing overflows below screenHeight.
						for(int i=0; i<screenHeight; i++){
							paint.setTextSize(i);
							if((int)paint.measureText(printMessage) > screenWidth){
								textSize = i-1; 
								break; //viewの縦サイズと横サイズ、どっちが先にきてもbreak
							} 
						}
						textSize = (int) (textSize * 0.9);
						paint.setTextSize(textSize);
						int lengthTime = (int)paint.measureText(printMessage);
						int moveXFixed = (int) (screenWidth / 2.0 - lengthTime / 2.0); // テキストを真ん中表示するためのオフセット
						// Ascent is negative, so subtracting half of (descent + ascent) moves the
						// baseline down until the glyphs sit centred on the middle line.
						int moveYFixed = (int) (screenHeight / 2.0 - (paint.descent() + paint.ascent()) / 2.0f); // テキストを真ん中表示するためのオフセット
						int ampmXFixed = moveXFixed;
						// AM/PM goes one text size above the clock baseline, at the clock's left
						// edge and a third of its size.
						int ampmYFixed = moveYFixed - textSize;
						int ampmSize = textSize/3;
						
						// Landscape without seconds uses a fifth of the size, with a baseline
						// equal to that size so the text sits at the top.
						if(!isShowSecond && isGaro){
							ampmSize = textSize/5;
							ampmYFixed = ampmSize;
						}
						
						Calendar cal = Calendar.getInstance();
						// Calendar months run 0-11.
						month = cal.get(Calendar.MONTH) + 1; // 0-11なので+1
						date = cal.get(Calendar.DATE);
						dayofweek = cal.get(Calendar.DAY_OF_WEEK);
						am_pm = cal.get(Calendar.AM_PM);
						hour = cal.get(Calendar.HOUR_OF_DAY);
						min = cal.get(Calendar.MINUTE);  
						sec = cal.get(Calendar.SECOND);
						
						// 12or24時間設定　------------------------------------
						if(is24){
							if(hour >= 10){
								hour10 = hour/10;
								hour1 = hour%10;
							}else{
								hour10 = 0;
								hour1 = hour;
							}
						} else {
							int Htemp = hour;
							if (Htemp > 12) {
								Htemp = hour % 12;
							}
							if(Htemp >= 10){
								hour10 = Htemp/10;
								hour1 = Htemp%10;
							}else{
								hour10 = 0;
								hour1 = Htemp;
							}
						}

						// 分の設定 -----------------------------------------
						if(min >= 10){
							min10 = min/10;
							min1 = min%10;
						}else{
							min10 = 0;
							min1 = min;
						}

						// 秒の設定 -----------------------------------------
						if(sec >= 0){
							sec10 = sec/10;
							sec1 = sec%10;
						}else{
							sec10 = 0;
							sec1 = sec;
						}
						
						// 背景用塗りつぶし ---------------------------------
						paint.setColor(Color.parseColor(backroundColor));
						canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
						
						// 時計テキスト用 ------------------------------------
						paint.setColor(Color.parseColor(inputTextColor));
						if(isShowSecond){
							if(isReverse){
								// Upside-down mode rotates 180 degrees about the screen centre;
								// save and restore keep the later draws unrotated.
								canvas.save();
								canvas.rotate(180, screenWidth/2, screenHeight/2);
								canvas.drawText(hour10+""+ hour1 + ":" + min10+""+min1 + ":" + sec10+""+sec1, moveXFixed, moveYFixed, paint);
								canvas.restore();
							}else{
								canvas.drawText(hour10+""+ hour1 + ":" + min10+""+min1 + ":" + sec10+""+sec1, moveXFixed, moveYFixed, paint);
							}
						}else{
							if(isReverse){
								canvas.save();
								canvas.rotate(180, screenWidth/2, screenHeight/2);
								canvas.drawText(hour10+""+ hour1 + ":" + min10+""+min1, moveXFixed, moveYFixed, paint);
								canvas.restore();
							}else{
								canvas.drawText(hour10+""+ hour1 + ":" + min10+""+min1, moveXFixed, moveYFixed, paint);
							}
						}
						
						// The AM/PM and battery text below use this smaller size.
						paint.setTextSize(ampmSize);	
						
						// AM/PM表示 ------------------------------------
						if(!is24){
							if (am_pm == Calendar.AM) {
								if(isReverse){
									canvas.save();
									canvas.rotate(180, screenWidth/2, screenHeight/2);
									canvas.drawText("AM", ampmXFixed, ampmYFixed , paint);
									canvas.restore();
								}else{
									canvas.drawText("AM", ampmXFixed, ampmYFixed , paint);
								}
							} else {
								if(isReverse){
									canvas.save();
									canvas.rotate(180, screenWidth/2, screenHeight/2);
									canvas.drawText("PM", ampmXFixed, ampmYFixed , paint);
									canvas.restore();
								}else{
									canvas.drawText("PM", ampmXFixed, ampmYFixed , paint);
								}
							}
						}
						
						// Battery text appears only while the overlay is shown, on the
						// seven-eighths baseline.
						if (mFlag){
							if(isReverse){
								canvas.save();
								canvas.rotate(180, screenWidth/2, screenHeight/2);
								canvas.drawText(getString(R.string.battery) + " " + ratio + "%", ampmXFixed, screen7over8 , paint);
								canvas.restore();
							}else{
								canvas.drawText(getString(R.string.battery) + " " + ratio + "%", ampmXFixed, screen7over8 , paint);
							}							
						}
						
						// 日付・曜日テキスト用 ------------------------------------
						paint.setTextSize(ampmSize* 1.1f);
						int lengthTime2 = (int) paint.measureText(" " + month + "/" + date + " " + getDayOfWeek(dayofweek));
						int moveXFixed2 = (int) (screenWidth / 2.0 - lengthTime2 / 2.0); // テキストを真ん中表示するためのオフセット
						
						// The date shows only while the overlay is hidden, at 91% of the height.
						if(!mFlag && datePrintType != 0){
							if(datePrintType == 1){
								if(isReverse){
									canvas.save();
									canvas.rotate(180, screenWidth/2, screenHeight/2);
									canvas.drawText(" " + month + "/" + date + " " + getDayOfWeek(dayofweek), moveXFixed2, screenHeight * 0.91f, paint);
									canvas.restore();
								}else{
									canvas.drawText(" " + month + "/" + date + " " + getDayOfWeek(dayofweek), moveXFixed2, screenHeight * 0.91f, paint);
								}							
							}else if(datePrintType ==2){
								if(isReverse){
									canvas.save();
									canvas.rotate(180, screenWidth/2, screenHeight/2);
									canvas.drawText(" " + date + "/" + month + " " + getDayOfWeek(dayofweek), moveXFixed2, screenHeight * 0.91f, paint);
									canvas.restore();
								}else{
									canvas.drawText(" " + date + "/" + month + " " + getDayOfWeek(dayofweek), moveXFixed2, screenHeight * 0.91f, paint);
								}							
							}
						}

						// Posting to the handler leaves the beep to the main thread; the latch
						// keeps it to one per hour.
						if (isShowBeep) {
							// 毎時0分にビープ音鳴らす
							if (min == 0 && sec == 0) {
								if (beepOnTime == true) {
									beepOnTime = false;
									mHandler.sendEmptyMessage(1); 
								}
							} else {
								beepOnTime = true;
							}
						}

						canvas.drawBitmap(back2, 0, 0, paint);
					}
				} finally {
					/*
					 * コンテンツの表示が終わったら、
					 * unlockCanvasAndPostメソッドを呼び
					 * その描画幌報を渡す。
					 * 渡されたコンテンツは、UIスレッドが表示。
					 */
					mHolder.unlockCanvasAndPost(canvas);
				}
				}
				try {					
					// メインループの一定時間止める
					Thread.sleep(DELAY);
					
				} catch (Exception e) {
				}


			}
			
			// Frees the scaled background once the loop stops; the next resume decodes it again.
			if(back2 != null && back2.isRecycled() == false){
				back2.recycle();
				back2 = null;
			}
			
		}
		
		/**
		 * Maps the Calendar day constant to a string resource, and any value not Sunday to Friday
		 * gives Saturday.
		 */
		String getDayOfWeek(int num){
			return dayofweek == Calendar.SUNDAY ? getString(R.string.sun) : dayofweek == Calendar.MONDAY ? getString(R.string.mon) :
				dayofweek == Calendar.TUESDAY ? getString(R.string.tue) : dayofweek == Calendar.WEDNESDAY ? getString(R.string.wed) :
					dayofweek == Calendar.THURSDAY ? getString(R.string.thu) : dayofweek == Calendar.FRIDAY ? getString(R.string.fri) :
						getString(R.string.sat);
		}
		
	}
	/**
	 * Grid adapter of square colour cells, with its palette chosen by isChooseText when it is
	 * constructed.
	 */
	class ColorPickerAdapter extends BaseAdapter {
		
		int colorGridColumnWidth;
		private Context context;

		public ColorPickerAdapter(Context context) {
			this.context = context;

			// Cells are one eighth of screenHeight when isGaro is true, otherwise one eighth of
			// screenWidth, e.g. 1080 px gives 135.
			if(isGaro){
				colorGridColumnWidth = screenHeight / 8; 
			}else{
				colorGridColumnWidth = screenWidth / 8;
			}
			
			// The text palette holds 9 rows of 6 colours (54); the background palette holds 2 rows
			// of 6 (12); both are flattened row by row, so position equals row*6+col.
			if(isChooseText){
				final String[][] colors = {
						{"#FF0000", "#AC2B16", "#CC3A21", "#E66550", "#EFA093", "#F6C5BE"},
						{"#FFA500", "#CF8933", "#EAA041", "#FFBC6B", "#FFD6A2", "#FFE6C7"},
						{"#FFFF00", "#D5AE49", "#F2C960", "#FCDA83", "#FCE8B3", "#FEF1D1"},
						{"#008000", "#0B804B", "#149E60", "#44B984", "#89D3B2", "#B9E4D0"},
						{"#0000FF", "#285BAC", "#3C78D8", "#6D9EEB", "#A4C2F4", "#C9DAF8"},
						{"#41236D", "#653E9B", "#8E63CE", "#B694E8", "#D0BCF1", "#E4D7F5"},
						{"#83334C", "#B65775", "#E07798", "#F7A7C0", "#FBC8D9", "#FCDEE8"},
						{"#00FF00", "#00FFFF", "#FF1493", "#BA55D3", "#CCCCCC", "#FFFFFF"},
						{"#A0522D", "#000080", "#ADFF2F", "#595959", "#797979", "#000000"}
				};

				colorList = new ArrayList<Integer>();
				for (int i = 0; i < colors.length; i++) {
					for (int j = 0; j < colors[i].length; j++) {
						colorList.add(Color.parseColor(colors[i][j]));
					}
				}
			}else{
				final String[][] colors = {
						{"#350000", "#352d00", "#313500", "#003504", "#002e35", "#3e013f"},{"#000000", "#202020", "#393939", "#797979", "#CCCCCC", "#FFFFFF"}
				};
				colorList = new ArrayList<Integer>();
				for (int i = 0; i < colors.length; i++) {
					for (int j = 0; j < colors[i].length; j++) {
						colorList.add(Color.parseColor(colors[i][j]));
					}
				}				
			}
		}
				
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView;
			// Reuses a recycled cell when the grid offers one and only creates and sizes new ones.
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(new GridView.LayoutParams(colorGridColumnWidth, colorGridColumnWidth));
			} else {
				imageView = (ImageView) convertView;
			}
			// The cell colour comes from the list at the same position the click handler later
			// reads.
			imageView.setBackgroundColor(colorList.get(position));
			imageView.setId(position);
			return imageView;
		}

		@Override
		public int getCount() {
			return colorList.size();
		}

		@Override
		public Object getItem(int position) {
			// The grid's click handler uses the position and never reads the item or id.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
	
	
	class ColorPickerDialog extends Dialog {
		Context context;

		public ColorPickerDialog(Context context) {
			super(context);
			this.context = context;

		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The layout must contain gridViewColors for the lookup below.
			setContentView(R.layout.color_picker);

			GridView gridViewColors = (GridView) findViewById(R.id.gridViewColors);
			// The adapter is built here, after the button set isChooseText, so colorList matches
			// the chosen palette.
			gridViewColors.setAdapter(new ColorPickerAdapter(this.getContext()));

			gridViewColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
					if(isChooseText){
						// Masks off alpha and formats the colour as "#RRGGBB", e.g. 0xFFAC2B16
						// gives "#AC2B16"; the drawing thread uses it on its next frame.
						inputTextColor = String.format("#%06X", 0xFFFFFF & colorList.get(position));
					}else{
						backroundColor =  String.format("#%06X", 0xFFFFFF & colorList.get(position));
					}
					saveDB();
					dismiss();
				}

			});
		}

	}
}
