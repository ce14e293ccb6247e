/*
 * Drives the micro server's two screens through Robolectric. The main screen test follows the SPP
 * state text from waiting for a client to connected and disconnected. It then stops the server,
 * checks that the old server socket no longer accepts, and starts the server again on a new
 * socket. It ends by opening the login screen. The login screen test clicks each sign-in button
 * and checks the page the web view loads, that the clicked button is disabled while the others are
 * enabled, and what address the text field shows.
 */
package com.dalvavan.microserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testutil.MicroServerAppTestRunner;
import testutil.MicroServerClient;

/** The micro server's own app: its main screen and its login screen. */
@RunWith(MicroServerAppTestRunner.class)
public class MicroServerActivityTest {

	@Test
	public void mainScreenShowsSppStateAndItsButtonsStartStopDisconnectAndLogin() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MicroServerActivity a = Robolectric.buildActivity(MicroServerActivity.class).setup().get();
		MicroServer ms = MicroServer.getInstance();
		TextView state = a.findViewById(R.id.textViewSppState);
		Button start = a.findViewById(R.id.buttonStartMS);
		assertEquals("please connect SPP", state.getText().toString());
		assertFalse(start.isEnabled());

		MicroServerClient c = MicroServerClient.connect(ms);
		// The state text changes after the connection is accepted, not within the connect call, so
		// the test waits for it instead of checking once.
		MicroServerClient.await(() -> state.getText().toString().equals("connected"));
		a.findViewById(R.id.buttonDisconnectMS).performClick();
		c.close();	// the server closed its end; the link drops
		MicroServerClient.await(() -> state.getText().toString().equals("disconnected"));

		c = MicroServerClient.connect(ms);	// the shadow's accept() ends on close only with a device connected
		BluetoothServerSocket stopped = MicroServerClient.serverSocket(ms);
		a.findViewById(R.id.buttonStopMS).performClick();
		assertTrue(start.isEnabled());
		try {
			// Accepting on the stopped server socket must throw, which shows that stopping closed
			// it.
			stopped.accept(0);
			throw new AssertionError("the server socket is still open");
		} catch (IOException expected) {
		}
		c.close();

		start.performClick();
		// Starting again opens a fresh server socket rather than reusing the stopped one.
		assertNotSame(stopped, MicroServerClient.serverSocket(ms));
		c = MicroServerClient.connect(ms);
		MicroServerClient.await(() -> state.getText().toString().equals("connected"));
		MicroServerClient.stop(ms, c);

		a.findViewById(R.id.buttonGoLoginMS).performClick();
		assertEquals(MicroServerLoginActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginButtonsLoadTheirSignInPagesAndShowTheUrl() {
		MicroServerLoginActivity a = Robolectric.buildActivity(MicroServerLoginActivity.class).setup().get();
		WebView web = a.findViewById(R.id.webViewLogin);
		EditText url = a.findViewById(R.id.editText1);
		Button trial = a.findViewById(R.id.buttonArpeggio);
		Button dev = a.findViewById(R.id.buttonDsgba);
		Button portal = a.findViewById(R.id.buttonSgba);
		// At launch the web view already loads the same page the dev button loads, and that button
		// starts out disabled.
		assertEquals("https://dev.portal.example/Login.aspx", shadowOf(web).getLastLoadedUrl());
		assertFalse(dev.isEnabled());

		trial.performClick();
		assertEquals("https://trial.portal.example/Login.aspx", shadowOf(web).getLastLoadedUrl());
		assertFalse(trial.isEnabled());
		// The page-finished callback is what copies the loaded address into the text field.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://trial.portal.example/Login.aspx");
		assertEquals("https://trial.portal.example/Login.aspx", url.getText().toString());

		portal.performClick();
		assertEquals("https://portal.example/Login.aspx", shadowOf(web).getLastLoadedUrl());
		assertFalse(portal.isEnabled());
		dev.performClick();
		// Here the field shows the dev address straight after the click, with no page-finished
		// call in between.
		assertEquals("https://dev.portal.example/Login.aspx", url.getText().toString());
		assertTrue(portal.isEnabled() && trial.isEnabled() && !dev.isEnabled());
	}
}
