/*
 * Identifies the user to the store server with an employee number, birth date, email and device
 * id, then opens the app list on success. On first run the form starts empty and the user presses
 * validate. After a "new" reply the values are saved in "logindetails", and later launches fill
 * the form and validate automatically. ValidateUser sends the request in the background and maps
 * the one-word reply to a message. onPostExecute records "message,ein" through CommonDatabase,
 * then either opens MainList or shows a toast.
 */
package com.tornelia.androidstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

public class Login extends Activity {

	private EditText ETein,ETemail;
	 private DatePicker datepk;
	 private StringBuilder date;
	 private String empEIN;
	 private SharedPreferences.Editor setting;
	 private SharedPreferences pref ;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		pref = getSharedPreferences("logindetails", Context.MODE_PRIVATE);
		ETein = (EditText)findViewById(R.id.ein);
		ETemail = (EditText)findViewById(R.id.email);
		
		datepk = (DatePicker)findViewById(R.id.datePicker1);
		// "first" is written only after a "new" reply, so its presence means ein, dob and email
		// were saved together.
		if(pref.getString("first", null) != null){
		ETein.setText(pref.getString("ein", null));
		ETemail.setText(pref.getString("email", null));
		// The saved dob uses getDate's yyyy-MM-dd form; the month is lowered by one because
		// DatePicker months count from 0.
		String[] dobParts = pref.getString("dob", null).split("-");
		datepk.init(Integer.valueOf(dobParts[0]), Integer.valueOf(dobParts[1])-1, Integer.valueOf(dobParts[2]), null);
		String dob = getDate();
		String ein = ETein.getText().toString();
		String email = ETemail.getText().toString();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String serial = tm.getDeviceId();
		if(isNetworkAvailable()){
		new ValidateUser().execute(ein,dob,email,serial);
		}else{
			Toast.makeText(Login.this, "Network Error", Toast.LENGTH_LONG).show();	
		}
		}else{
				 Calendar c = Calendar.getInstance();
				 int year = c.get(Calendar.YEAR);
				 int month = c.get(Calendar.MONTH);
				 int day = c.get(Calendar.DAY_OF_MONTH);
				 
				 // With no saved login, the picker starts twenty years before today.
				 datepk.init(year-20, month, day, null);
		}
		Button validate = (Button)findViewById(R.id.validate);
		
		 validate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String dob = getDate();
				empEIN =  ETein.getText().toString();
				String email = ETemail.getText().toString();
				
				if(empEIN.equals("")||email.equals("")){
					
					Toast.makeText(Login.this, "Please fill the blank entries",Toast.LENGTH_LONG).show();
					
				}else{
					
					// An entry without "@" gets a fixed domain appended, so a bare user name
					// becomes a full address.
					if(!email.contains("@")){
						email += "@company.example";
					}
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String serial = tm.getDeviceId();
				
				new ValidateUser().execute(empEIN,dob,email,serial);
				
				}
				
				
			}
		});
	}
	
	
	/**
	 * Joins response lines with no separator, so a one-word reply still compares equal to "new"
	 * and the other status words.
	 */
	private String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }
	
	 /**
	  * Builds a zero-padded yyyy-MM-dd string; e.g. March 5, 2001 has getMonth 2, so month 3 and
	  * "2001-03-05".
	  */
	 private String getDate(){
		 date = new StringBuilder();
		 int year  = datepk.getYear();
		 int month  = datepk.getMonth()+ 1;
		 int day  = datepk.getDayOfMonth();		
		 date.append(year);
		 date.append("-");
		 if(month>9)
		 date.append(month);
		 else{
			 date.append("0");
			 date.append(month);
		 }
		 date.append("-");
		 if(day>9)
		 date.append(day);
		 else{ 
			 date.append("0");
			 date.append(day);
		 }
		
		 return date.toString();
	 }

	 private class ValidateUser extends AsyncTask<String, String, String> {
		 private final ProgressDialog dialog = new ProgressDialog(Login.this);
		 /**
		  * Stays empty unless the reply is "new", so other outcomes are stored with nothing after
		  * the comma.
		  */
		 private String employeeEIN = "";
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("Authenticating User...");
			
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			String result = "";
			

			String message = "";
			try{
				
				URL url;
				// first=true is added only while no login is saved. ein and email are URL-encoded;
				// dob and serial are sent as they are.
				if(pref.getString("first", null) == null)
				 url = new URL(getResources().getString(R.string.server_url)+"login.php?ein="+URLEncoder.encode(params[0], "UTF-8")+"&dob="+params[1]+"&email="+URLEncoder.encode(params[2], "UTF-8")+"&serial="+params[3]+"&first=true");
				else
					url = new URL(getResources().getString(R.string.server_url)+"login.php?ein="+URLEncoder.encode(params[0], "UTF-8")+"&dob="+params[1]+"&email="+URLEncoder.encode(params[2], "UTF-8")+"&serial="+params[3]);	
								
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = urlConnection.getInputStream();
				result = convertStreamToString(in);
				System.out.println("SERVER_RESPONSE : " + result);
				if (result.equals("new")) {
					
					employeeEIN = params[0];
					setting = pref.edit();
					setting.putString("ein", params[0]);
					setting.putString("dob", params[1]);
					setting.putString("email", params[2]);
					setting.putString("serial", params[3]);
					setting.putString("first", "yes");
					// commit writes before returning, so the saved login exists before
					// onPostExecute runs.
					setting.commit();
					message = "new";
				} else if (result.equals("block")) {
					message = "You are blocked by the Admin";
				} else if (result.equals("delete")) {
					message = "You are Deleted by the Admin";
				} else if (result.equals("failure")) {
					message = "Authentication Failed";
				} else {
					message = "Unexpected Error";
				}
				
			} catch (Exception e) {
				System.out.println("log" + e);
				// Any exception, including an HTTP error status that makes getInputStream throw,
				// becomes "Network Error".
				message = "Network Error";
			}
			return message;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			 
			 // Both branches overwrite the single status row; reply "new" with ein "123" stores
			 // "new,123".
			 if(result.equals("new")){
				 CommonDatabase cd = new CommonDatabase(Login.this);
				 String val ="new,"+employeeEIN;
				 cd.insertstatus(val);	
				 Intent i = new Intent(Login.this, MainList.class);
					startActivity(i);
					finish();
			 }
			 else{
				 CommonDatabase cd = new CommonDatabase(Login.this);
				 String val =result+","+employeeEIN;
				 cd.insertstatus(val);
		        Toast.makeText(Login.this, result,Toast.LENGTH_LONG).show();
			 }
			 
				dialog.dismiss();
		}

	}
	 private boolean isNetworkAvailable() {
	        ConnectivityManager connectivityManager 
	              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        
	        
	        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	    }

}
