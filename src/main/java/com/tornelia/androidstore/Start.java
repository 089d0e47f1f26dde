/*
 * Shows a splash progress bar that fills over about 2.4 seconds and then opens Login. A worker
 * thread adds 5 to mProgress twenty times with a 120 ms pause, posting each value to the bar
 * through mHandler. It then messages startHandler, which starts Login unless onDestroy has already
 * set mDestroyed.
 */
package com.tornelia.androidstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ProgressBar;

public class Start extends Activity {
	private int mProgress;
	private ProgressBar progressBar;
	/**
	 * Created with the activity on the main thread, so posted runnables update the bar there.
	 */
	private Handler mHandler = new Handler();
	private boolean mDestroyed;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.start);
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		progressBar.setMax(100);
		
		new Thread( new Runnable(){

			@Override
			public void run() {
				for(int i=0;i<20;i++){
					
					try {
						Thread.sleep(120);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					 mProgress+=5;
					 mHandler.post(new Runnable() {
				          public void run() {
				        	  progressBar.setProgress(mProgress);
				          }
				      });
				}
				startHandler.sendEmptyMessage(0);
				
			}
			
		}).start();
    }
    private Handler startHandler = new Handler(){ 
   	 @SuppressLint("HandlerLeak")
		@Override
   	public void handleMessage(Message msg){
   			// If the activity was destroyed during the delay, Login is not started.
   			if(mDestroyed)
   				return;
   			Intent i = new Intent(Start.this,Login.class);
			startActivity(i);
			finish();
   	}
   };

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
	}

}
