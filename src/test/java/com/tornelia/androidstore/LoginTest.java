/*
 * Robolectric tests of the sign-in screen against the local server, whose accounts file decides
 * each reply. signIn fills in the id, the email and the date picker, taps validate, and waits for
 * either a new toast or a started activity. storedStatus reads the first column of the first row
 * in CommonDatabase. The test expects that column to hold the server's reply and the id, joined by
 * a comma.
 */
package com.tornelia.androidstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		RunningStore.serve();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstSignInSendsTheDetailsAndFollowsTheServersWord() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		DatePicker picker = (DatePicker) login.findViewById(R.id.datePicker1);
		// The date picker is expected to open twenty years before the current year.
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 20, picker.getYear());

		// With the fields empty, validating must only toast, and show no dialog.
		login.findViewById(R.id.validate).performClick();
		assertEquals("Please fill the blank entries", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// Each row holds an id, a birth date, an email and the expected reply. A refused reply is
		// stored with nothing after the comma and starts no activity.
		String[][] answers = { { "1002", "1985-11-30", "bob", "You are blocked by the Admin" },
				{ "1003", "1979-02-01", "carol@company.example", "You are Deleted by the Admin" },
				{ "1001", "1990-04-13", "alice", "Authentication Failed" } };
		for (String[] answer : answers) {
			signIn(login, answer[0], answer[1], answer[2]);
			assertEquals(answer[3], ShadowToast.getTextOfLatestToast());
			assertEquals(answer[3] + ",", storedStatus());
			assertNull(shadowOf(login).getNextStartedActivity());
		}

		// The same id and email with the matching birth date is expected to store "new" plus the
		// id and to open MainList. It should also save the details in preferences, with the email
		// in a longer form than the one typed.
		signIn(login, "1001", "1990-04-12", "alice");
		assertEquals(MainList.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("new,1001", storedStatus());
		SharedPreferences pref = context.getSharedPreferences("logindetails", Context.MODE_PRIVATE);
		assertEquals("1001", pref.getString("ein", null));
		assertEquals("1990-04-12", pref.getString("dob", null));
		assertEquals("alice@company.example", pref.getString("email", null));
		assertEquals("yes", pref.getString("first", null));
	}

	@Test
	public void returningSignInValidatesTheSavedDetailsAtOnce() throws Exception {
		// Saved details with first=yes make Login validate as soon as it is created, with no
		// click, so the test only waits for MainList.
		context.getSharedPreferences("logindetails", Context.MODE_PRIVATE).edit().putString("ein", "1001")
				.putString("dob", "1990-04-12").putString("email", "alice@company.example")
				.putString("first", "yes").commit();

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		ShadowActivity shadow = shadowOf(login);
		RunningStore.idleUntil(() -> shadow.peekNextStartedActivity() != null);
		assertEquals(MainList.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals("1001", ((EditText) login.findViewById(R.id.ein)).getText().toString());
		assertEquals("alice@company.example", ((EditText) login.findViewById(R.id.email)).getText().toString());
		DatePicker picker = (DatePicker) login.findViewById(R.id.datePicker1);
		// DatePicker months start at zero, so the saved month 4 reads back as 3.
		assertEquals("1990-3-12", picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());

		// With no active network, the same saved details must give a network-error toast, start
		// nothing and leave the activity open.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	private void signIn(Login login, String ein, String dob, String email) throws Exception {
		((EditText) login.findViewById(R.id.ein)).setText(ein);
		((EditText) login.findViewById(R.id.email)).setText(email);
		String[] date = dob.split("-");
		((DatePicker) login.findViewById(R.id.datePicker1)).updateDate(Integer.parseInt(date[0]),
				Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
		// The count taken before the click lets the wait tell a new toast from an earlier one.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.validate).performClick();
		RunningStore.idleUntil(() -> ShadowToast.shownToastCount() > toasts || shadowOf(login).peekNextStartedActivity() != null);
	}

	/**
	 * The result of moveToFirst is not checked, so an empty table fails at getString. The cursor
	 * is closed here.
	 */
	private String storedStatus() {
		Cursor c = new CommonDatabase(context).getDetails();
		c.moveToFirst();
		String status = c.getString(0);
		c.close();
		return status;
	}
}
