/*
 * Shared start-up for running the app under Robolectric. serve and proxy point the app's plain
 * HTTP at the local JokeServer; launch builds the activity and waits for its first fetch. row and
 * rows read the list through its adapter. waitUntil is how background work reaches the screen: it
 * sleeps and drains the main looper in turns. main runs only the start method through JUnit, so it
 * can be launched as a program, and the exit status is 0 only when start passed.
 */
package edu.renralin.yyl.joke;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import showapi.JokeServer;

/**
 * The start, not a test: Robolectric hosts the app as a phone would, its requests go through the
 * JVM's proxy setting to the joke API replacement, and what the screen shows after the first fetch
 * is printed. Run by: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class JokeStart {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(JokeStart.class, "start"));
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Starts the joke API replacement and points the app's requests at it. */
	static HttpServer serve(int pageSize) throws Exception {
		HttpServer server = JokeServer.start(pageSize);
		proxy(server.getAddress().getPort());
		return server;
	}

	static void proxy(int port) {
		// Only the http.* properties are set, so only plain HTTP connections that use the JVM's
		// default proxy selection are redirected, whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs the main looper, as the phone's main thread would, until done or ten seconds have passed. */
	static boolean waitUntil(BooleanSupplier done) throws InterruptedException {
		// 1000 rounds of 10 ms give the ten seconds. The condition is read once more after the
		// loop so the last idle still counts.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	/** Launches the screen and waits until its first fetch has closed the progress dialog. */
	static ActivityController<JokeMainActivity> launch() throws InterruptedException {
		ActivityController<JokeMainActivity> controller = Robolectric.buildActivity(JokeMainActivity.class).setup();
		// Index 0 assumes that no dialog was shown earlier in this run, which is why tests that
		// launch twice reset ShadowDialog first.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressDialog);
		// The progress dialog closing marks the end of the first fetch, whether it succeeded or
		// failed.
		assertTrue(waitUntil(() -> !progress.isShowing()));
		return controller;
	}

	/** Title, time and text that list row i shows (header not counted). */
	static String row(ListView list, int i) {
		// A fresh view is built through the adapter, so rows that are off screen can be read too.
		// Adding the header count steps the index past the refresh header.
		View v = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
		return text(v, R.id.joketitle) + "|" + text(v, R.id.updatetime) + "|" + text(v, R.id.jokecontent);
	}

	static int rows(ListView list) {
		// Example: three jokes with one header and one footer give an adapter count of 5, so 3
		// rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		HttpServer server = serve(10);
		ListView list = launch().get().findViewById(R.id.xListView);
		for (int i = 0; i < rows(list); i++)
			System.out.println(row(list, i));
		// After the rows, any alert still open, such as a failure notice, is printed with its
		// title and message.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog)
				System.out.println("[" + shadowOf((AlertDialog) d).getTitle() + "] " + shadowOf((AlertDialog) d).getMessage());
		server.stop(0);
	}
}
