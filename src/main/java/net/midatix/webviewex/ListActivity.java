/*
 * Lists the five AppBean download slots, one row each, with the name, page URL, stream URL and a
 * progress bar. onCreate copies a snapshot of the slots into ItemBean rows. Each onResume starts a
 * thread that copies the sizes of active slots into those rows every 10 ms and messages handler,
 * which redraws the visible bars on the main thread; onPause interrupts that thread. A row's
 * button sets its slot's flag to 0, and the download thread sees this before its next read.
 */
package net.midatix.webviewex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListActivity extends Activity {
    //スレッド
    private Thread thread = null;

    //スレッド
    private Runnable runnable = new Runnable() {
        public void run() {
           // ProgressPrint1 sleeps in a loop, so it runs on this thread and not on the main
           // thread.
           ProgressPrint1("test");
        }
    };

    //ハンドラ
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            // getChildAt covers only the rows currently laid out, counted from the first one on
            // screen. Rows off screen take their progress from the item when they are laid out.
            ListView listView = (ListView)findViewById(R.id.list);

        	// Example: with the first visible row at position 2, item 3 maps to child 1. Items
        	// above or below the screen give null and are skipped.
        	int m = listView.getCount();
        	for (int  i = 0; i<m; i++){
	            ItemBean item = (ItemBean)listView.getAdapter().getItem(i);
	            View row = listView.getChildAt(i - listView.getFirstVisiblePosition());
	            if (row == null) continue;
	            ProgressBar progressbar = (ProgressBar)row.findViewById(R.id.ProgressBar01);
	            // The bar max stays at the value getView set from the item's total when the row
	            // was drawn.
	            progressbar.setProgress(item.getDownloadSizeAct());
        	}
    	}
    };

    //ダウンロードリストアダプタ
    class ListAdapter extends ArrayAdapter<ItemBean> {

        private Button mButton;
        private LayoutInflater mInflater;
        private TextView TitleName;
        private TextView TitleUrl;
        private TextView TitleDownloadUrl;
        private ProgressBar ProgressBar1;

        //コンストラクタ
        public ListAdapter(Context context, List<ItemBean> objects) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, objects);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        //リストの描画
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and every field is set again below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row, null);
            }
            ItemBean item = getItem(position);
            if (item != null) {
                TitleName = (TextView)convertView.findViewById(R.id.nameText);
                TitleName.setText(item.getName());
                TitleUrl = (TextView)convertView.findViewById(R.id.urlText);
                TitleUrl.setText(item.getUrl());
                TitleDownloadUrl = (TextView)convertView.findViewById(R.id.downloadurlText);
                TitleDownloadUrl.setText(item.getDownloadUrl());
                // A null size makes the unboxing throw; the stack trace is logged and the bar
                // keeps its old values.
                try {
	                ProgressBar1 = (ProgressBar)convertView.findViewById(R.id.ProgressBar01);
	                ProgressBar1.setMax(item.getDownloadSize());
	                ProgressBar1.setProgress(item.getDownloadSizeAct());
                }  catch(Exception e){
                	e.printStackTrace();
                }
                mButton = (Button)convertView.findViewById(R.id.detailButton);
                mButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AppBean bean = (AppBean)getApplication();
                        // position equals the slot index, because onCreate adds exactly one item
                        // per slot in order from 0 to 4.
                        bean.setDownloadFlag(0, position);
                    }
                });
            }
            return convertView;
        }
    }

	//アクティビティの生成
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity);

        //Appデータを取得
        AppBean bean = (AppBean)this.getApplication();

        //List生成
        List<ItemBean> list = new ArrayList<ItemBean>();
        // Slots whose flag is null or 0 get an empty row with sizes 0, and active slots copy their
        // current values. Names and URLs are never refreshed later; only the sizes are, through
        // polling.
        for(int i=0; i<5; i++) {
	        ItemBean ib = new ItemBean();
	        if (bean.getDownloadFlag(i) == null || bean.getDownloadFlag(i)== 0) {
		        ib.setName("");
		        ib.setUrl("");
		        ib.setDownloadUrl("");
		        ib.setDownloadSize(0);
		        ib.setDownloadSizeAct(0);
	        } else {
		        ib.setName(bean.getName(i));
		        ib.setUrl(bean.getUrl(i));
		        ib.setDownloadUrl(bean.getDownloadUrl(i));
		        ib.setDownloadSize(bean.getDownloadSize(i));
		        ib.setDownloadSizeAct(bean.getDownloadSizeAct(i));
	        }
	        list.add(ib);
        }
        ListAdapter listadapter = new ListAdapter(getApplicationContext(), list);
        ListView listView = (ListView)findViewById(R.id.list);
        listView.setAdapter(listadapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The polling thread ends at its next sleep.
        try {
            thread.interrupt();
        } catch (SecurityException e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new thread is needed each time, since a Thread can be started only once.
        thread = new Thread(runnable);
        thread.start();
    }

    //プログレス表示
    private void ProgressPrint1(String Test) {
    	// Starting at 1 enters the loop. The loop keeps running every 10 ms while any slot has
    	// flag 1 and ends once none does, or when onPause interrupts it.
    	int dlflag=1;
        AppBean bean = (AppBean)this.getApplication();
        ListView listView = (ListView)findViewById(R.id.list);

    	//リストアイテムがある場合のみ処理
    	if (listView.getAdapter().getCount() > 0) {
	        //ダウンロード中の処理
	    	int m = listView.getCount();
	    	while(dlflag == 1){
	    		dlflag = 0;
	    		// Only slots with flag 1 are copied, and any one of them keeps dlflag at 1 for
	    		// another pass. With no active slot, the first pass ends the loop after one sleep
	    		// and one message, so a download started later is polled only after the next
	    		// onResume.
	    		for(int i=0; i<m; i++){
	    			if (bean.getDownloadFlag(i) != null && bean.getDownloadFlag(i)== 1) {
			            ItemBean item = (ItemBean)listView.getAdapter().getItem(i);
			            item.setDownloadSize(bean.getDownloadSize(i));
			            item.setDownloadSizeAct(bean.getDownloadSizeAct(i));
			            dlflag=1;
	    			}
	    		}
                // An interrupt from onPause during the sleep ends the method without a last
                // message.
                try {
                    Thread.sleep(10);
                }catch(InterruptedException e) {return;}
                //スレッドにメッセージ送信
                Message message = new Message();
                handler.sendMessage(message);
	    	}
    	}
    }
}
