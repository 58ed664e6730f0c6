/*
 * A bound service whose binder offers two things: playing an asset sound a set number of times,
 * and sending a batch of JSON POST requests in the background. One MediaPlayer is created in
 * onCreate and released in onDestroy. playBackgroundSound, stopPlayBackgroundSound and the
 * completion listener all synchronize on it and share the counter mNumberOfLoops. Each
 * httpAjaxCall starts its own AsyncTask, which posts the requests one after another.
 */
package com.calvoria.mslict;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.FileDescriptor;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MslIctService extends Service {

    private static String TAG = "MslictService";

    public interface SoundServiceIntf {
        int playBackgroundSound(String soundFile, int numberOfLoops);
        int stopPlayBackgroundSound();
    }

    public interface HttpAjaxCallServiceIntf {
        int httpAjaxCall(String jsonStr);
    }
    
    /**
     * Expects a JSON array of strings, each an object with a "url" and a "params" object. The
     * params go out as UTF-8 JSON with a 60 s connection timeout.
     */
    class HttpRequestAsyncTask extends AsyncTask<String, Integer, String> {
    	private String _jsonStr;
    	public HttpRequestAsyncTask(String jsonStr) {
    		this._jsonStr = jsonStr;
    	}
        @Override
        protected String doInBackground(String... params) {
        	if (this._jsonStr == null) {
        		return "HTTP request is NULL.";
        	}
        	// the result of the last request is reported
        	String result = null;
        	try {
            	JSONArray jsonArray = new JSONArray(this._jsonStr);
            	for (int i = 0; i < jsonArray.length(); i++) {  
            		String oneReqStr = jsonArray.getString(i);
            		JSONObject jsonItem = new JSONObject(oneReqStr);
        			String url = jsonItem.getString("url");
        			JSONObject jsonParams = jsonItem.getJSONObject("params");
        			
        			HttpPost httpPost = new HttpPost(url);
        			httpPost.setHeader("Accept", "application/json");
        			httpPost.setHeader("Content-Type", "application/json");
            		StringEntity entity = new StringEntity(jsonParams.toString(),"UTF-8");
    				entity.setContentType("application/json");
            		httpPost.setEntity(entity);
                	HttpClient httpClient = new DefaultHttpClient();    
                	httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
                    HttpResponse httpResp =httpClient.execute(httpPost);  
                    int statCode = httpResp.getStatusLine().getStatusCode();
                    // A request succeeds only with status 200 and a body containing "ok". An
                    // exception ends the loop, so later requests are not sent.
                    if (statCode == 200) 
                    {  
                        String retmsg = EntityUtils.toString(httpResp.getEntity());
                        System.out.println("call HttpPost returns:" + url + "," + retmsg);
                        if (retmsg.indexOf("ok") == -1)
                        {
                        	result = "Failed. Post:" + retmsg;
                        } 
                        else
                        {
                        	result = null;
                        }
                    }
                    else 
                    {
                    	result = "Failed. Response status code:" + statCode;
                    }
                    httpClient.getConnectionManager().shutdown();
            	}
        	}
        	catch(Throwable e) {
        		e.printStackTrace();
        		result = e.toString();
        	}
        	return result;
        }

        /**
         * Nothing uses the outcome here, and httpAjaxCall has already returned 0 before the task
         * runs.
         */
        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Returned from onBind so that in-process clients can cast it to either interface. Each call
     * forwards to the service or starts a task.
     */
    class MslictServiceBinder extends Binder implements SoundServiceIntf, HttpAjaxCallServiceIntf {

        @Override
        public int playBackgroundSound(String soundFile, int numberOfLoops) {
            return MslIctService.this.playBackgroundSound(soundFile, numberOfLoops);
        }

        public int stopPlayBackgroundSound() {
            return MslIctService.this.stopPlayBackgroundSound();
        }

        @Override
        public int httpAjaxCall(String jsonStr) {
        	HttpRequestAsyncTask httpReqTask = new HttpRequestAsyncTask(jsonStr);
        	httpReqTask.execute();
        	return 0;
        }
    }

    private MediaPlayer mPlayer;
    /**
     * Plays left for the current sound. A negative value means native looping until stopped, and
     * -1 is also the idle value.
     */
    private int mNumberOfLoops = -1;

    public MslIctService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MslictServiceBinder();
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "MslictService onCreate()");

        mPlayer = new MediaPlayer();
        mPlayer.setLooping(true);
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("mslict", "MediaPlayerCauseError what:" + String.valueOf(what) + ";extra=" + String.valueOf(extra));
                return false;
            }
        });
        // Counts plays down when looping is off. With numberOfLoops 2, the sound completes to 1
        // and restarts, then completes to 0 and stops: two plays. Both 0 and 1 give one play,
        // because the count is clamped to 0.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (mPlayer) {
                    if (mNumberOfLoops >= 0) {
                        mNumberOfLoops--;
                        if (mNumberOfLoops < 0) {
                            mNumberOfLoops = 0;
                        }
                        if (mNumberOfLoops == 0) {
                            mPlayer.stop();
                        } else {
                            mPlayer.start();
                        }
                    }
                }
            }
        });

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "MslictService onDestroy()");        
        // Playback is stopped first, then the player is released under its lock so no call on it
        // overlaps the release.
        this.stopPlayBackgroundSound();
        if (mPlayer != null) {
            synchronized (mPlayer) {
                try {
                    mPlayer.release();
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Returns 0 once the asset is playing. Returns -1 for a null name, a missing player, or any
     * failure opening or preparing the asset.
     */
    public int playBackgroundSound(String soundFile, int numberOfLoops) {
        if (soundFile == null) {
            return -1;
        }

        if (mPlayer == null) {
            return -1;
        }

        synchronized (mPlayer) {
            try {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mNumberOfLoops = -1;
            } catch (Exception exp) {
                exp.printStackTrace();
            }

            try {
                mNumberOfLoops = numberOfLoops;
                // soundFile is a path inside the app's assets. reset returns the player to the
                // idle state that setDataSource requires after earlier use.
                AssetFileDescriptor afd = getAssets().openFd(soundFile);
                FileDescriptor fd = afd.getFileDescriptor();
                mPlayer.reset();
                mPlayer.setDataSource(fd, afd.getStartOffset(), afd.getLength());
                afd.close();
                mPlayer.prepare();
                // Only a negative count loops natively. A non-negative count relies on the
                // completion listener to replay.
                mPlayer.setLooping(mNumberOfLoops < 0);
                mPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        return 0;
    }

    /**
     * Returns 0 whenever the player exists, even if nothing was playing. Resetting the counter to
     * -1 leaves the completion listener inactive.
     */
    public int stopPlayBackgroundSound() {
        if (mPlayer != null) {
            synchronized (mPlayer) {
                try {
                    if (mPlayer.isPlaying()) {
                        mPlayer.setLooping(false);
                        mPlayer.stop();
                    }
                    mNumberOfLoops = -1;
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            return 0;
        }

        return -1;
    }
}
