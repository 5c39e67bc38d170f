/*
 * Takes a page URL and a title from its starting intent, fetches the watch page for the URL's v=
 * value, and picks up to three stream URLs out of it, preferring the first one found; it then
 * fills the form and shows that stream's size. The radio buttons switch between the candidates,
 * the download button hands the stream URL to another app, and the OK button starts a worker
 * thread. That thread reserves a slot in AppBean, streams the file to external storage, records
 * progress in the slot and messages handler, which redraws the counter and the bar on the main
 * thread; a failure posts error.
 */
package net.midatix.webviewex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GoActivity extends Activity {
    //固定値
	public final static String WEB_URL = "";
    public final static String THE_URL = "THE_URL";
    
    //各種変数
    private String Uri_HD1080 = null;           //Uri_HD1080
    private String Uri_HD720 = null;            //Uri_HD720
    private String Uri_MP4 = null;              //Uri_MP4
    /**
     * Both end up holding the chosen candidate once onCreate has parsed the page.
     */
    private String DecodeUri = null;            //DecodeUri
    private String DL_Uri = null;               //DL_Uri

	//画面Object
    private EditText EditText01;                //EditText01
    private EditText EditText02;                //EditText02
    private EditText EditText03;                //EditText03
    private TextView TextView01;                //TextView01
    private ProgressBar ProgressBar01;          //ProgressBar01
    private RadioGroup RadioGroup01;            //RadioGroup01
    private RadioButton RadioButton01;          //RadioButton01
    private RadioButton RadioButton02;          //RadioButton02
    private RadioButton RadioButton03;          //RadioButton03

    //スレッド
    private Runnable runnable = new Runnable() {
        // Runs on a new thread for every OK tap, so up to five downloads can run at once. A result
        // of 6 from CheckDownloadFile means all slots are taken, and the tap then does nothing and
        // shows nothing.
        public void run() {
            //ファイルダウンロード
        	int slot = CheckDownloadFile();
        	if (slot < 6) {
                // The fields are read when the thread runs: the page URL, the stream URL, and the
                // edited title plus '.mp4' as the file name.
                DownloadFile(EditText01.getText().toString(),EditText02.getText().toString(),EditText03.getText().toString() + ".mp4",slot);
        	}
        }
    };

    //ダウンロード失敗の通知
    private Runnable error = new Runnable() {
        // This is posted through handler from the download thread, so the toast is made on the
        // main thread.
        public void run() {
            // A toast, because the download may outlive this screen.
            Toast.makeText(getApplicationContext(), "読み込み失敗しました ", Toast.LENGTH_LONG).show();
        }
    };

    //ハンドラ
    private final Handler handler = new Handler() {
    	// Each message from DownloadFile carries Act (KBytes received) and Default (total KBytes)
    	// as strings. Example: 3,145,728 of 10,485,760 bytes shows '3072 / 10240 KBytes', with max
    	// 10240 and progress 3072. A missing Content-Length of -1 divides to 0, so the bar max
    	// becomes 0.
    	@Override
        public void handleMessage(Message msg){
            String t1 = msg.getData().get("Act").toString();
            String t2 = msg.getData().get("Default").toString();
            TextView01.setText(t1+" / "+t2+ " KBytes");
            ProgressBar01.setMax(Integer.parseInt(t2));
            ProgressBar01.setProgress(Integer.parseInt(t1));
    	}
    };

	//アクティビティの生成
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views must be looked up before the extras are written into them and before the
        // setChecked calls below, which fire the RadioGroup listener.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.go_activity);

        //キャンセルボタンのイベント
        Button cancelButton = (Button)this.findViewById(R.id.button_cancel);
        // Download threads that have already started keep running after this screen closes.
        cancelButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent();
                setResult(RESULT_CANCELED,intent);
                finish();
            }
        });

        //画面Object
        TextView01 = (TextView)this.findViewById(R.id.TextView01);
        EditText01 = (EditText)this.findViewById(R.id.url_edit_text);
        EditText02 = (EditText)this.findViewById(R.id.url_edit_text2);
        EditText03 = (EditText)this.findViewById(R.id.url_edit_text3);
        ProgressBar01 = (ProgressBar)this.findViewById(R.id.ProgressBar01);
        RadioGroup01 = (RadioGroup)this.findViewById(R.id.RadioGroup01);
        RadioButton01 = (RadioButton)this.findViewById(R.id.RadioButton01);
        RadioButton02 = (RadioButton)this.findViewById(R.id.RadioButton02);
        RadioButton03 = (RadioButton)this.findViewById(R.id.RadioButton03);

        //RadioGroupのイベント
        RadioGroup01.setOnCheckedChangeListener(new  RadioGroup.OnCheckedChangeListener() {
        	public void onCheckedChanged (RadioGroup group, int checkedId) {
        	    RadioButton radioButton = (RadioButton)findViewById(checkedId);
        		radioButton.setEnabled(true);
                // Shows the candidate URL for the checked button and fetches that URL's size,
                // shown in KBytes by integer division: 5,242,880 bytes shows '0 / 5120 KBytes'.
                // The listener waits for the response headers, and a failed fetch shows 0.
                String ChangeText =radioButton.getText().toString();
                if (ChangeText == RadioButton01.getText().toString()) {
                    EditText02.setText(Uri_HD1080);
                    TextView01.setText("0 / "+ GetHttpFileSize(EditText02.getText().toString())/1024+" KBytes");
                } else if (ChangeText == RadioButton02.getText().toString()) {
                    EditText02.setText(Uri_HD720);
                    TextView01.setText("0 / "+ GetHttpFileSize(EditText02.getText().toString())/1024+" KBytes");
                } else if (ChangeText == RadioButton03.getText().toString()) {
                    EditText02.setText(Uri_MP4);
                    TextView01.setText("0 / "+ GetHttpFileSize(EditText02.getText().toString())/1024+" KBytes");
                }
        	}
        });

        //IntentからURLを取得して表示する
        Bundle extras = getIntent().getExtras();
        // The extras must carry WEB_URL and WEB_TITLE. With no extras this throws
        // NullPointerException. Both are null when the browser has no page yet.
        EditText01.setText(extras.getString("WEB_URL"));
        // The title is turned into a usable file name here. The user can still edit it, and
        // runnable adds '.mp4' to it.
        EditText03.setText(TrimFileName(extras.getString("WEB_TITLE")));

        //リンク先にJumpボタン
        Button downloadButton = (Button)this.findViewById(R.id.button_download);
        downloadButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Opens the stream URL in whatever app handles ACTION_VIEW; this tap does not
                // download anything in this app.
                Uri uri = Uri.parse(EditText02.getText().toString());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        //ダウンロードボタン
        Button okButton = (Button)this.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Each tap starts a separate thread, and CheckDownloadFile gives each thread its
                // own slot.
                Thread thread = new Thread(runnable);
                thread.start();
            }
        });

        //動画URLを取得
        try {
            //YoutubeのURLIDを取得
            String VideoUri = GetBetweenKeyword(extras.getString("WEB_URL") + "&","v=","&",0);
            //サポートURL確認
        	String str = "";
            // The '&' appended above gives a v= value at the very end of the URL an end marker:
            // '...watch?v=abc' becomes '...v=abc&' and yields 'abc'. A null WEB_URL becomes
            // 'null&', which has no v=, so the result is '', no page is fetched and str stays ''.
            if (!VideoUri.equals("")) {
            	// The page is fetched on the calling thread, so onCreate waits for the whole body.
            	str = http2str(GoActivity.this,("http://www.youtube.com/watch?v="+VideoUri).trim());
            }
            //動画URL該当パターン有りの場合
            int Act = str.indexOf("swfHTML");
            // When the page has no swfHTML, which includes the empty str case, nothing below runs:
            // no candidate is set and no radio button is checked.
            if (Act >= 0) {
                //Youtubeから取得
                String EncodeUri = GetBetweenKeyword(str,"fmt_stream_map=","&",0);
                // EncodeUri is the fmt_stream_map value up to the next '&'. Each candidate is the
                // text after its key up to the next '%7C', trimmed and then URL-decoded; a missing
                // key gives ''.
                Uri_HD1080 = URLDecoder.decode(GetBetweenKeyword(EncodeUri,"37%7C","%7C",0).trim());
                Uri_HD720 = URLDecoder.decode(GetBetweenKeyword(EncodeUri,"22%7C","%7C",0).trim());
                Uri_MP4 = URLDecoder.decode(GetBetweenKeyword(EncodeUri,"18%7C","%7C",0).trim());
                //ダウンロードファイル決定
                if (Uri_HD1080.length() > 0) {
                	DecodeUri = Uri_HD1080;
                    RadioButton01.setChecked(true);
                } else if (Uri_HD720.length() > 0) {
                	DecodeUri = Uri_HD720;
                	RadioButton01.setEnabled(false);
                    RadioButton02.setChecked(true);
                } else {
                	DecodeUri = Uri_MP4;
                	RadioButton01.setEnabled(false);
                	RadioButton02.setEnabled(false);
                    RadioButton03.setChecked(true);
                }
                DL_Uri = DecodeUri;
                EditText02.setText(DL_Uri);
                // Example: a Content-Length of 20,971,520 bytes shows '0 / 20480 KBytes'.
                TextView01.setText("0 / "+ GetHttpFileSize(EditText02.getText().toString())/1024+" KBytes");
        	}
        } catch (Exception e) {
            // Any exception from the fetch or the parsing lands here. The dialog is shown and the
            // screen stays open with whatever was filled in so far.
            showDialog(GoActivity.this,"エラー","読み込み失敗しました ");
        }
    }

    //ファイル用に名称を変換する処理
    private String TrimFileName(String FileName) {
    	// Characters that file names cannot hold are swapped for full-width forms. A null title
    	// gives "".
    	if (FileName == null) return "";
    	// Trimming comes first, then each replacement in turn: ' a/b:c? ' becomes 'a／b：c？'.
    	String rs = FileName.trim();
        rs =rs.replace("/", "／");
        rs =rs.replace("*", "＊");
        rs =rs.replace(":", "：");
        rs =rs.replace("?", "？");
        rs =rs.replace(">", "＞");
        rs =rs.replace("<", "＜");
        rs =rs.replace("\\", "￥");
        rs =rs.replace("|", "｜");
    	return rs;
    }

    //Httpファイルサイズ取得
    private int GetHttpFileSize(String Uri) {
    	// Sends a full GET, reads only the Content-Length header and closes the body unread. It
    	// returns 0 on any exception and a negative value when the server gives no length. The int
    	// cast truncates lengths above Integer.MAX_VALUE.
    	int Size = 0;
		try{
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(URI.create(Uri));
			HttpResponse res = httpClient.execute(httpGet);
			InputStream in = res.getEntity().getContent();
	        HttpEntity entity = res.getEntity();
	        Size = (int)entity.getContentLength();
	        in.close();
	        httpClient.getConnectionManager().shutdown();
		}catch(Exception e){
		}
		return Size;
    }

    //空いているのに取得
    private synchronized int CheckDownloadFile() {
        // A slot counts as free when its total equals its received count. That holds for both
        // values still null, or both reset to 0 after a download. The slot found is taken at once
        // (total -1), so a second tap finds the next one.
        int i = 0;
        // synchronized locks this activity, so threads started from this screen take slots one at
        // a time. Example: slot 0 has total 10240 and received 3072, while slot 1 is still null
        // and null, so 1 is returned and its total is set to -1.
        AppBean bean = (AppBean)this.getApplication();
        for (i = 0; i<5 ; i++) {
        	if (bean.getDownloadSize(i) == bean.getDownloadSizeAct(i)) {
        		bean.setDownloadSize(-1,i);
        		return i;
        	}
        }
        //空きなし
        return 6;
    }

    //ファイルダウンロード
    private void DownloadFile(String Uri,String DLUri,String FileName,int slot) {
    	//File作成
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        // The file goes in the root of external storage and replaces any file with the same name.
        // If it cannot be opened, the slot taken by CheckDownloadFile is given back and the error
        // is shown.
        File movie = new File(sdcard, FileName);
        // Each read fills at most this 4096-byte buffer, so a cancel is seen after at most one
        // more read.
        byte[] w = new byte[4096];
        FileOutputStream out = null;
		try{
		    out = new FileOutputStream(movie);
		}catch(Exception e){
			((AppBean)getApplication()).setDownloadSize(0,slot);
			((AppBean)getApplication()).setDownloadSizeAct(0,slot);
			handler.post(error);
			return;
		}
		InputStream in = null;
    	try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(URI.create(DLUri));
			// The request blocks this worker thread until the response headers arrive.
			HttpResponse res = httpClient.execute(httpGet);
			// Any other answer than 200 is an error page, not the stream.
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) throw new IOException(res.getStatusLine().toString());
			in = res.getEntity().getContent();
            long def_size = 0;
            long all_size = 0;
            int size=0;

            // This is the Content-Length, or a negative value when the server gives none.
            def_size = res.getEntity().getContentLength();
            AppBean bean = (AppBean)getApplication();
            bean.setName(FileName,slot);
            bean.setUrl(Uri,slot);
            bean.setDownloadUrl(DLUri,slot);
            // Replaces the -1 reservation with the total in KBytes, so 10,485,760 bytes gives
            // 10240. Flag 1 marks the slot as active for ListActivity's polling.
            bean.setDownloadSize((int)(def_size/1024),slot);
            bean.setDownloadSizeAct(0,slot);
            bean.setDownloadFlag(1,slot);
            while(true){
            	// A flag of 0 here comes from ListActivity's row button. The slot is cleared and
            	// the loop is left, the bytes written so far stay in the file, and the cleanup
            	// after the loop still runs.
            	if (bean.getDownloadFlag(slot) == 0) {
                    bean.setName("",slot);
                    bean.setUrl("",slot);
                    bean.setSaveFileName("",slot);
                    bean.setDownloadUrl("",slot);
                    bean.setDownloadSize(0,slot);
                    bean.setDownloadSizeAct(0,slot);
            		break;
            	}
	            // A message goes out after every read, including the final -1, so the screen gets
	            // the last count before the loop ends. Example: reads of 4096, 4096 and 1808
	            // bytes, then -1, give all_size 10000 and Act 9.
	            size = in.read(w);
	            if (size > 0) all_size += size;
	            Message message = new Message();
	            Bundle bundle = new Bundle();
                // The slot is updated before the message is sent, so ListActivity's polling and
                // this screen show the same count.
                bean.setDownloadSizeAct((int)(all_size/1024),slot);
                bundle.putString("Act", String.valueOf(all_size/1024));
                bundle.putString("Default", String.valueOf(def_size/1024));
                message.setData(bundle);
                handler.sendMessage(message);
	            if (size <= 0)break;
	            out.write(w, 0, size);
            }
            // Resetting both sizes to 0 and the flag to 0 lets CheckDownloadFile hand this slot
            // out again. An exception frees the slot below.
            bean.setName("",slot);
            bean.setUrl("",slot);
            bean.setSaveFileName("",slot);
            bean.setDownloadUrl("",slot);
            bean.setDownloadSize(0,slot);
            bean.setDownloadSizeAct(0,slot);
            bean.setDownloadFlag(0,slot);
			// If a close throws, the catch below runs: it frees the slot again, deletes the file
			// and shows the error.
			in.close();
            out.close();
            httpClient.getConnectionManager().shutdown();
		}catch(Exception e){
            // A failed download frees its slot, closes both streams, deletes the partial file and
            // shows the error.
            AppBean bean = (AppBean)getApplication();
            bean.setDownloadSize(0,slot);
            bean.setDownloadSizeAct(0,slot);
            bean.setDownloadFlag(0,slot);
    		try {
    			if (in != null)in.close();
    			out.close();
    		}catch(Exception ee){}
            movie.delete();
            handler.post(error);
		}
    }

    //文字列と文字列の間を切り抜き
    private static String GetBetweenKeyword(String str,String start,String end,int pos) throws Exception {
        // Returns the text after the first start at or after pos, up to the next end after it, or
        // '' when either one is missing. Example: ('a=1&v=xyz&b', 'v=', '&', 0) finds 'v=' at 4,
        // starts at 6, finds '&' at 9 and returns 'xyz'. A null str throws NullPointerException to
        // the caller.
        String r = "";
        int ActS = 0;
        int ActE = 0;
        ActS = str.indexOf(start,pos);
        if (ActS >= pos){
	        ActS += start.length();
	        ActE = str.indexOf(end,ActS);
	        if (ActE > pos)r = str.substring(ActS, ActE);
        }
        return r;
    }

    //httpのURLをstringとして取得
    private static String http2str(Context context, String path) throws Exception {
        // The bytes are turned into text with the platform default charset.
        byte[] w = http2data(path);
        return new String(w);
    }

    //httpのURLをbyte[]として取得
    public static byte[] http2data(String path) throws Exception {
        // Reads the whole body into memory in 4096-byte chunks and returns it whatever the status
        // code is.
        byte[] w = new byte[4096];
        InputStream in = null;
        ByteArrayOutputStream out = null;
    	try{
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(URI.create(path));
			HttpResponse res = httpClient.execute(httpGet);
			in = res.getEntity().getContent();
			out = new ByteArrayOutputStream();
            while(true){
	            int size = in.read(w);
	            if (size <= 0)break;
	            out.write(w, 0, size);
            }
            out.close();
            in.close();
            httpClient.getConnectionManager().shutdown();
            return out.toByteArray();
    	}catch(Exception e){
    		// On failure, each stream that was opened is closed and the original exception is
    		// rethrown to the caller.
    		try {
    			if (in != null)in.close();
    			if (out != null)out.close();
    		}catch(Exception ee){}

    		throw e;
    	}
    }

    //OKダイアログ
    private static void showDialog(final Activity activity,final String title,final String text){
        // Pressing OK only sets RESULT_OK; the activity is not finished.
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle(title);
        ad.setMessage(text);
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) {
                activity.setResult(RESULT_OK);
            }
        });
        ad.create();
        ad.show();
    }
}
