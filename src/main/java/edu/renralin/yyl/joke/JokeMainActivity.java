/*
 * Shows a paged, pull-to-refresh list of jokes fetched as JSON over HTTP, with a banner ad and an
 * interstitial ad. geneItems runs request on a background thread, parses the reply and posts a
 * message to handler. On the main thread, handler appends the rows to listitems, builds or
 * refreshes the SimpleAdapter and ends the list's loading state through onLoad. onRefresh and
 * onLoadMore, called by the XListView, reset or advance globle_page after a two-second delay and
 * start another fetch. The worker thread reads globle_page but hands its rows over only through a
 * message.
 */
package edu.renralin.yyl.joke;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.umeng.analytics.MobclickAgent;

import edu.renralin.yyl.joke.view.CommonHelper;
import edu.renralin.yyl.joke.view.XListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JokeMainActivity extends Activity implements XListView.IXListViewListener{
	
	private Button totopButton;
	private LinearLayout adLayout,adclose;
	RelativeLayout adbar; 
	private XListView mListView;
	private Handler mHandler;
	/**
	 * Page most recently requested; the handler builds a new adapter only when this is 1, and the
	 * worker compares it against the server's page count.
	 */
	private int globle_page = 1;
	private SimpleAdapter mAdapter;
	/**
	 * Backing rows for the adapter, each keyed ItemTitle, ItemText and CreateTime; it is changed
	 * only in the handler and in the runnables posted to mHandler, both of which run on the main
	 * thread.
	 */
	public ArrayList<HashMap<String, Object>> listitems = new ArrayList<HashMap<String,Object>>();
	/**
	 * Values of Message.what for handler: page parsed, every attempt failed, or requested page
	 * past the server's last page.
	 */
	static final int MSG_GETJOKESSUCCESS = 100000;  
    static final int MSG_GETJOKESFAILURE = 100001;
    static final int MSG_OUTTHERANGEOFPAGE = 100002;
    InterstitialAd interAd;
    AdView adview;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.joke);
		
		MobclickAgent.setDebugMode(true);
		// Automatic activity duration tracking is turned off; sessions are reported instead by the
		// onResume and onPause calls below.
		MobclickAgent.openActivityDurationTrack(false);
		
		MobclickAgent.updateOnlineConfig(this); 
		
		totopButton=findViewById(R.id.totopbutton);
		adLayout=findViewById(R.id.adslineaer);
		adclose=findViewById(R.id.adsclose);
		adbar=findViewById(R.id.adbar);
		
		mListView = findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);        //设定加载可用
		
		// The progress indicator stays up until onLoad runs, which every handler branch does.
		CommonHelper.showProgress(this,"极品笑话马上呈现...");
        geneItems(1);
		mListView.setXListViewListener(this);
		// mHandler only schedules the delayed refresh and load-more runnables; fetch results go to
		// the separate handler field.
		mHandler = new Handler();
		
		initAd();
		initInAd_SSP();
		
		// adview is created in initAd, so initAd must run before this line or addView receives
		// null.
		adLayout.addView(adview);
		adclose.setOnTouchListener(new View.OnTouchListener() {
			
			// Whether the previous DOWN was accepted; it lets the random choice reject at most one
			// press in a row.
			private boolean pre=true;
			private Random rand=new Random();
			float tx,ty;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean res=false;
				float x=event.getX();
				float y=event.getY();
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					tx=x;
					ty=y;
					// 随机决定是否接收本次按下事件，但不会连续两次都不接收
					res=rand.nextBoolean();
					if(!pre)
						res=true;
					pre=res;
					break;
				// A rejected DOWN generally means this listener gets no further events of that
				// gesture, so only an accepted press reaches here and removes the ad views and
				// hides the bar.
				case MotionEvent.ACTION_UP:
						adbar.removeAllViews();
						adbar.setVisibility(View.GONE);
					break;
				default:
					break;
				}
				return res;
			}
		});
		totopButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				//先回到顶端
				mListView.setSelection(0);
			}
		});
	}
	
	/**
	 * Creates the banner ad. Its listener only makes adbar visible when an ad is shown; every
	 * other callback just logs.
	 */
	private void initAd(){
		String adPlaceId = "2444156";
		adview = new AdView(this,adPlaceId);
		adview.setListener(new AdViewListener(){
			
			@Override
			public void onAdSwitch() {
					Log.w("","onAdSwitch");
			}

			@Override
			public void onAdShow(JSONObject arg0) {
				adbar.setVisibility(View.VISIBLE);
				Log.w("","onAdShow "+arg0.toString());
			}

			@Override
			public void onAdReady(AdView arg0) {
				Log.w("","onAdReady "+arg0);
			}

			@Override
			public void onAdFailed(String arg0) {
				Log.w("","onAdFailed "+arg0);
			}

			@Override
			public void onAdClick(JSONObject arg0) {
				Log.w("","onAdClick "+arg0.toString());
			}

			public void onVideoStart() {
				Log.w("","onVideoStart");
			}

			public void onVideoFinish() {
				Log.w("","onVideoFinish");
			}
	});
}
	  
	  private void geneItems(final int page)  
	  {  
		  
		  final String host = "http://apis.baidu.com/showapi_open_bus/showapi_joke/joke_text";
		  final String httpArg = "page=" + page;	
		  
		  // Each call starts its own thread with nothing to cancel it, so overlapping refresh and
		  // load-more fetches can each post a result.
		  Thread t = new Thread(new Runnable() {			
				
				// The retry counter belongs to this runnable, so every fetch starts counting from
				// zero.
				private int trytime = 0;
				@Override
				public void run() {
					
					// This fetch's trytime goes up before each attempt; failure is reported at 3.
					while(trytime <= 3)
					{
						trytime ++;
						String jsonResult = "";
						System.out.println("trytime：" + trytime);
						try
						{
							// request catches its own exceptions and returns null, so a failed
							// network attempt arrives through the null branch.
							jsonResult = request(host, httpArg);
							if(jsonResult == null)
							{
								if(trytime == 3)
								{		
									System.out.println("result is null");
									Message msg = new Message();
									msg.what = MSG_GETJOKESFAILURE;
									handler.sendMessage(msg);
									break;
								}
								else
								{
									continue;
								}
							}
						}
						catch(Exception e)
						{
							if(trytime == 3)
							{							
								Message msg = new Message();
								msg.what = MSG_GETJOKESFAILURE;
								handler.sendMessage(msg);
								break;
							}
							else
							{
								continue;
							}
						}
						// 解析结果：showapi_res_body 中含 allNum、allPages 和 contentlist（title、text、ct）
						String num = "";
						int pages = 0;
						try {
							JSONTokener jsonParser = new JSONTokener(jsonResult); 
							JSONObject reply = (JSONObject) jsonParser.nextValue();
							String rescode = reply.getString("showapi_res_code"); 
							if(rescode == "-1")
							{
								continue;
							}
							JSONObject body = reply.getJSONObject("showapi_res_body");
							num = body.getString("allNum");
							pages = body.getInt("allPages");
							System.out.println(num + "," + pages);
							// Compares globle_page, not page; onLoadMore increments it before
							// fetching, so a fetch of page 5 when allPages is 4 posts
							// MSG_OUTTHERANGEOFPAGE and adds no rows.
							if(globle_page > pages)
							{
								Message msg = new Message();
								msg.what = MSG_OUTTHERANGEOFPAGE;
								handler.sendMessage(msg);	
								break;
							}
							JSONArray jokelist = body.getJSONArray("contentlist");
							ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
							for(int i =0;i < jokelist.length(); i++)
							{
								JSONObject jsonItem=jokelist.getJSONObject(i);
								String title = jsonItem.getString("title");
								String text = jsonItem.getString("text");
								String ct = jsonItem.getString("ct");
								// Drops the last four characters of ct, so a 10-character value
								// keeps its first 6; a value shorter than four characters makes
								// substring throw.
								ct = ct.substring(0,ct.length() - 4);
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("ItemTitle",title);
								map.put("ItemText",text);
								map.put("CreateTime",ct);
								// The handler adds the items to listitems on the main thread.
								items.add(map);
							}				
							System.out.println("yes");
							// The parsed rows travel as msg.obj, and break ends the retry loop
							// after one success.
							Message msg = new Message();
							msg.what = MSG_GETJOKESSUCCESS;
							msg.obj = items;
							handler.sendMessage(msg);	
							break;		
						} catch (JSONException e) {
							// A malformed reply is retried with a fresh request until the third
							// attempt.
							if(trytime == 3)
							{
								System.out.println("err");
								Message msg = new Message();
								msg.what = MSG_GETJOKESFAILURE;
								handler.sendMessage(msg);	
								break;
							}
							else 
								continue;
						}
					}
				}
			});
			t.start();  
			

	  }  
	
	/**
	 * Created during field initialisation on the thread that builds the activity, so it uses that
	 * thread's looper and runs handleMessage on the UI thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
 
			super.handleMessage(msg);
 			  switch (msg.what) {
 		       case MSG_GETJOKESSUCCESS:
		    	   // msg.obj is the ArrayList built by geneItems; the cast is unchecked.
		    	   listitems.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
 		    	   // Only page 1 creates the adapter; later pages rely on mAdapter already
 		    	   // wrapping the same listitems, so notifyDataSetChanged is enough.
 		    	   if(globle_page == 1)
 		    	   {
 		    		   mAdapter = new SimpleAdapter(JokeMainActivity.this, listitems,R.layout.list_item_joke,
 		                       new String[]{"ItemTitle","ItemText","CreateTime"},  
 		                       new int[]{R.id.joketitle,R.id.jokecontent,R.id.updatetime});  
 		    		   mListView.setAdapter(mAdapter);
 		    		   mAdapter.notifyDataSetChanged();
 					   onLoad();
 		    	   }
 		    	   else
 		    	   {
 		    		   mAdapter.notifyDataSetChanged();
 					   onLoad();
 		    	   }
 		    	   // Runs on pages 7, 14, 21 and so on; when the interstitial isn't ready it
 		    	   // starts a load so a later multiple of 7 can show it.
 		    	   if(globle_page % 7 == 0)
 		    	   {
 		    		  if(interAd.isAdReady())
 		    			  interAd.showAd(JokeMainActivity.this);
 		    		  else
 		    		  {
 		    			  interAd.loadAd();
 		    		  }
 		    	   }
 		           break;
		       case MSG_GETJOKESFAILURE:
		    	   // The two built-in jokes are added only when nothing is listed yet, so a failed
		    	   // load-more leaves the existing rows alone.
		    	   if(listitems.size() == 0)
		    	   {
		    		   HashMap<String, Object> map1 = new HashMap<String, Object>();
		    		   map1.put("ItemTitle", "女老师画苹果");
		    		   map1.put("ItemText", "一位女教师在黑板上画了个苹果，问同学们：“这是什么？”结果，大家回答：“屁股！”女老师哭着找校长，校长十分生气，来到教室：“你们怎么把老师给气哭了？”又看了看黑板：“哟，你们还在黑板上画了个屁股！”"); 
		    		   map1.put("CreateTime", "1天前");
		    		   listitems.add(map1);
		    		   
		    		   HashMap<String, Object> map2 = new HashMap<String, Object>();
		    		   map2.put("ItemTitle", "孝顺“儿子”");
		    		   map2.put("ItemText", "一男子在闹市骑摩托撞昏了一个陌生的老汉！ 男子惊吓的不知所措！围观群众越来越多！突然，该男抱住老汉，声泪俱下的喊道：“爹，你等着我，我这就去给你找医生！”说后，就跑掉了。。。老汉挣扎着愤怒的喊道：“给老子回来！”众人纷纷感慨：“这儿子当的真孝顺！” ");
		    		   map2.put("CreateTime", "1天前");
		    		   listitems.add(map2);
		    		   
		    		  
		    		   // This adapter binds only title and text, so the time view keeps its layout
		    		   // content; the next page-1 success replaces it with the three-field
		    		   // adapter.
		    		   mAdapter = new SimpleAdapter(JokeMainActivity.this, listitems,R.layout.list_item_joke,
		                       new String[]{"ItemTitle","ItemText"},  
		                       new int[]{R.id.joketitle,R.id.jokecontent});  
		    		   mListView.setAdapter(mAdapter);
		    		   mAdapter.notifyDataSetChanged();
		    	   }
		    	   new AlertDialog.Builder(JokeMainActivity.this).setTitle("网络连接失败")//设置对话框标题
					.setIcon(android.R.drawable.ic_menu_more)//设置对话框标题前的图标
					.setMessage("网络连接失败")//设置显示的内容
					.setPositiveButton("设置网络", new DialogInterface.OnClickListener() {//添加按钮
					 @Override
					public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));		
					}
		
					}).setNegativeButton("取消", null).show();
		    	   // Called after showing the dialog so the progress indicator and both list
		    	   // spinners stop even on failure.
		    	   onLoad();
		    	   break;
		       case MSG_OUTTHERANGEOFPAGE:
		    	   new AlertDialog.Builder(JokeMainActivity.this).setTitle("最后一页")//设置对话框标题
					.setIcon(android.R.drawable.ic_menu_more)//设置对话框标题前的图标
					.setMessage("这是最后一页-已经没有了")//设置显示的内容
					.setNegativeButton("取消", null).show();
		    	   onLoad();
		    	   break;

 		      }
		}

	};
	
	/**
	 * Sends a GET with an apikey header, joins the body lines with CRLF and strips paragraph
	 * markup; any exception yields null, which geneItems counts as a failed attempt.
	 */
	public String request(String httpUrl, String httpArg) {

	    StringBuffer sbf = new StringBuffer();

	    String httpUrlWithArgs = httpUrl + "?" + httpArg;

	    BufferedReader reader = null;

	    try {

	        URL url = new URL(httpUrlWithArgs);

	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

	        connection.setRequestMethod("GET");

	        connection.setRequestProperty("apikey",  "YOUR_API_KEY");

	        connection.connect();

	        InputStream is = connection.getInputStream();

	        reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

	        String strRead = null;
	        
	        while ((strRead = reader.readLine()) != null) {

	            sbf.append(strRead);

	            sbf.append("\r\n");

	        }

	        reader.close();
	        
	        String result = sbf.toString();
	        
	        // "</p><p>" is turned into a newline before the single tags are removed, otherwise
	        // paragraph breaks would vanish; the \\r\\n patterns match the literal backslash
	        // escape text inside the JSON strings, not real line breaks.
	        result  = result.replace("</p><p>", "\n")
	        		    .replace("</p>\\r\\n<p>\\r\\n", "")
	        			.replace("\\r\\n</p>", "")
	        			.replace("<p>\\r\\n", "")
	        			.replace("</p>", "")
	        			.replace("<p>", "")
	        			.replace("&nbsp;", "");
	        
	        return result;
	        
	    } catch (Exception e) {

	        return null;

	    }

}

	/**
	 * Closes the progress indicator and ends both the header refresh and the footer load-more
	 * states; each message outcome calls this.
	 */
	private void onLoad() {
		CommonHelper.closeProgress();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}
	
	@Override
	public void onRefresh() {
		// After two seconds, resets to page 1 and clears the rows before fetching, so the success
		// branch rebuilds the adapter from an empty list.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				globle_page = 1;
				listitems.clear();
				geneItems(globle_page);
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Two or fewer rows, such as only the built-in jokes, means no real page has
				// loaded, so page 1 is fetched again; otherwise the pre-increment fetches the next
				// page, e.g. 1 becomes 2.
				if(listitems.size() <= 2)
				{
					listitems.clear();
					geneItems(1);
				}
				else
				{
					geneItems(++globle_page);
				}
			}
		}, 2000);
	}

	 private void initInAd_SSP(){
		// The interstitial starts loading at creation so it may be ready by page 7.
		interAd=new InterstitialAd(this,"2467867");
		interAd.loadAd();
		interAd.setListener(new InterstitialAdListener(){
		
					@Override
					public void onAdClick(InterstitialAd arg0) {
						Log.i("InterstitialAd", "onAdClick");
					}
		
					@Override
					public void onAdDismissed() {
						Log.i("InterstitialAd", "onAdDismissed");
						// Reloading after each dismissal prepares the ad for the next multiple of
						// 7.
						interAd.loadAd();
					}
		
					@Override
					public void onAdFailed(String arg0) {
						Log.i("InterstitialAd", "onAdFailed");
					}
		
					@Override
					public void onAdPresent() {
						Log.i("InterstitialAd", "onAdPresent");
					}
		
					@Override
					public void onAdReady() {
						Log.i("InterstitialAd", "onAdReady");
					}});}

	 @Override
	 public void onResume(){
		 // This and the call in onPause bracket the visible period for the analytics session
		 // count.
		 super.onResume();
		 //友盟统计
		 MobclickAgent.onResume(this);
			
	 }
	 
	 @Override
	 public void onPause(){
		 super.onPause();
	
		 //友盟统计
		 MobclickAgent.onPause(this);
			
	 }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
