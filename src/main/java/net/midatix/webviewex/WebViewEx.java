/*
 * Runs a one-screen browser built on a WebView. It has back, forward, go and play buttons, an
 * address bar, and a VideoView that replaces the WebView while media plays. onCreate wires up the
 * views, resets the shared download slots and loads a start page. The inner ViewClient keeps the
 * title, address bar and history buttons in step with each load, and sends vnd.youtube: and rtsp
 * links to the video player. The play button passes the page address to PlayYoutube and PlayFebe,
 * which cut a media address out of text with GetBetweenKeyword; for YouTube this first fetches the
 * watch page through http2data.
 */
package net.midatix.webviewex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//-------------------------------------------------------
// WebViewEx
//---------------------------------------------------------
public class WebViewEx extends Activity {

	//メニューID
	private static final int ABOUT_MENU_ID = Menu.FIRST;			//アプリ情報
	/**
	 * GO and LIST follow ABOUT at Menu.FIRST+1 and +2, so onMenuItemSelected can tell all three
	 * apart. GO_MENU_ID is also the request code when the go screen is started.
	 */
	private static final int GO_MENU_ID    = Menu.FIRST+1;			//移動
	private static final int LIST_MENU_ID  = Menu.FIRST+2;			//ファイルリスト

	//状態
	private static int ActS=0;

	//各変数
	private WebView    Browser;										//ブラウザ
	/**
	 * back and forward are hidden with GONE, not just disabled, when history has no step that way.
	 * The same visibility check is repeated in both click handlers and in three ViewClient
	 * callbacks.
	 */
	private Button     back;										//戻るボタン
	private Button     forward;										//先へボタン
	private Button     go;											//移動ボタン
	private Button     play;										//再生ボタン
	private EditText   EditText01;									//アドレスバー
	/**
	 * ll is the main frame. The VideoView is appended to it at run time, and its gravity is set to
	 * center before each PlayYoutube or PlayFebe video starts.
	 */
	private LinearLayout ll;										//メインフレーム
	/**
	 * videoView stays GONE until a player starts. Its visibility is how onKeyDown tells whether a
	 * video is showing.
	 */
	private VideoView videoView;									//ビデオビュー

