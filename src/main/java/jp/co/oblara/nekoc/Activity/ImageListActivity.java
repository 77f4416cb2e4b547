/*
 * Shows the images found in the neko_cam folder as a grid, newest first by their time-stamped
 * names. Each cell shows a randomly chosen loading image from assets in a WebView while its
 * AsyncImageView decodes the file in the background. Tapping a cell opens ImageViewActivity with
 * the full path list and the tapped index, and any text it returns is shown as a toast. Every view
 * the adapter hands out is collected in imageViewList, so the back key and the home button can
 * call stopAsync on each before finishing. The ad view starts on create and restart and stops on
 * stop, alongside analytics tracking.
 */
package jp.co.oblara.nekoc.Activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import common.matome.AsyncAdView;
import common.matome.common.CommonConst;
import common.matome.common.Globals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jp.co.cayto.appc.sdk.android.AppC;
import jp.co.oblara.nekoc.AsyncImageView;
import jp.co.oblara.nekoc.R;
import jp.co.oblara.nekoc.common.Const;

@SuppressLint("NewApi")
public class ImageListActivity extends SherlockActivity
{
	private static final String TAG = ImageListActivity.class.getSimpleName();
	/**
	 * Absolute file paths in display order; the adapter is built over this same list object, and
	 * it is also passed whole to the viewer.
	 */
	private ArrayList<String> pathList;
    /**
     * Grows by one entry on every getView call, including for recycled rows, so the same
     * AsyncImageView can appear many times.
     */
    private ArrayList<AsyncImageView> imageViewList;
    private AppC mAppC;
	AsyncAdView adLayout;
	Globals globals;
	DisplayMetrics displayMetrics;
	public static ActionBar actionBar;
	static final int REQUEST_OK = 1;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // On API 10 and below the Sherlock theme is used without a window title; both calls come
        // before setContentView, as the platform requires.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
        	setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTheme(R.style.AppBaseTheme);
            actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        

        WindowManager windowManager = getWindowManager();
        Display disp = windowManager.getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        // Filled here and handed to each cell's AsyncImageView in getView.
        disp.getMetrics(displayMetrics);	
        
        setContentView(R.layout.activity_imagelist);

        globals = (Globals) getApplication();
        adLayout = (AsyncAdView) findViewById(R.id.adLayout);
        adLayout.startAdView(CommonConst.AD_VIEW_MODE_BANNER, globals.domain);
        
        imageViewList = new ArrayList<AsyncImageView>();

        mAppC = new AppC(this);
        pathList = new ArrayList<String>();
        
        File imgfile;
        
        // On API 10 and below, neko_cam is read directly under external storage; newer versions
        // look in DCIM/neko_cam.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
        	imgfile = new File(Environment.getExternalStorageDirectory().getPath()+Const.IMAGE_SAVE_PATH);
        } else {
        	imgfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "neko_cam");
        }
        
        File[] filelist = imgfile.listFiles(); 
        // listFiles returns null when the folder is missing or unreadable, which leaves the grid
        // empty.
        if (filelist != null) {
            // Photos are named by the time they were taken, so this puts the newest first.
            Arrays.sort(filelist);
            for(int i=0;filelist.length > i;i++){
                pathList.add(filelist[i].getAbsolutePath());
            }
            Collections.reverse(pathList);
        }

        int display_width = disp.getWidth();
        
        BitmapAdapter adapter = new BitmapAdapter(getApplicationContext(),R.layout.imagelist_row,pathList);
        GridView gridView = (GridView) findViewById(R.id.gridView1);

        //Column数を画面幅から計算
        int columns;
        // Integer division by 220: a 720-pixel-wide display gives 3 columns and 1080 gives 4.
        columns = display_width/220;
        gridView.setNumColumns(columns);
        gridView.setColumnWidth(250);
        gridView.setGravity(Gravity.CENTER);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
                Intent intent = new Intent(ImageListActivity.this, ImageViewActivity.class);
                // The viewer gets the whole list plus the index and steps through it itself.
                intent.putExtra("position", position);
                intent.putStringArrayListExtra("pathList", pathList);
                startActivityForResult(intent,REQUEST_OK);
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only a RESULT_OK for this request shows a toast. ImageViewActivity sets that result,
        // with TEXT, only when its home button is used.
        if (requestCode == REQUEST_OK && resultCode == RESULT_OK) {
            String str = data.getStringExtra("TEXT");
            //メッセージ表示
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Adapter over the activity's pathList. Each row layout must contain imagelist_webview and
     * imagelist_image.
     */
    class BitmapAdapter extends ArrayAdapter<String>
    {
        private int mResource;
        private LayoutInflater mInflater;
        
        public BitmapAdapter(Context context, int resource, List<String> objects)
        {
            super(context, resource, objects);
            
            mResource = resource;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            AsyncImageView image = null;
            WebView web = null;
            String path = getItem(position);

            // A recycled row keeps its old bitmap until the new file finishes decoding and
            // replaces it.
            if(convertView == null){
                view = mInflater.inflate(mResource, parent, false);
            } else {
                view = convertView;
            }
            
            // A ClassCastException is only logged, leaving web or image null.
            try {
                web = (WebView)view.findViewById(R.id.imagelist_webview);
                image = (AsyncImageView)view.findViewById(R.id.imagelist_image);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            
            // A random entry of Const.LOADING_IMG is shown from assets, centred vertically by a
            // full-height table. AsyncImageView hides this WebView once its bitmap is set.
            if(pathList.size() > position){
                Random rnd = new Random();
                //WebView上にロード中の画像を表示する
                String html = "<html><head><body bgcolor=\"#ffffff\">" +
                        "<table height=\"100%\"><tr><td valign=\"middle\"><center><img src=\"file:///android_asset/"+Const.LOADING_IMG[rnd.nextInt(Const.LOADING_IMG.length)]+"\" width=\"100%\"/></center></td>" +
                        "</tr></table></body></html>";
                web.loadDataWithBaseURL(null, html, "text/html", "utf-8",null);
                web.setVisibility(View.VISIBLE);
                
                // Starts a new decode thread every time the cell is bound, including when
                // scrolling brings a row back.
                image.setPathImage(path,web,displayMetrics);
            }
            imageViewList.add(image);
            return view;
        }
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mAppC.initCutin();
    }
    
    @Override
    protected void onStart() {
      super.onStart();
      EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
    protected void onStop() {
      super.onStop();
      // Pairs with startAdView in onRestart, so ads stop while the activity is not visible.
      if (adLayout != null) {
          adLayout.stopAdView();
      }
      EasyTracker.getInstance().activityStop(this);
    }
    @Override
    protected void onRestart() {
    	super.onRestart();
        adLayout.startAdView(CommonConst.AD_VIEW_MODE_BANNER, globals.domain);
    }
    
    //Backキーを押された場合の処理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
          // Calls stopAsync on every collected view, skipping nulls, then finishes and returns
          // true so the default back handling does not also run.
          for(int i=0;imageViewList.size() > i;i++){
              AsyncImageView imageview = imageViewList.get(i);
              if (imageview != null) {
                  imageview.stopAsync();
              }
          }
          finish(); // Activity強制終了
          return true;
      }
      return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The action bar home button does the same as the back key.
            for(int i=0;imageViewList.size() > i;i++){
                AsyncImageView imageview = imageViewList.get(i);
                if (imageview != null) {
                    imageview.stopAsync();
                }
            }
              finish(); // Activity強制終了
            break;
        default:
            break;
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }
}
