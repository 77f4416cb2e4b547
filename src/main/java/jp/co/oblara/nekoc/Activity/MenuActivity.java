/*
 * Menu screen with an ad view and two public click handlers. Each handler sends an analytics event
 * and then opens either CameraActivity or the image grid. The ad view starts on create and starts
 * again on restart after onStop stops it, while analytics activity tracking follows onStart and
 * onStop.
 */
package jp.co.oblara.nekoc.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import common.matome.AsyncAdView;
import common.matome.common.CommonConst;
import common.matome.common.Globals;

import jp.co.oblara.nekoc.R;

public class MenuActivity extends Activity
{
	private static final String TAG = MenuActivity.class.getSimpleName();
	AsyncAdView adLayout;
	Globals globals;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_menu);
        
        globals = (Globals) getApplication();
        adLayout = (AsyncAdView) findViewById(R.id.adLayout);
        adLayout.startAdView(CommonConst.AD_VIEW_MODE_BANNER, globals.domain);
    }
    
    public void onClickNewSingleButton(View view){
    	Tracker tracker = EasyTracker.getTracker();
        // Same category and action for both buttons, with value 0; only the label names the target
        // screen, so the two buttons are counted separately.
        tracker.sendEvent("利用調査", "メニュー", "カメラへ", 0l);
    	Intent intent = new Intent(this, CameraActivity.class);
    	startActivity(intent);
    }
    
    public void onClickNewDoubleButton(View view){
    	Tracker tracker = EasyTracker.getTracker();
        tracker.sendEvent("利用調査", "メニュー", "ギャラリーへ", 0l);
    	Intent intent = new Intent(this, ImageListActivity.class);
    	startActivity(intent);
    }
    
    @Override
    protected void onStart() {
      super.onStart();
      EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // onCreate does not run again on restart, so the ad view stopped in onStop is started
        // again here.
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
