/*
 * Holds the values of one row in ListActivity's download list, copied from one AppBean slot but
 * without its flag.
 */
package net.midatix.webviewex;

//リストアイテムクラス
public class ItemBean {
    //各種変数
    private String name = "";                //Name
    private String url = "";                 //Url
    private String downloadurl = "";         //DownloadUrl
    private String savefilename = "";        //SaveFileName
    /**
     * The String fields start as '', but the two sizes start as null. ListActivity's onCreate sets
     * both sizes for each item, and its polling thread overwrites them while the slot is active.
     */
    private Integer downloadsizeact;         //DownloadSizeAct
    private Integer downloadsize;            //DownloadSize

    //Setter/Getter
    public void setName(String n) {
        this.name = n;
    }
    public String getName() {
    	return name;
    }
    public void setUrl(String n) {
        this.url = n;
    }
    public String getUrl() {
    	return url;
    }
    public void setDownloadUrl(String n) {
        this.downloadurl = n;
    }
    public String getDownloadUrl() {
    	return downloadurl;
    }
    public void setSaveFileName(String n) {
        this.savefilename = n;
    }
    public String getSaveFileName() {
    	return savefilename;
    }
    public void setDownloadSizeAct(Integer n) {
        this.downloadsizeact = n;
    }
    public Integer getDownloadSizeAct() {
    	return downloadsizeact;
    }
    public void setDownloadSize(Integer n) {
        this.downloadsize = n;
    }
    public Integer getDownloadSize() {
    	return downloadsize;
    }
}
