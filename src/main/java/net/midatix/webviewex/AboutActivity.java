/*
 * Shows the about layout and closes itself when its OK button is tapped, setting no result.
 */
package net.midatix.webviewex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

//アプリ情報
public class AboutActivity extends Activity {
	//アクティビティの生成
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the button lookup below, which finds no button until the layout is
        // set.
        setContentView(R.layout.about_activity);

        //OKボタンで閉じる
        Button okButton = (Button)this.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });
    }
}
