/*
 * Shows one image from a list of file paths, scaled to the screen width, with next and previous
 * buttons that move a position index and redraw. The list and starting index come from the
 * launching intent's pathList and position extras. The counter shows position+1 over the list
 * size. setImage decodes on the UI thread, retries with sampling on OutOfMemoryError, and scales
 * the result. The home button returns RESULT_OK with a TEXT extra, and ads and analytics follow
 * the lifecycle.
 */
package jp.co.oblara.nekoc.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import common.matome.AsyncAdView;
import common.matome.common.CommonConst;
import common.matome.common.Globals;

import java.util.ArrayList;

import jp.co.oblara.nekoc.R;

public class ImageViewActivity extends SherlockActivity
{
    private final static String TAG = ImageViewActivity.class.getSimpleName();
    
    private static ProgressDialog waitDialog;
    // UIスレッド処理用Handler
    private Handler dHandler = new Handler();
    
    int position;
    ImageView img;
    TextView textView;
    private ArrayList<String> pathList;
    // パラメータ　
    boolean  asyncFlg = false;
    AsyncAdView adLayout;
    Globals globals;
    private static ActionBar actionBar;
    AsyncTask<Object, Integer, Integer> task;
    private Runnable runnable;
    DisplayMetrics displayMetrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
            setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTheme(R.style.AppBaseTheme);
        }

        WindowManager windowManager = getWindowManager();
        Display disp = windowManager.getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        disp.getMetrics(displayMetrics);
        
        dHandler = new Handler();

        setContentView(R.layout.activity_image);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        globals = (Globals) getApplication();
        adLayout = (AsyncAdView) findViewById(R.id.adLayout);
        adLayout.startAdView(CommonConst.AD_VIEW_MODE_BANNER, globals.domain);

        Intent intent  = getIntent();
        // position defaults to 0 if absent; pathList must be present, because its size is read
        // right after setImage.
        position = intent.getIntExtra("position",0);
        pathList = intent.getStringArrayListExtra("pathList");

        img = (ImageView) findViewById(R.id.image_image_img);
        setImage();

        textView = (TextView)findViewById(R.id.image_text);
        textView.setText(String.valueOf(position+1)+"/"+String.valueOf(pathList.size()));
        ImageButton nextBtn = (ImageButton)findViewById(R.id.image_next);
        nextBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Moves forward only while another entry exists: with 5 paths at position 4 the
                // counter stays at 5/5 and a toast appears instead.
                if(pathList.size()>position+1){
                    position = position+1;
                    textView.setText(String.valueOf(position+1)+"/"+String.valueOf(pathList.size()));
                    setImage();
                } else {
                    Toast.makeText(ImageViewActivity.this, getString(R.string.image_no_next), Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageButton prevBtn = (ImageButton)findViewById(R.id.image_prev);
        prevBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stops at the first entry in the same way, showing a toast.
                if(position>0){
                    position = position-1;
                    textView.setText(String.valueOf(position+1)+"/"+String.valueOf(pathList.size()));
                    setImage();
                } else {
                    Toast.makeText(ImageViewActivity.this, getString(R.string.image_no_prev), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Tries a full-size decode first; the sampling loop runs only when that throws
     * OutOfMemoryError.
     */
    private void setImage(){

        Bitmap myBitmap = null;
        try{
            myBitmap = BitmapFactory.decodeFile(pathList.get(position));
            Log.d(TAG,"setImageでのBitmap変換→普通に成功");
        } catch (OutOfMemoryError e) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            
            BitmapFactory.decodeFile(pathList.get(position), opts);
            int w = opts.outWidth;
            int h = opts.outHeight;
            boolean flag = true;
            
            while(flag){
                //失敗するたびに縦横とも90%ずつに縮めて再試行
                try{
                    BitmapFactory.Options opts2 = new BitmapFactory.Options();
                    
                    // On the first pass w equals outWidth, so both ratios are 1 and the decode is
                    // unsampled. For a 4000-pixel width, w goes 3600, 3240, 2916, 2619, 2349,
                    // 2106, 1890, so the ratio first reaches 2 on the eighth attempt.
                    int w2 = (int) Math.floor(opts.outWidth/w);
                    int h2 = (int) Math.floor(opts.outHeight/h);
                    opts2.inSampleSize = Math.max(w2, h2);
                    opts2.inJustDecodeBounds = false;
                    
                    myBitmap = BitmapFactory.decodeFile(pathList.get(position), opts2);
                    Log.d(TAG,"setImageでのBitmap変換→w:"+w+" h:"+h);
                    break;
                } catch (OutOfMemoryError err){
                    Log.d(TAG,"setImageでのBitmap変換→変換できず");
                    // Integer steps of 90% drive w and h to 0 after enough failures, which ends
                    // the loop with myBitmap still null.
                    w = w / 10 * 9;
                    h = h / 10 * 9;
                    if(w <= 0 || h <= 0){
                        break;
                    }
                }
            }
        }
        
        // A null bitmap, from an unreadable file or from exhausted retries, shows the noimage
        // drawable.
        if(myBitmap != null){
            //画面幅に合わせて画像の拡大、縮小
            int width = myBitmap.getWidth();
            int height = myBitmap.getHeight();
            Matrix matrix = new Matrix();
            float maxw = displayMetrics.widthPixels;
          float maxh = displayMetrics.heightPixels;
            // One factor taken from the width is applied to both axes, keeping the aspect ratio: a
            // 1000x750 bitmap on a 720-pixel-wide display becomes 720x540.
            float x = (maxw / width) ;
            matrix.postScale(x, x);
            Bitmap dstBmp = Bitmap.createBitmap(myBitmap,0,0,width,height,matrix,true);
            img.setImageBitmap(dstBmp);
        } else {
            img.setImageResource(R.drawable.noimage);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // This RESULT_OK with TEXT is what makes ImageListActivity show its toast.
            Intent intent = new Intent();
            intent.putExtra("TEXT", "OK!");
            setResult(RESULT_OK, intent);
              finish(); // Activity強制終了
            break;
        default:
            break;
        }
        return true;
    }
    
    @Override
    protected void onStart() {
      super.onStart();
      EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Pairs with stopAdView in onStop, so ads resume on returning to this screen.
        adLayout.startAdView(CommonConst.AD_VIEW_MODE_BANNER, globals.domain);
    }
    
    @Override
    protected void onStop() {
      super.onStop();
      if (adLayout != null) {
          adLayout.stopAdView();
      }
      EasyTracker.getInstance().activityStop(this);
    }
}
