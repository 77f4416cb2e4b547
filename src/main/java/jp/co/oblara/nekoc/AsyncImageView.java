/*
 * Loads a bitmap on a new background thread, either over HTTP from a URL or from a local file
 * path, and shrinks large images by a sample factor based on a 200-pixel bound. When the bitmap is
 * ready it is set on this view and the WebView that was showing a loading image is hidden. Both
 * setters store the path, WebView and metrics in fields, build a Runnable into the shared runnable
 * field and start it. The worker keeps its path and result to itself, then posts the UI update
 * through dHandler, which sets the result only while that worker is still the runnable. dHandler
 * is created with the view, so it runs that update on the looper of the thread that built the view.
 */
package jp.co.oblara.nekoc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

// 非同期処理にて画像を取得する部品
public class AsyncImageView extends ImageView
{
    private final static String TAG = AsyncImageView.class.getSimpleName();
 
    // パラメータ
    boolean  asyncFlg = false;
    String  path;
    WebView webview;
    DisplayMetrics displayMetrics;
    /**
     * Not used by the loaders: each one keeps its own myBitmap, which stays null when loading
     * fails.
     */
    Bitmap myBitmap;
    AsyncTask<Object, Integer, Integer> task;
 
    // UIスレッド処理用Handler
    private Handler dHandler = new Handler();

    // コンストラクタ
    public AsyncImageView(Context context){
        super(context);
    }

    // コンストラクタ
    public AsyncImageView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    // コンストラクタ
    public AsyncImageView(Context context, AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
    }
    
    /**
     * Holds the loader most recently built by either setter. Only that loader sets its result;
     * stopAsync clears it, so a load still running sets nothing.
     */
    private Runnable runnable;
 
    // 非同期処理を停止するメソッド
    public boolean stopAsync(){
        // Returns true whether or not anything was removed; before any setter runs, asyncFlg is
        // false and nothing is touched.
        if(asyncFlg){
            dHandler.removeCallbacks(runnable);
            runnable = null;
        }
        // キャンセルが無いので強制的に true
        return true;
    }

    //ネットワーク画像を取得し、ImageViewに描画
    public void setUrlImage(final String pathw, WebView web, DisplayMetrics displayM){
        webview = web; //読み込み中の画像表示のため
        displayMetrics = displayM;
        asyncFlg = true;
        path = pathw;
        
        //非同期処理
        runnable = new Runnable(){
            HashMap<Integer, Long> idMap;
            HashMap<Integer, Long> idDelMap;
            // This load's own result, so a second load on the view can't take it.
            Bitmap myBitmap;
             
            @Override
            public void run() {
                final Runnable loader = this;
                // UI スレッドへ空の処理を依頼する.
                dHandler.post(new Runnable(){
                    @Override
                    public void run(){
                    }
                });
                
                HttpURLConnection conn = null;
                InputStream is = null;
                try {
                    // This first connection is used only to read the image header.
                    URL imageUrl = new URL(pathw);
                    conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    is = conn.getInputStream();
                    
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    
                    // With inJustDecodeBounds set, decoding fills outWidth and outHeight without
                    // allocating pixels; if the header cannot be read they stay at -1 and the
                    // plain decode path below is taken.
                    BitmapFactory.decodeStream(is, null,opts);
                    
                    int w = opts.outWidth;
                    int h = opts.outHeight;
                    
                    // 取得したサイズをログ出力
                    Log.d(TAG,"before opts.outWidth = " + String.valueOf(opts.outWidth));
                    Log.d(TAG,"before opts.outHeight = " + String.valueOf(opts.outHeight));

                    // The bounds pass has consumed the first stream, so a second connection is
                    // opened to fetch the bytes again for the real decode.
                    is.close();
                    conn.disconnect();
                    conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    is = conn.getInputStream();
                    
                    if(w > 200 || h > 200){
                        // 200px を基準に間引き率を決める
                        int w2 = (int) Math.floor(opts.outWidth/200);
                        int h2 = (int) Math.floor(opts.outHeight/200);
                        opts.inSampleSize = Math.max(w2, h2);
                        
                        // Must be cleared, or the second decode would again return only bounds and
                        // myBitmap would be null.
                        opts.inJustDecodeBounds = false;
                        myBitmap = BitmapFactory.decodeStream(is, null, opts);

                    } else {
                        myBitmap = BitmapFactory.decodeStream(is);
                    }
                } catch (IOException e) {
                    // The post below still runs after this, setting the null myBitmap.
                    e.printStackTrace();
                } finally {
                    // The open stream and connection are released also when loading throws.
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                
                dHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        // A newer load or stopAsync has replaced this loader.
                        if (runnable != loader) {
                            return;
                        }
                        // 取得したビットマップをセットする。
                        AsyncImageView.this.setImageBitmap(myBitmap);
                        // Hides the loading placeholder once the result is set; webview must be
                        // non-null.
                        webview.setVisibility(View.INVISIBLE);
                    }
                });
            }
        };
 
        // スレッドスタート。
        new Thread(runnable).start();
    }
    
    //SDから画像を取得し、ImageViewに描画
    public void setPathImage(final String pathw, WebView web, DisplayMetrics displayM){
        webview = web; //読み込み中の画像表示のため
        displayMetrics = displayM;
        asyncFlg = true;
        path = pathw;
        
        //非同期処理
        runnable = new Runnable(){
            // This load's own result, so a second load on the view can't take it.
            Bitmap myBitmap;
             
            @Override
            public void run() {
                final Runnable loader = this;
                // UI スレッドへ空の処理を依頼する.
                dHandler.post(new Runnable(){
                    @Override
                    public void run(){
                    }
                });
                
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // A file can be read twice from its path, so no reopen is needed as in the URL
                // loader. A missing or unreadable file leaves outWidth at -1, and the plain decode
                // then returns null, which clears the image.
                BitmapFactory.decodeFile(pathw, opts);
                int w = opts.outWidth;
                int h = opts.outHeight;
                
                Log.d(TAG,"before opts.outWidth = " + String.valueOf(opts.outWidth));
                Log.d(TAG,"before opts.outHeight = " + String.valueOf(opts.outHeight));
                
                if(w > 200 || h > 200){
                    // 200px を基準に間引き率を決める
                    int w2 = (int) Math.floor(opts.outWidth/200);
                    int h2 = (int) Math.floor(opts.outHeight/200);
                    opts.inSampleSize = Math.max(w2, h2);
                    
                    opts.inJustDecodeBounds = false;
                    myBitmap = BitmapFactory.decodeFile(pathw, opts);

                } else {
                    myBitmap = BitmapFactory.decodeFile(pathw);
                }
                
                dHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        // A newer load or stopAsync has replaced this loader.
                        if (runnable != loader) {
                            return;
                        }
                        // 取得したビットマップをセットする。
                        AsyncImageView.this.setImageBitmap(myBitmap);
                        webview.setVisibility(View.INVISIBLE);
                    }
                });
            }
        };
 
        // スレッドスタート。
        new Thread(runnable).start();
    }
}
