/*
 * Screen that opens one drawing file and lets the user navigate it through the native library. The
 * file comes from a "fileName" extra or from the intent's data URI; content URIs are first copied
 * to a temporary file in the cache dir. Loading runs on a worker thread behind a progress dialog,
 * and the renderer reports its progress through MelveVioHandler, which hides the dialog, records
 * the file as recent, or reports a failure and closes the screen. Touch input is turned into pan,
 * orbit, zoom and rotate calls on the native view. The native library is set up in onCreate and
 * shut down in onDestroy only when the activity is finishing.
 */
package com.melvevio.dwgviewer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevan.ue.Trace;
import com.garmevan.ue.Trace.LogType;
import com.melvevio.dwgviewer.DWGViewer.RendererStatus;
import com.google.firebase.crash.FirebaseCrash;
import com.eltalia.android.TeighaDWGJni;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;

public class DWGActivity extends FragmentActivity{
	/**
	 * Shows the "msg" string extra set by showMessage in its own screen; back simply closes it.
	 */
	public static class AlertActivity extends Activity{
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.alert_dialog);
			String msg = getIntent().getExtras().getString("msg");
			TextView tv = findViewById(R.id.text_msg);
			tv.setText(msg);
		}
		
		@Override
		public void onBackPressed() {
			finish();
		}
	}
	
    private static String TAG = "MelveVio";
    public Handler mHandler;
    
	/**
	 * Static so that the loading thread and the handler read the same name.
	 */
	private static String mFileName = null;
	public static boolean mDwgOpened = false;
	public static boolean mOpenFile = false;
	public static long mBeginLoadFile = 0;
	
	public DWGViewer mView;
	
	private ProgressDialog mPd;
	private boolean mStartOutside = false;
	
	private ActionBar actionBar;
	
	/**
	 * Gesture states for onTouchEvent: NONE idle, DRAG one-finger pan, ZOOM two-finger pinch and
	 * rotate, ORBIT double-tap then drag.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int ORBIT = 3;
	
	private int mTouchMode = NONE;
	private PointF mTouchStart = new PointF();
	private PointF mTouchMid = new PointF();
	/**
	 * Finger distance at the previous zoom step; each new scale is measured against it.
	 */
	private float mTouchOldDist = 1f;
	private float mTouchOldRot = 0f;
	/**
	 * Set when a second finger lands and cleared on down or up; a non-null value lets ZOOM moves
	 * also rotate.
	 */
	private float[] mTouchLastEvent = null;
	/**
	 * Time of the last down that started a drag, used to detect a quick second tap; -1 means no
	 * pending tap.
	 */
	private long mTouchLastTime = -1L;
	
	public ImageButton screenBtn;
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.dwgviewer);
        
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
                | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        
        screenBtn = findViewById(R.id.exit_full_screen);
        // The exit-full-screen button stays hidden until full screen is entered from the menu or a
        // layout choice.
        screenBtn.setVisibility(View.INVISIBLE);
        screenBtn.setOnClickListener(new ImageButton.OnClickListener(){

			@Override
			public void onClick(View v) {
				ActionBar ab = getActionBar();
				ab.show();
				screenBtn.setVisibility(View.INVISIBLE);
			}
        	
        });

		// Restarts the session clock so the uploaded elapsed time counts from this screen's
		// creation.
		Trace.mStartTime = Calendar.getInstance().getTime();
        //get msg from renderer thread
        mHandler = new MelveVioHandler(this);

        mView = findViewById(R.id.dwgviewer);

        // Get the screen size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        mView.setScreenSize(screenWidth, screenHeight);

        //get msg from renderer thread
        mView.setMessageHandler(mHandler);

        //init the jni and get external directory
        try {
            // Failure to link the native library means the device can't run the viewer, so the
            // user is told and the screen closes.
            TeighaDWGJni.init(getExternalFilesDir(null).getPath() + "/");
        } catch (UnsatisfiedLinkError e) {
            unsupportedDevice(true);
        }
        
        Trace.getDisplay(this);
        
        mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed by this listener.
				return false;
			}
		});


		// Check the read permission
		// for Android 6.0 or above devices, need to permit dialog popup
		int r = PermissionUtil.checkReadPermission(this);
		// Without the permission, loading instead starts from onRequestPermissionsResult once it
		// is granted.
		if(r == PackageManager.PERMISSION_GRANTED) {
			renderDWGFile(actionBar);
		}

    }

    /**
     * When no file is found, a placeholder name is still loaded, so the failure goes through the
     * normal error message path and ends the screen.
     */
    private void renderDWGFile(ActionBar actionBar){

		mFileName = getFileName();
		MelveVioApp app = (MelveVioApp)getApplication();
		app.mFileName = mFileName;
		if (mFileName == null) {
			Toast.makeText(getApplication(), "Can't find any input files.", Toast.LENGTH_SHORT).show();
			String msg = "Can't find any input files";
			if(mStartOutside)
				msg += "  !!Open file outside.";
			Trace.log(LogType.Error, msg);
			mFileName = "no file.dwg";
		}
		// The dialog is indeterminate and can't be cancelled; the handler hides it when the
		// renderer reports the file opened.
		mPd = ProgressDialog.show(this, "Please wait", "Loading " + FileUtil.getFileName(mFileName) + " file...", true, false);
		new Thread(new Runnable(){
			@Override
			public void run() {
				Log.i(TAG, "FileName length=" + mFileName.length());
				// Both flags are set on the worker thread just before the native open starts.
				mOpenFile = true;
				Calendar calendar = Calendar.getInstance();
				mBeginLoadFile = calendar.getTimeInMillis();
				try {
					TeighaDWGJni.open(mFileName);
					mView.onLoad();
				} catch (UnsatisfiedLinkError e) {
					unsupportedDevice(true);
				} catch (Exception e) {
					Trace.log(LogType.Error, e);
					// Any error while opening is logged and turned into MSG_TERMINAL_VIEW, so the
					// handler reports it and finishes the screen.
					mHandler.sendEmptyMessage(RendererStatus.MSG_TERMINAL_VIEW);
				}
			}}).start();
		// The title is set at once, before the load finishes.
		actionBar.setTitle(FileUtil.getFileName(mFileName));
	}

    /**
     * finish is false when called from onDestroy, where the screen is already closing.
     */
    private void unsupportedDevice(boolean finish) {
        String alertString;
        if (Build.MANUFACTURER.equalsIgnoreCase("RIM"))
            alertString = getString(R.string.blackberry);
        else
            alertString = getString(R.string.unsupported_device);

        showMessage(alertString);
        if (finish)
            finish();
    }

    //get the file name to open the dwg
    public String getFileName() {
        // Lookup order: the "fileName" extra first, then a file URI's path, then a content URI
        // copied to the cache; any other scheme, or a failed copy, returns null.
        String fileName = null;

        //get the file name
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fileName = extras.getString("fileName");
        }

        //If the file is 'content://', parse it
        if (fileName == null) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme.equalsIgnoreCase("file")) {
                    fileName = uri.getPath();
                }
                else if (scheme.equalsIgnoreCase("content")) {
					Trace.log(LogType.Info, uri.toString());
                    try (InputStream is = getContentResolver().openInputStream(uri)) {
                        File file = getCacheDir();
                        // Each content open makes a new "dsee…dwg" temp file, filled in 4096-byte
                        // chunks.
                        File f = File.createTempFile("dsee", ".dwg", file);
                        try (FileOutputStream fos = new FileOutputStream(f)) {
                            int len = 0;

                            byte[] outputByte = new byte[4096];
                            while ((len = is.read(outputByte)) != -1) {
                                fos.write(outputByte, 0, len);
                            }
                            fos.flush();
                        }
                        fileName = f.getPath();

                    } catch (FileNotFoundException fe) {
						Trace.log(LogType.Error, fe);
                        fe.printStackTrace();
                    } catch (IOException e) {
						Trace.log(LogType.Error, e);
                        e.printStackTrace();
                    }
                }
				// Set for any data URI, whatever its scheme, to mark that the file was opened from
				// another app.
				mStartOutside = true;
            }
        }
        return fileName;
    }

	protected void showMessage(String msg){
		Intent intent = new Intent(getApplicationContext(), AlertActivity.class);
		intent.putExtra("msg", msg);
		startActivity(intent);
	}
	
	/**
	 * Holds the activity only weakly; all messages arrive on the thread whose Looper the Handler
	 * was created on, here the main thread.
	 */
	class MelveVioHandler extends Handler{
		WeakReference<DWGActivity> mActivity;

		@SuppressLint("HandlerLeak")
		public MelveVioHandler(DWGActivity activity) {
			mActivity = new WeakReference<DWGActivity>(activity);  
		}

		public void handleMessage(Message msg) {
            DWGActivity act = mActivity.get(); 
			if (msg.what == RendererStatus.MSG_TERMINAL_VIEW) {
				// The error report runs before finish, so an invalid-file alert is launched while
				// the activity is still alive.
				renderFrameError();
				act.finish();
			} else if (msg.what == RendererStatus.MSG_RENDERING) {
                act.mPd.setMessage("Rendering...");
            } else if (msg.what == RendererStatus.MSG_FILE_OPENED) {
                act.mPd.hide();
				mDwgOpened = true;
				// Only a file the renderer reports as opened is added to the recent list.
				RecentFileManager.addToRecentFile(act, mFileName);
			} else if (msg.what == RendererStatus.MSG_SHOW_PROGRESS_DIALOG) {
				act.mPd.show();
            }
			super.handleMessage(msg);
	    }
		
		/*invalid file dialog
		  fatal error dialog*/
		public void renderFrameError(){
			// Uses the native validity check to tell a bad file, which gets a user message, from a
			// valid file that still failed, which is only logged.
			if(mFileName == null){
				Trace.log(LogType.Error, "mFileName == null");
			}else{
				Trace.log(LogType.Error, mFileName);
				boolean status = TeighaDWGJni.isValidFile(mFileName);
				if(!status){
					Trace.log(LogType.Error, "It isn't a valid dwg file.");
					showMessage(getString(R.string.invalid_file));
				}else{
					Trace.log(LogType.Error, "Is a valid dwg file, but still failed to open the file.");
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mView.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
		// Native shutdown runs only when the activity is really ending, not when it is destroyed
		// and recreated, as on a rotation.
		if (isFinishing()) {
			mView.onDestroy();
			
			try {
	            TeighaDWGJni.close();
	            TeighaDWGJni.finit();
	        } catch (UnsatisfiedLinkError e) {
	            unsupportedDevice(false);
	        }
		}
		// the dialog only exists once a file has started loading
		if (mPd != null)
			mPd.dismiss();
	}

    /**
     * Distance between the first two fingers; (100,100) and (400,500) give 500. Any other pointer
     * count is reported and returns 0, which stays below the 10 px zoom threshold.
     */
    private float spacing(MotionEvent event) {
    	float x = 0;
    	float y = 0;
    	if(event.getPointerCount()!=2){
    		FirebaseCrash.log("motion event :" + event.toString());
    		FirebaseCrash.report(new Exception("Spacing"));
    		return 0;
    	}
        x = event.getX(0) - event.getX(1);
        y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Midpoint of the first two fingers, written into the passed point.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

	/** Angle in degrees of the line between the first two fingers */
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // ACTION_MASK drops the pointer-index bits, so second-finger events match POINTER_DOWN and
        // POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            long newTime = System.currentTimeMillis();
            mTouchStart.set(event.getX(), event.getY());
            // A down within 250 ms of the last drag-start, while idle and with rotation allowed,
            // starts ORBIT; a down at 1000 then another at 1200 ms gives 200 < 250. The time
            // resets to -1 so a third tap begins a drag.
            if (newTime - mTouchLastTime < 250
                    && mTouchMode == NONE
                    && TeighaDWGJni.viewCanRotate()) {
                mTouchMode = ORBIT;
                mTouchLastTime = -1L;
            } else {
                mTouchMode = DRAG;
                mTouchLastTime = newTime;
            }
            mTouchLastEvent = null;
            break;
        }
        case MotionEvent.ACTION_POINTER_DOWN:
            mTouchOldDist = spacing(event);
            // Fingers 10 px apart or closer don't enter zoom, which also keeps the later ratio
            // from dividing by a near-zero distance.
            if (mTouchOldDist > 10f) {
                midPoint(mTouchMid, event);
                mTouchMode = ZOOM;
            }
            // The rotation baseline is taken even when zoom isn't entered.
            mTouchLastEvent = new float[4];
            mTouchLastEvent[0] = event.getX(0);
            mTouchLastEvent[1] = event.getX(1);
            mTouchLastEvent[2] = event.getY(0);
            mTouchLastEvent[3] = event.getY(1);
            mTouchOldRot = rotation(event);
            break;
        case MotionEvent.ACTION_MOVE: {
            if (mTouchMode == DRAG) {
                // Only the movement since the last event is sent, then the start point moves
                // forward so no movement is sent twice.
                float xx = event.getX() - mTouchStart.x;
                float yy = event.getY() - mTouchStart.y;
                TeighaDWGJni.viewTranslate(xx, yy);
                mTouchStart.x += xx;
                mTouchStart.y += yy;
            } else if (mTouchMode == ORBIT) {
                float xx = event.getX() - mTouchStart.x;
                float yy = event.getY() - mTouchStart.y;

                // Pixels are turned into dp and halved, then treated as degrees: 100 px at density
                // 2 is 50 dp, 25°, about 0.436 rad.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                float density = dm.density;

                TeighaDWGJni.viewOrbit(
                        (float) Math.toRadians(xx / density / 2f),
                        (float) Math.toRadians(yy / density / 2f));
                mTouchStart.x += xx;
                mTouchStart.y += yy;
            } else if (mTouchMode == ZOOM) {
                float newDist = spacing(event);
                if (newDist > 10f) {
                    // Scale is relative to the previous step: going from 200 to 220 px sends 1.1.
                    float scale = newDist / mTouchOldDist;
                    TeighaDWGJni.viewScale(scale);
                    mTouchOldDist = newDist;
                }
                // Rotation is sent only after a second finger was registered and while at least
                // two are down, as the change in angle since the last move.
                if (mTouchLastEvent != null && event.getPointerCount() >= 2) {
                    float newRot = rotation(event);
                    float r = newRot - mTouchOldRot;
                    if (TeighaDWGJni.viewCanRotate()) {
                        TeighaDWGJni.viewRotate((float) Math.toRadians(r));
                    }
                    mTouchOldRot = newRot;
                }
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger ends the gesture, so the remaining finger does nothing until a
            // new down.
            mTouchMode = NONE;
            mTouchLastEvent = null;
        }
        // Always consumes the event so the next events in the gesture keep arriving.
        return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionbar_menu, menu);

		// Set an OnProviderClickItemClickListener
		LayoutActionProvider myActionProvider =
				(LayoutActionProvider) menu.findItem(R.id.action_pop_list).getActionProvider();

		// Choosing a layout switches the view and enters full screen in the same way as the
		// full-screen menu item.
		myActionProvider.setListener(new LayoutActionProvider.OnProviderClickItemClickListener() {
			@Override
			public boolean onItemClick(MenuItem item) {
				String title = item.getTitle().toString();
				mView.switchLayout(title);
				getActionBar().hide();
				screenBtn.setVisibility(View.VISIBLE);
				return false;
			}
		});
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The Home/Up button acts as back.
                onBackPressed();
                break;
            case R.id.action_full_screen:
                ActionBar ab = getActionBar();
                ab.hide();
                screenBtn.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        return true;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(PermissionUtil.P_REQUEST_CODE == requestCode) {
			for(int i=0; i<permissions.length; i++){
				// Only the write-storage result decides: denial closes the screen, a grant starts
				// loading.
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])){
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(this, "Read permission denied", Toast.LENGTH_SHORT).show();
						finish();
					}else{
						renderDWGFile(actionBar);
					}
				}
			}
		}
	}
}