	/************************************************************************************
	* Activity's events.
	************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature below has to run before setContentView, because the platform
		// rejects window features once content is set.
		super.onCreate(savedInstanceState);

		//タイトルバーにプログレスバーを表示
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		//レイアウトの設定
		setContentView(R.layout.main);

		//アプリ共通クラス
		AppBean bean = (AppBean)getApplication();

		//ダウンロード情報初期化
		for (int i=0;i<5;i++) {
			// Clears the five download slots, indexes 0 to 4, in the shared application object
			// each time this activity is created, except the slots still downloading.
			if (bean.getDownloadFlag(i) != null && bean.getDownloadFlag(i) == 1) continue;
			// A slot whose flag is null is reset as well; only a flag equal to 1 makes the loop
			// skip it.
			bean.setName("",				i);
			bean.setUrl("",				i);
			bean.setSaveFileName("",	i);
			bean.setDownloadUrl("",		i);
			bean.setDownloadSize(0,		i);
			bean.setDownloadSizeAct(0,	i);		
			bean.setDownloadFlag(0,		i);
		}

		//ブラウザ
		Browser=(WebView)findViewById(R.id.main_webview);
		WebSettings webSettings=Browser.getSettings();			//設定
		webSettings.setBuiltInZoomControls(true);				//ズームコントロールあり
        Browser.getSettings().setJavaScriptEnabled(true);		//JavaScript許可
		Browser.getSettings().setUserAgentString("Mozilla/4.0 (compatible;MSIE 7.0; Windows NT 6.0;)");
		// The client is set before the first loadUrl, so the start page's callbacks already reach
		// ViewClient.
		Browser.setWebViewClient(new ViewClient());				//クライアント設定
		Browser.loadUrl("http://startpage.example/mb.htm");
		
		//アドレスバー
		EditText01=(EditText)findViewById(R.id.EditText01);

		//戻るボタン
		back=(Button)findViewById(R.id.Button01);
		back.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The buttons are checked again right after goBack, and ViewClient repeats the
				// same check when the page starts and finishes.
				if(Browser.canGoBack() == true){
					Browser.goBack();								//戻る

					if(Browser.canGoBack() == true){				//一つ前へ戻れるか
						back.setVisibility(View.VISIBLE);			//戻るボタン表示
						// Inside this branch canGoBack returned true, so setEnabled enables the
						// button here. It is disabled only by the check that runs after the
						// listener is set.
						back.setEnabled(Browser.canGoBack());		//戻るボタン表示
					}else{
						back.setVisibility(View.GONE);				//戻るボタン消す
					}
					if(Browser.canGoForward() == true){				//一つ先へ進めるか
						forward.setVisibility(View.VISIBLE);		//先へボタン表示
						forward.setEnabled(Browser.canGoForward()); //先へボタン表示
					}else{
						forward.setVisibility(View.GONE);			//先へボタン消す
					}
				}
			}
		});
		// Before any click, the enabled state follows the history as it stands just after loadUrl.
		// Visibility is left to the ViewClient callbacks.
		back.setEnabled(Browser.canGoBack());						//戻れぬなら無効

		//先へボタン
		forward=(Button)findViewById(R.id.Button02);
		forward.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Mirrors the back listener: it steps forward, then rechecks both directions.
				if(Browser.canGoForward() == true){
					Browser.goForward();							//先へ

					if(Browser.canGoBack() == true){				//一つ前へ戻れるか
						back.setVisibility(View.VISIBLE);			//戻るボタン表示
						back.setEnabled(Browser.canGoBack());		//戻るボタン表示
					}else{
						back.setVisibility(View.GONE);				//戻るボタン消す
					}
					if(Browser.canGoForward() == true){				//一つ先へ進めるか
						forward.setVisibility(View.VISIBLE);		//先へボタン表示
						forward.setEnabled(Browser.canGoForward()); //先へボタン表示
					}else{
						forward.setVisibility(View.GONE);			//先へボタン消す
					}
				}
			}
		});
		forward.setEnabled(Browser.canGoForward());					//先へいけぬなら無効

		//移動ボタン
		go=(Button)findViewById(R.id.Button03);
		go.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The address bar text is loaded exactly as typed; no scheme is added and nothing
				// is trimmed.
				Browser.loadUrl(EditText01.getText().toString());	//指定URL
			}
		}); 

		//再生ボタン
		play=(Button)findViewById(R.id.Button04);
		play.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Each call returns at once unless the URL holds its own keyword, so a URL can
				// start one player, both, or neither. With no page yet there is no URL.
				if (Browser.getUrl() == null) return;
				PlayYoutube(Browser.getUrl());	//Youtube
				PlayFebe(Browser.getUrl());	//Febe
			}
		}); 

		//ビデオビュー
		videoView = new VideoView(this);
		// The VideoView is created in code and added after the layout's own children. It starts
		// paused and GONE, so the WebView fills the frame until a player shows the video.
		ll=(LinearLayout)findViewById(R.id.main_frame);
		ll.addView(videoView);

		//コントロール
		MediaController mc = new MediaController(this);
		// Anchoring the MediaController to the VideoView places its playback bar over the video.
		mc.setAnchorView(videoView);
		videoView.setMediaController(mc);
		videoView.pause();
		videoView.setVisibility(View.GONE);

		//フォーカス設定
		Browser.requestFocus();
	}

	/********************************************************************
	Youtube再生
	********************************************************************/
	private void PlayYoutube(String YoutubeUrl){
		//Youtube以外なら無視
		if(YoutubeUrl.indexOf("youtube",0) <=0) return;

		// The check above returns unless "youtube" appears after the first character. Appending &
		// gives a trailing v= a terminator. For example, an address ending in ?v=abc becomes
		// ?v=abc&, and GetBetweenKeyword(..., "v=", "&", 0) returns abc.
		try{
			String VideoUri="";

			//パラメーター
			YoutubeUrl+="&";

			//ビデオIDを取得
			String VideoId=GetBetweenKeyword(YoutubeUrl,"v=", "&",0);

			//ビデオページhtml
			String html="";
			// An empty id skips the fetch. html stays empty, indexOf gives -1 and nothing plays.
			if(!VideoId.equals("")){
				html=WebViewEx.http2str(this,("http://www.youtube.com/watch?v="+VideoId).trim());
			}
			// The page is used only if it contains the swfHTML marker. The stream map value is cut
			// at the next &, and the part between 18%7C and %7C is taken (%7C is the
			// percent-encoded '|').
			int Act=html.indexOf("swfHTML",0);
			if(Act>=0){
				//再生用Uri取得
				VideoUri=GetBetweenKeyword(html,"fmt_stream_map=","&",0);
				VideoUri=GetBetweenKeyword(VideoUri,"18%7C", "%7C",0);
				// The one-argument URLDecoder.decode uses the platform default charset.
				VideoUri=URLDecoder.decode(VideoUri.trim());

				// The same steps run in PlayFebe and the rtsp branch: center the frame, set the
				// URI, show and focus the VideoView, hide the WebView, then start. onKeyDown
				// reverses the visibility. Errors are logged with an empty tag and not rethrown.
				try{
					//ビデオ再生
						//大きさ調整
						ll.setGravity(Gravity.CENTER);

						//uri設定
						videoView.setVideoURI(Uri.parse(VideoUri));

						//表示状態設定
						videoView.setVisibility(View.VISIBLE);
						videoView.setEnabled(true);

						//フォーカス設定
						videoView.requestFocus();

						//ブラウザ
						Browser.setVisibility(View.GONE);
					//再生開始
					videoView.start();
				} catch (Exception e){Log.e("", e.toString());}
			}
		} catch (Exception e){Log.e("", e.toString());}
	}

