/*
 * Downloads one APK from the configured server into a folder on external storage, shows progress
 * in an ongoing notification, and later opens the installer for the file. onStart reads the
 * apkpath and appname extras, checks that the target stays inside the folder, and runs
 * UpdateProgress on a new thread. The static isDownloadComplete flag links the two halves. It is
 * cleared at each start and set only after the file is fully written. A client bound through
 * DownloadQueueBinder calls setCurrentContext, which launches the installer only when the flag is
 * set.
 */
package com.tornelia.androidstore;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

@SuppressLint("HandlerLeak")
public class DownloadService extends Service{

	
	String filepath,apkpath,appname;
	ProgressBar progressBar;
	private final IBinder binder = new DownloadQueueBinder();
	Context context; 
	/**
	 * Value drawn on the bar before any bytes arrive.
	 */
	int currentProgress = 5;
	/**
	 * Written by the download thread and read by callers of setCurrentContext on other threads.
	 */
	public static volatile boolean isDownloadComplete = false;
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		isDownloadComplete = false;
		
		File f = new File(Environment.getExternalStorageDirectory()+"/yamahastore");
		if(!f.exists()){
			f.mkdir();
		}
		apkpath = intent.getStringExtra("apkpath");
		appname = intent.getStringExtra("appname");
		filepath = Environment.getExternalStorageDirectory()+"/yamahastore/"+apkpath;
		
		// An apkpath such as "../x.apk" resolves outside the folder and stops here, before any
		// download starts.
		if(!isInsideFolder(f, apkpath)){
			Log.v("","invalid apkpath");
			return;
		}
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					UpdateProgress();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Canonical paths resolve ".." and links. The added separator makes a sibling such as
	 * "yamahastore2" fail, and an empty child (the folder itself) fail as well.
	 */
	private static boolean isInsideFolder(File base, String child){
		if(child == null){
			return false;
		}
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = new File(base, child).getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	private void UpdateProgress() throws IOException{
		String tickerTitle = "simulating a download";	
		Intent downloadIntent = new Intent(this,DownloadService.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, downloadIntent, 0);
		
		// Status Bar Notification
		
		Notification notification = new Notification(R.drawable.appicon1, tickerTitle, System.currentTimeMillis());
		
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		// Set Layout to Notification
		notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_notification);
		
		// Set the Content on Notification Bar
		notification.contentIntent = pendingIntent;
		
		// Set Download Image
		notification.contentView.setImageViewResource(R.id.download_notification_icon,R.drawable.ic_notification);
		
		// Set Download Name
		StringBuilder textApp = new StringBuilder();
		
		textApp.append(this.getString(R.string.download_alrt)).append(" ").append(appname);
		
		
		notification.contentView.setTextViewText(R.id.download_notification_name, textApp.toString());
		
		// Set Download Progress
		notification.contentView.setProgressBar(R.id.download_notification_progress_bar, 100, currentProgress, false);
		
		// Notification Manager
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 42 is reused for every update and cancel, so one notification entry is redrawn.
		notificationManager.notify(42, notification);
		
		
		
		try {
			Log.v("","downloading data");
			URL url = new URL(getResources().getString(R.string.server_url)+"repo/"+apkpath);
            URLConnection connection = url.openConnection();
            connection.connect();

            int lengthOfFile = connection.getContentLength();
            
            Log.v("","lengthOfFile = "+lengthOfFile);
            InputStream is = url.openStream();
            FileOutputStream fos = new FileOutputStream(filepath);

            int progress = 0;
            byte data[] = new byte[1024];
            long total = 0;
            int count = 0;
            while ((count = is.read(data)) != -1) { 
                total += count;
                // For example, 5120 of 10240 bytes gives 50, which is drawn because it is a new
                // multiple of 10; 51 is not drawn.
                int progress_temp = (int)(total*100/lengthOfFile);
                if(progress_temp%10 == 0 && progress != progress_temp){
                    progress = progress_temp;
                    // Set Download Progress
            		notification.contentView.setProgressBar(R.id.download_notification_progress_bar, 100, progress, false);
            		notificationManager.notify(42, notification);
                    Log.v("","total = " + progress);
                    // At 100 the notification is removed after the final update.
                    if(progress_temp == 100){
                    	notificationManager.cancel(42);
                    }
                    
                }
                fos.write(data, 0, count);
            }

            is.close();
            fos.close();
            // Set only after both streams are closed, so setCurrentContext never opens a partly
            // written file.
            isDownloadComplete = true;
            Log.v("","downloading finished");

        } catch (Exception e) {
        	// On failure the notification and the partial file are removed, and the flag stays
        	// false.
        	notificationManager.cancel(42);
        	new File(filepath).delete();
        	Log.v("","exception in downloadData");
            e.printStackTrace();
        }
		
	}
	
	
	/**
	 * Stores the caller's context. If the last download finished, it starts the system installer
	 * for filepath with the APK MIME type; otherwise it only stores the context.
	 */
	public void setCurrentContext(Context context){
		this.context = context;
		if(isDownloadComplete){
			Intent intent = new Intent(Intent.ACTION_VIEW);
    		File file = new File(filepath);
    		
    		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    		context.startActivity(intent);
		}
	}
	
	
	public class DownloadQueueBinder extends Binder {
		DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("Aptoide-DowloadQueueService", "Bound");
		return binder;
	}

	
}
