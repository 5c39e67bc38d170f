/*
 * Keeps the state of up to five downloads in the Application object, so every activity in the
 * process reads and writes the same slots. GoActivity's download threads fill a slot while they
 * run and clear it when they end. ListActivity reads the slots to build its rows and writes a
 * slot's flag to stop that download.
 */
package net.midatix.webviewex;

import android.app.Application;

//アプリケーションクラス
public class AppBean extends Application {
    //各種変数
    private String[] name = new String[5];                      //Name
    private String[] url = new String[5];                       //Url
    private String[] downloadurl = new String[5];               //DownloadUrl
    private String[] savefilename = new String[5];              //SaveFileName
    /**
     * The Integer entries start as null, not 0. GoActivity stores sizes in KBytes, sets the flag
     * to 1 for a running download and sets it to 0 otherwise.
     */
    private Integer[] downloadsizeact = new Integer[5];         //DownloadSizeAct
    private Integer[] downloadsize = new Integer[5];            //DownloadSize
    private Integer[] downloadflag = new Integer[5];            //DownloadFlag

    //Setter/Getter
    public void setName(String n,Integer i) {
        this.name[i] = n;
    }
    public String getName(Integer i) {
    	return name[i];
    }
    public void setUrl(String n,Integer i) {
        this.url[i] = n;
    }
    public String getUrl(Integer i) {
    	return url[i];
    }
    public void setDownloadUrl(String n,Integer i) {
        this.downloadurl[i] = n;
    }
    public String getDownloadUrl(Integer i) {
    	return downloadurl[i];
    }
    public void setSaveFileName(String n,Integer i) {
        this.savefilename[i] = n;
    }
    public String getSaveFileName(Integer i) {
    	return savefilename[i];
    }
    public void setDownloadSizeAct(Integer n,Integer i) {
        this.downloadsizeact[i] = n;
    }
    public Integer getDownloadSizeAct(Integer i) {
    	return downloadsizeact[i];
    }
    public void setDownloadSize(Integer n,Integer i) {
        this.downloadsize[i] = n;
    }
    public Integer getDownloadSize(Integer i) {
    	return downloadsize[i];
    }
    public void setDownloadFlag(Integer n,Integer i) {
        this.downloadflag[i] = n;
    }
    public Integer getDownloadFlag(Integer i) {
    	return downloadflag[i];
    }

	//アプリケーションの生成
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
