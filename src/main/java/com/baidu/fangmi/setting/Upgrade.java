/*
 * Checks the server for a newer app version, downloads the package with progress shown on a
 * button, and opens the system installer once the file passes a package and signature check.
 * getUpgradeInfo posts the account session tokens and hands the first returned entry to an
 * UpgradeCallBack as an UpgradeInfo. downLoadApk streams the file to a fixed cache path on a
 * worker thread, posts progress to the button, then calls finishProgress and installApk. Only the
 * constructor taking a Button sets mButton, which refreshProgress uses, so downloads go through
 * that constructor.
 */
package com.baidu.fangmi.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;

import com.baidu.fangmi.R;
import com.baidu.fangmi.http.AsyncHttpClient;
import com.baidu.fangmi.http.HttpResponseHandler;
import com.baidu.fangmi.http.RequestParams;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.JsonUtil;
import com.baidu.sapi2.SapiAccountManager;

import org.json.JSONException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 升级的逻辑处理
 */
public class Upgrade{

	Context mContext;
	ProgressCallBack mProgressCallBack;
	UpgradeCallBack  mUpgradeCallBack;
	Button mButton;
	/**
	 * Target of JsonUtil.fromJson for the update response; annotated fields map to the JSON keys
	 * named in their annotations.
	 */
	public  static class ResultInfo{
		@JsonUtil.JsonField("request_id")
		public String requestId;
		public Result[] result;
	}
	
	public static class Result{
		@JsonUtil.JsonField("device_type")
		public String device; 
		@JsonUtil.JsonField("url")
		public String url;
		@JsonUtil.JsonField("version")
		public String version;
		@JsonUtil.JsonField("changelog")
		public String changelog;
	}
	
	public Upgrade(ProgressCallBack progressCallBack , Context context , Button button){
		mContext       = context;
		mButton        = button;
		mProgressCallBack = progressCallBack;
	}
	
	public Upgrade(UpgradeCallBack upgradeCallBack  , Context context){
		mUpgradeCallBack  = upgradeCallBack;
		mContext    = context;
	}
	
	public interface ProgressCallBack{
		void    finishProgress();
	}
	
	public interface  UpgradeCallBack{
		// 通知升级信息
		void   noticeUpgradeResult(UpgradeInfo info);
	}
	
	/**
	 * Called from the download thread, so the text change is posted to run on the button's UI
	 * thread. At 100 it shows the install label and sets AboutActivity.SFINISHDOWNLOAD; below that
	 * it shows a percentage such as "42%".
	 */
	final void refreshProgress(int progress){
		mButton.post(new Runnable() {

			@Override
			public void run() {
				// 更新进度条中的内容
			   if(progress == 100){
				   mButton.setText(mContext.getString(R.string.install));
				   mButton.invalidate();
				   AboutActivity.SFINISHDOWNLOAD = true;
				}else{
				   mButton.setText(String.valueOf(progress) + "%");
				   mButton.invalidate();
				}
			}
		});
	}
	
	public void downLoadApk(final String  apkUrl) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL url = new URL(apkUrl);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    // 请求不压缩的数据
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    // 建立输入流从网络是中获得数据流
                    InputStream is = connection.getInputStream();
                    int length = connection.getContentLength();// 获取长度
                    // The file name is fixed, so each download overwrites the previous file, and
                    // installApk reads from this same path.
                    File file = new File(Constants.CACHE_PATH ,"fangmi.apk");
                    file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(is);
                    byte[] buffer = new byte[1024];
                    int len;
                    int total = 0;
                    try {
                        while ((len = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            total += len;
                            // The long cast keeps total * 100 from overflowing int for files over
                            // about 21 MB. For example, 512 of 2048 bytes gives 25. A result of 0
                            // percent is not posted.
                            int progress = (int) ((long) total * 100 / length);
                            if (progress > 0) {
                           	 refreshProgress(progress);
                            }
                        }
                    } finally {
                        // The streams close even if a read or write fails; the exception then
                        // reaches the outer catch, and finishProgress and installApk are skipped.
                        is.close();
                        fos.close();
                        bis.close();
                    }
                    // This runs on the download thread, before installApk opens the installer.
                    if(mProgressCallBack != null)
                   	 mProgressCallBack.finishProgress();
                   installApk();
                } catch (Exception e) {
                    // Any failure, whether URL, network or file, is only printed, and no callback
                    // fires.
                    e.printStackTrace();
                }
            }
        }).start();
	}
	
	public  void getUpgradeInfo(){
		// 获取session 
		AsyncHttpClient httpClient = new AsyncHttpClient();
        Map<String, String> params = new HashMap<String, String>();
        // Session values from SapiAccountManager are sent as form parameters together with
        // device_type "1".
        String  bduss    =   SapiAccountManager.getInstance().getSession("bduss");
        String  ptoken   =   SapiAccountManager.getInstance().getSession("ptoken");
        String  stoken   =   SapiAccountManager.getInstance().getSession("stoken");
        params.put("bduss", bduss);
        params.put("ptoken", ptoken);
        params.put("stoken", stoken);
        params.put("device_type", "1");
        httpClient.post(null, Constants.getHttpUrl() + "common/update", new RequestParams(params),new HttpResponseHandler() {
                   @Override
                   protected void onSuccess(String content) {
                      try {
						ResultInfo info = JsonUtil.fromJson(content, Upgrade.ResultInfo.class, false);
						// Only the first entry is used; a null or empty result array produces no
						// callback.
						if(info.result != null){
							UpgradeInfo upInfo = new UpgradeInfo();
							if(info.result.length > 0){
								upInfo.setInfo(info.result[0].changelog);
								upInfo.setUrl(info.result[0].url);
								upInfo.setVersion(info.result[0].version);
								if(mUpgradeCallBack != null)
									mUpgradeCallBack.noticeUpgradeResult(upInfo);
							}
						}
					} catch (IllegalAccessException e) {
						// Parse failures are only printed, so the caller is not notified.
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
                   }

                   @Override
                   protected void onFailure(Throwable error, String content) {
                       // A failed request is only logged; mUpgradeCallBack is not called.
                       Log.d("","onFailure");
                   }


                   @Override
                   protected void onFinish() {
                   }
        });
	}
	
    /**
     * 进行安装apk
     * 
     */
    public void installApk(){
         File file = new File(Constants.CACHE_PATH , "fangmi.apk");
         // A file whose package name or signing certificates differ from this app's is deleted,
         // and no installer is opened.
         if (!isSignedAsThisApp(file)) {
             file.delete();
             return;
         }
         Intent  intent = new Intent();
         intent.setAction(Intent.ACTION_VIEW);
         String type = "application/vnd.android.package-archive";
         intent.setDataAndType( Uri.fromFile(file) , type);
         mContext.startActivity(intent);
         
    }

    /**
     * 校验安装包与当前应用的包名和签名一致
     */
    private boolean isSignedAsThisApp(File file) {
        // Returns true only when the archive parses, carries signatures, and names this app's
        // package, and when its signature array equals the installed app's element by element. If
        // the installed package is not found, the result is false.
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