	/********************************************************************
	Febe再生
	********************************************************************/
	private void PlayFebe(String FebeUrl){
		//Febe以外なら無視
		if(FebeUrl.indexOf("febe",0) <=0) return;

		// The check above returns unless "febe" appears after the first character of the address.
		try{
			String VideoUri="";

			//再生用Uri取得
			VideoUri=GetBetweenKeyword(FebeUrl,"content_",".",0).trim();
			// For example, ...content_ab_12.html first gives ab_12. That has '_' after its first
			// character, so the cut is redone up to '_' and gives ab.
			if(VideoUri.indexOf("_")>0){
				VideoUri=GetBetweenKeyword(FebeUrl,"content_","_",0).trim();
			}
			// An empty id plays nothing. Otherwise the id becomes an .mp3 file name under a fixed
			// sample path.
			if(!VideoUri.equals("")){
				VideoUri="http://www.febe.jp/sample/"+VideoUri+".mp3";

				try{
					//ビデオ再生
						//大きさ調整
						ll.setGravity(Gravity.CENTER);

						//uri設定
						videoView.setVideoURI(Uri.parse(VideoUri));

						//表示状態設定
						videoView.setVisibility(View.VISIBLE);
						videoView.setEnabled(true);

						//フォーカス設定
						videoView.requestFocus();

						//ブラウザ
						Browser.setVisibility(View.GONE);
					//再生開始
					videoView.start();
				} catch (Exception e){Log.e("", e.toString());}
			}
		} catch (Exception e){Log.e("", e.toString());}
	}

