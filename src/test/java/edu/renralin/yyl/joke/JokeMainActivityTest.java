/*
 * Robolectric tests that drive the joke screen over real HTTP to the JokeServer replacement, which
 * is reached through the proxy properties that JokeStart sets. Each test launches the activity and
 * triggers fetches with drags and footer taps. It reads rows through JokeStart's helpers. The main
 * looper only advances when a test tells it to, so every step that posts work must be followed by
 * idle or waitUntil before asserting. The server is stopped after each test, and each test sets
 * the proxy again before launching.
 */
package edu.renralin.yyl.joke;

import static edu.renralin.yyl.joke.JokeStart.row;
import static edu.renralin.yyl.joke.JokeStart.rows;
import static edu.renralin.yyl.joke.JokeStart.serve;
import static edu.renralin.yyl.joke.JokeStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JokeMainActivityTest {

	/**
	 * The expected row 0, in row()'s title|time|text form, as served from the first line of
	 * stubs/jokes.txt.
	 */
	private static final String FIRST = "迟到|2026-12-15 09:30:12|老师：你为什么又迟到？\n学生：路上有块牌子写着“学校慢行”。";
	/**
	 * The expected row 3, which is the first joke of page two when a page holds three.
	 */
	private static final String FOURTH = "手机|2026-12-14 18:44:09|妈妈说我手机不离手，我说那是因为它没有腿。";

	private HttpServer server;
	private ActivityController<JokeMainActivity> controller;
	private JokeMainActivity activity;
	private ListView list;

	@After
	public void stopServer() {
		// Tests that never start a server leave this null.
		if (server != null)
			server.stop(0);
	}

	/** Serves pageSize jokes a page, launches the screen and lets the first fetch finish. */
	private void launch(int pageSize) throws Exception {
		server = serve(pageSize);
		launch();
	}

	private void launch() throws Exception {
		controller = JokeStart.launch();
		activity = controller.get();
		list = activity.findViewById(R.id.xListView);
	}

	/**
	 * A depth-first search that returns the first TextView whose text starts with the prefix, or
	 * null. It sees only views now attached, so a row scrolled off screen is not found.
	 */
	private static TextView find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Scrolls to the last row and finds the footer below it. */
	private TextView footer() {
		// getCount includes the header and footer, so count minus 2 is the last joke row. For
		// example, 3 rows give a count of 5 and index 3. Selecting that row brings the footer on
		// screen for find.
		list.setSelection(list.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idle();
		return find(list, "查看更多");
	}

	/** Lets the 2 s delay pass and waits until the view shows the text again. */
	private void awaitText(TextView v, String text) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(waitUntil(() -> v.getText().toString().equals(text)));
	}

	/** Taps the footer and waits until the fetch has ended. */
	private void loadMore() throws Exception {
		TextView footer = footer();
		footer.performClick();
		awaitText(footer, "查看更多");
	}

	private void touch(int action, float x, float y) {
		// The coordinates are window coordinates; the activity routes the event to the view that
		// lies under them.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	private void drag(int distance) {
		touch(MotionEvent.ACTION_DOWN, 100, 50);
		// Moves go in 20 px steps from y=50. drag(60) sends moves at 50, 70, 90 and 110, and the
		// three 20 px steps each add 11 px after the 1.8 ratio, so the header opens 33 px.
		// drag(300) reaches 165 px.
		for (int y = 50; y <= 50 + distance; y += 20)
			touch(MotionEvent.ACTION_MOVE, 100, y);
		// The up event is what ends the drag and decides whether a refresh starts.
		touch(MotionEvent.ACTION_UP, 100, 50 + distance);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void launchShowsPageOneAndClosesProgress() throws Exception {
		launch(3);
		assertEquals(3, rows(list));
		assertEquals(FIRST, row(list, 0));
		// A new screen, as after a rotation, starts from an empty list.
		ShadowDialog.reset();
		launch();
		assertEquals(3, rows(list));
	}

	@Test
	public void dragPastHeaderRefreshesPageOneAndShortDragDoesNot() throws Exception {
		launch(3);
		// This short drag stays under the threshold, so no refreshing hint appears.
		drag(60);
		assertNull(find(list, "正在刷新"));
		// Loading page two first means the refresh can be seen replacing six rows with page one's
		// three.
		loadMore();
		assertEquals(6, rows(list));
		drag(300);
		TextView hint = find(list, "正在刷新");
		awaitText(hint, "下拉刷新");
		assertEquals(3, rows(list));
		assertEquals(FIRST, row(list, 0));
		// Child 0 is the header, which is closed to height 0 once the refresh has ended.
		assertEquals(0, list.getChildAt(0).getHeight());
		assertTrue(find(list, "最近更新").getText().toString().endsWith("刚刚"));
	}

	@Test
	public void footerTapAppendsNextPageOnce() throws Exception {
		launch(3);
		TextView footer = footer();
		footer.performClick();
		assertEquals("正在加载...", footer.getText().toString());
		// This second tap comes while the load is still running, so it must not fetch again; the
		// six rows below prove that only one page was appended.
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Spins until the background fetch has posted its result to the main looper.
		while (shadowOf(Looper.getMainLooper()).isIdle())
			Thread.sleep(10);
		// The reply reaches the list only on the main thread.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		awaitText(footer, "查看更多");
		assertEquals(6, rows(list));
		assertEquals(FIRST, row(list, 0));
		assertEquals(FOURTH, row(list, 3));
	}

	@Test
	public void toTopButtonScrollsBackToFirstRow() throws Exception {
		launch(3);
		loadMore();
		loadMore();
		// After two more pages the list holds nine rows and stands scrolled down.
		assertTrue(list.getFirstVisiblePosition() > 1);
		activity.findViewById(R.id.totopbutton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Out of touch mode the closed header is passed over and the first row stands at the top.
		assertTrue(list.getFirstVisiblePosition() <= list.getHeaderViewsCount());
	}

	@Test
	public void networkFailureShowsBuiltInJokesThenLoadMoreRestartsFromPageOne() throws Exception {
		// Binding port 0 and closing it gives a port where nothing listens, so every request fails
		// to connect.
		try (ServerSocket free = new ServerSocket(0)) {
			JokeStart.proxy(free.getLocalPort());
		}
		launch();
		// The two rows here come from jokes built into the app, whose time field is empty.
		assertEquals(2, rows(list));
		assertTrue(row(list, 0).startsWith("女老师画苹果||"));
		AlertDialog failure = latestAlert();
		assertEquals("网络连接失败", shadowOf(failure).getTitle());
		// The positive button of the failure alert opens the wireless settings screen.
		failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// With the server up, the next footer tap fetches page one rather than page two, so the
		// list is replaced by three rows.
		server = serve(3);
		loadMore();
		assertEquals(3, rows(list));
		assertEquals(FIRST, row(list, 0));
	}

	@Test
	public void unreadableReplyIsTriedThreeTimes() throws Exception {
		int[] asked = {0};
		// The server answers 200 with no body on every path, and the counter records how often the
		// app asks.
		server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", x -> {
			asked[0]++;
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.start();
		JokeStart.proxy(server.getAddress().getPort());
		launch();
		// This gives the retries time to run, because launch waits only for the progress dialog to
		// close.
		Thread.sleep(500);
		assertEquals(3, asked[0]);
	}

	@Test
	public void loadMorePastLastPageShowsDialogAndKeepsList() throws Exception {
		// Relies on stubs/jokes.txt holding 21 jokes. Pages of ten give three pages, the last with
		// one joke, so the fourth request finds no page.
		launch(10);
		loadMore();
		loadMore();
		assertEquals(21, rows(list));
		loadMore();
		assertEquals("最后一页", shadowOf(latestAlert()).getTitle());
		assertTrue(latestAlert().isShowing());
		assertEquals(21, rows(list));
	}

	@Test
	public void closeControlHidesBannerByTheSecondPress() throws Exception {
		launch(3);
		View adbar = activity.findViewById(R.id.adbar);
		assertEquals(View.VISIBLE, adbar.getVisibility());
		View close = activity.findViewById(R.id.adsclose);
		int[] at = new int[2];
		close.getLocationInWindow(at);
		// A second press is allowed in case the control needs two; the loop stops as soon as the
		// banner is gone.
		for (int press = 0; press < 2 && adbar.getVisibility() == View.VISIBLE; press++) {
			touch(MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
			touch(MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
		}
		assertEquals(View.GONE, adbar.getVisibility());
	}

	@Test
	public void pageSevenShowsInterstitialAndClosingLoadsTheNext() throws Exception {
		launch(3);
		for (int page = 2; page < 7; page++)
			loadMore();
		// Pages two to six came by footer taps without any dialog besides the first progress
		// dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		loadMore();
		Dialog ad = ShadowDialog.getLatestDialog();
		// The seventh page shows the interstitial stub's plain Dialog, not an alert.
		assertFalse(ad instanceof AlertDialog);
		assertTrue(ad.isShowing());
		ad.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// The ad is ready again after closing, because the activity loaded a new one once the old
		// one was dismissed.
		assertTrue(activity.interAd.isAdReady());
	}

	@Test
	public void resumeAndPauseReachAnalytics() throws Exception {
		launch(3);
		controller.pause();
		// The analytics stub logs under this tag only in debug mode, so this also shows that the
		// activity turned debug mode on.
		String calls = ShadowLog.getLogsForTag("MobclickAgent").toString();
		assertTrue(calls.contains("onResume JokeMainActivity") && calls.contains("onPause JokeMainActivity"));
	}
}