	/********************************************************************
	イベント
	********************************************************************/
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first pauses and hides a shown video and brings the WebView back. Only with no
		// video does it go back in history. With neither, it falls through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			//再生中なら中止
			if (videoView.getVisibility() == View.VISIBLE) {
				videoView.pause();
				Browser.setVisibility(View.VISIBLE);
				Browser.requestFocus();
				videoView.setVisibility(View.GONE);
				// Returning true consumes the key, so the activity's default back behaviour does
				// not also run.
				return true;
			}
			//戻れるなら履歴を戻る
			if(Browser.canGoBack() == true){
				Browser.goBack( );
				return true;
			}
		}

        return super.onKeyDown(keyCode, event);
    }
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added in go, list, about order, each with a platform drawable icon. Returning
		// true lets the menu be shown.
		super.onCreateOptionsMenu(menu);
		//アイコン追加
		menu.add(Menu.NONE,GO_MENU_ID,  Menu.NONE,R.string.menu_item_name_go).setIcon(android.R.drawable.ic_menu_search);
		menu.add(Menu.NONE,LIST_MENU_ID,Menu.NONE,R.string.menu_item_name_list).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(Menu.NONE,ABOUT_MENU_ID, Menu.NONE,R.string.menu_item_name_about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	//アクティビティから帰る時に呼び出される
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	* メニューアイテムが選択された時のこと
	*
	* @param	featureId	機能ID
	* @param	item		メニューアイテム
	* @return	true		正常
	*			false		失敗
	*/
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case ABOUT_MENU_ID:
			Intent intentAboutActitvity = new Intent(this, AboutActivity.class);
			startActivity(intentAboutActitvity);							//Intentの立ち上げ
			break;
		case GO_MENU_ID:
			Intent intentGotoActitvity = new Intent(this, GoActivity.class);
			// The current page's address and title go out as WEB_URL and WEB_TITLE. Either can be
			// null before a page has loaded.
			intentGotoActitvity.putExtra("WEB_URL", Browser.getUrl());		//htmlパス
			intentGotoActitvity.putExtra("WEB_TITLE", Browser.getTitle());	//titleパス
			startActivityForResult(intentGotoActitvity,GO_MENU_ID);			//Intentの立ち上げ
			break;
		case LIST_MENU_ID:
			Intent intentListActitvity = new Intent(this, ListActivity.class);
			startActivity(intentListActitvity);								//Intentの立ち上げ
			 break;
		default:
			// Any other item ID goes to the superclass, and its result is passed through.
			ret = super.onMenuItemSelected(featureId, item);
		}

		return ret;
	}

    /**
    * ブラウザ、ビューイベント
    */
    public final class ViewClient extends WebViewClient {

		//------------------------------------------
		// URLオーバーライド
		//------------------------------------------
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// flag stays false unless a link is handled here; false lets the WebView load the link
			// itself.
			boolean flag=false;

			//Youtube再生
			String  FindStr="vnd.youtube:";
			// ActS is the static field, not GetBetweenKeyword's local of the same name. Only 0, a
			// prefix match, counts as found.
			ActS=url.indexOf(FindStr,0);
			if(ActS ==0){
				// The link carries the bare video id, so it is played as its watch page. Returning
				// true keeps the WebView from loading the link.
				flag=true;
				// Example: vnd.youtube:abc?t=5 loses its 12-character prefix, giving abc?t=5. The
				// '?' becomes '&', giving abc&t=5, which is added after v= of the watch-page
				// address so PlayYoutube extracts abc.
				PlayYoutube("http://www.youtube.com/watch?v="+url.substring(FindStr.length()).replace('?','&'));
			}

			//rtsp再生
			FindStr="rtsp";
			// A link beginning with rtsp goes straight to the VideoView without centering the
			// frame.
			ActS=url.indexOf(FindStr,0);
			if(ActS ==0){
				flag=true;

				try{
					//ビデオ再生
						//uri設定
						videoView.setVideoURI(Uri.parse(url));

						//表示状態設定
						videoView.setVisibility(View.VISIBLE);
						videoView.setEnabled(true);

						//フォーカス設定
						videoView.requestFocus();

						//ブラウザ
						Browser.setVisibility(View.GONE);
					//再生開始
					videoView.start();
				} catch (Exception e){Log.e("", e.toString());}
			}

			//rtspならブラウザで読み込まない
			return flag;
		}
		
		//------------------------------------------
		//ページ開始
		//------------------------------------------
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Turns the spinner on and shows Loading... as the title. The address bar is set to
			// the address now loading, then the history buttons are refreshed.
			super.onPageStarted(view, url,favicon);

			//プログレスバー表示
			setProgressBarIndeterminateVisibility(true);		//プログレスバー表示

			//タイトル設定
			setTitle("Loading...");								//タイトル表示

			//アドレスバー設定
			EditText01.setText(url);

			//リストボタンの設定
			if(Browser.canGoBack() == true){					//一つ前へ戻れるか
				back.setVisibility(View.VISIBLE);				//戻るボタン表示
				back.setEnabled(Browser.canGoBack());			//戻るボタン表示
			}else{
				back.setVisibility(View.GONE);					//戻るボタン消す
			}
			if(Browser.canGoForward() == true){					//一つ先へ進めるか
				forward.setVisibility(View.VISIBLE);			//先へボタン表示
				forward.setEnabled(Browser.canGoForward());		//先へボタン表示
			}else{
				forward.setVisibility(View.GONE);				//先へボタン消す
			}
                
        }

		//------------------------------------------
		//履歴追加
		//------------------------------------------
        @Override
        public void doUpdateVisitedHistory(WebView view, String url,boolean isReload) {
            //リストボタンの設定
			if(Browser.canGoBack() == true){					//一つ前へ戻れるか
				// Runs when an address enters history, so the buttons also update on history
				// changes outside the page-start and page-finish callbacks.
				back.setVisibility(View.VISIBLE);				//戻るボタン表示
				back.setEnabled(Browser.canGoBack());			//戻るボタン表示
			}else{
				back.setVisibility(View.GONE);					//戻るボタン消す
			}
			if(Browser.canGoForward() == true){					//一つ先へ進めるか
				forward.setVisibility(View.VISIBLE);			//先へボタン表示
				forward.setEnabled(Browser.canGoForward());		//先へボタン表示
			}else{
				forward.setVisibility(View.GONE);				//先へボタン消す
			}
        }

		//------------------------------------------
		// ページ終了
		//------------------------------------------
        @Override
        public void onPageFinished(WebView view, String url){
			// Turns the spinner off. Title and address bar are replaced only when the page has a
			// title; otherwise Loading... and the start address stay.
			super.onPageFinished(view, url);

			//プログレスバー停止
			setProgressBarIndeterminateVisibility(false);

			//タイトル設定
			if(view.getTitle()!=null){
				setTitle(view.getTitle());
				//アドレスバー設定
				EditText01.setText(view.getUrl());
			}

			//リストボタンの設定
			if(Browser.canGoBack() == true){				//一つ前へ戻れるか
				back.setVisibility(View.VISIBLE);			//戻るボタン表示
				back.setEnabled(Browser.canGoBack());		//戻るボタン表示
			}else{
				back.setVisibility(View.GONE);				//戻るボタン消す
			}
			if(Browser.canGoForward() == true){				//一つ先へ進めるか
				forward.setVisibility(View.VISIBLE);		//先へボタン表示
				forward.setEnabled(Browser.canGoForward()); //先へボタン表示
			}else{
				forward.setVisibility(View.GONE);			//先へボタン消す
			}
        }
    }

	//==================================================
	// HTTP処理
	//==================================================
    /**
    *HTTPから文字列を取得
    */
	static private String http2str(Context context, String path) throws Exception {
		// new String decodes the bytes with the platform default charset.
		byte[] w=http2data(path);
		return new String(w);
	}
    /**
    *HTTPからデータを取得
    */
	static public byte[] http2data(String path) throws Exception {
		// w is a reused 1024-byte buffer. Each read copies up to 1024 bytes into bos, and the loop
		// stops when read returns -1 or 0.
		byte[] w=new byte[1024];
		InputStream content = null;
		ByteArrayOutputStream bos = null; 
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet method = new HttpGet(URI.create(path));
			// execute blocks until the response arrives, and the body is read from its entity
			// stream.
			HttpResponse res = client.execute(method);
			content = res.getEntity().getContent();
			bos = new ByteArrayOutputStream();
			while(true) {
				int size = content.read(w);
				if (size <= 0) break;
				bos.write(w, 0, size);
			}
			bos.close();
			content.close();
			// On success both streams are closed and the connection manager is shut down before
			// the bytes are returned.
			client.getConnectionManager().shutdown();
			return bos.toByteArray();
		} catch(Exception e) {
			// On failure, any streams opened so far are closed, close errors are dropped, and the
			// original exception is rethrown.
			try {
				if (content != null) content.close();
				if (bos != null) bos.close();
			} catch(Exception ie) {}
			throw e;
		}
	}
	//==================================================
	// 文字列処理
	//==================================================
	//取り出し
	private static String GetBetweenKeyword(String str,String sta,String end,int pos)throws Exception{
		// Returns the text between the first sta at or after pos and the next end after it, or ""
		// if either is missing. Example: "a?v=abc&x" with "v=" and "&" finds sta at 2, so ActS
		// becomes 4, end is at 7, and the result is abc.
		String r="";
		int ActS,ActE;

		ActS=str.indexOf(sta,pos);
		if( ActS>=pos ){
			ActS+=sta.length();
			ActE=str.indexOf(end,ActS);
			// With pos 0, any end that is found counts, because it lies at or after ActS.
			if(ActE>pos){r=str.substring(ActS,ActE);}
		}
		return r;
	}
}
