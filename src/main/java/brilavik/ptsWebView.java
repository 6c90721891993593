/*
 * Turns WebView into a host for a local HTML app kept on external storage, with a JavaScript
 * bridge. The constructor enables JavaScript and DOM storage and installs the dialog and
 * navigation clients. It builds appPath and rootPath from rootFilePath in the config.json asset,
 * seeds rootPath/html from the assets when missing, and registers itself as ptsWebViewAction.
 * loadUrl and loadHtmlString resolve relative content against rootPath. The bridge method saves
 * images and opens or closes windows itself, and passes any other call to delega.
 */
package brilavik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ptsWebView extends WebView {
    /**
     * Optional; told about each finished page and each intercepted navigation, and may be null.
     */
    private MyHttpListener mHttpListener;
    private String appPath;
    private String rootPath;
    private SharedPreferences sp;
    /**
     * Receives bridge calls the view does not handle itself; while null, those calls are dropped.
     */
    public ptsWebViewDelegate delega;

    public interface ptsWebViewDelegate {
        void ptsWebViewAction(Map<String,String> map);
    }

    public interface MyHttpListener {
        void onPageFinished(WebView view, String url);
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    @SuppressLint("NewApi")
    public ptsWebView(Context context,AttributeSet attrs) {
        super(context,attrs);
        try{
            WebSettings webSettings = this.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            // That setting exists only from API 16, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                webSettings.setAllowUniversalAccessFromFileURLs(false);
            }
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            //User-Agent
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " ptsWebView Android 1.0");

            this.setWebChromeClient(new myChromeClient());
            this.setWebViewClient(new myWebViewClient());

            InputStream  input = this.getResources().getAssets().open("config.json");
            // The whole asset is gathered before parsing, because a JSON value can span the
            // 4096-byte chunks.
            StringBuffer out = new StringBuffer();
            byte[] b = new byte[4096];
            for (int n; (n = input.read(b)) != -1;) {
                out.append(new String(b, 0, n));
            }
            input.close();
            JSONObject config = new JSONObject(out.toString());
            this.appPath = config.getString("rootFilePath") + "/.nomedia";
            // Example: rootFilePath "app" gives appPath "app/.nomedia" and rootPath of external
            // storage plus "/app/.nomedia".
            this.rootPath = Environment.getExternalStorageDirectory().getPath()+"/"+appPath;
            File html_dir = new File(rootPath+"/html");
            // The asset copy runs only while rootPath/html is absent, so later starts use the
            // stored files as they are.
            if(!html_dir.exists()){
                ptsFile.copyAssets(context, "html", rootPath);
            }
            // Page scripts call ptsWebViewAction(FunName, data) on a window object of this name;
            // only methods marked @JavascriptInterface are exposed.
            this.addJavascriptInterface(this, "ptsWebViewAction");
        }catch (Exception e) {
            System.out.println("error: ptsWebView");
        }
        System.out.println(this);
    }

    @SuppressLint("SdCardPath")
    public void loadHtmlString(String html){
        InputStream ins ;
        try {
            // Input without a "<head>" tag is taken as a fragment and spliced into body.html in
            // place of the "<!--homeContent-->" marker; a full document is loaded unchanged.
            if(html.indexOf("<head>") == -1){
                ins = new FileInputStream(rootPath+"/body.html");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = ins.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                ins.close();
                html = out.toString().replace("<!--homeContent-->",html);
            }
            // This base URL makes relative links in the markup resolve inside the app folder under
            // /sdcard.
            this.loadDataWithBaseURL("file:///sdcard/"+appPath+"/", html, "text/html", "utf-8",null);
        } catch (Exception e) {
            System.out.println("找不到body文件");
        }
    }

    @Override
    public void loadUrl(String url){
        if(url.indexOf("http") == -1 && url.indexOf("javascript") == -1)
            url ="file:///"+rootPath+"/"+url;
        super.loadUrl(url);
    }

    @JavascriptInterface
    public void ptsWebViewAction(String FunName,String data) {
        try{
            if("bcImageCache".equals(FunName)){
                String newData = new String(Base64.decode(data, Base64.DEFAULT));
                JSONObject json = new JSONObject(newData);
                String path = json.getString("path");
                // Strips a data URI prefix such as "data:image/png;base64," so only the Base64
                // payload is decoded.
                String imgData = json.getString("baseData").replaceFirst("^data:[^,]*,", "");
                if(!path.isEmpty() && !imgData.isEmpty()){
                    StringBuffer newPath = new StringBuffer(rootPath);
                    // Example: path "img/a/b.png" splits into three parts and count is 2, so
                    // dirPath becomes rootPath + "/img/a" and the file rootPath + "/img/a/b.png";
                    // a path with no slash leaves dirPath equal to rootPath.
                    String[] iArray =  path.split("/");
                    int i = 0;
                    int count = iArray.length -1;
                    while(i<count) {
                        newPath.append("/"+iArray[i]);
                        i++;
                    }
                    String dirPath = newPath.toString();
                    newPath.append( "/"+iArray[count]);
                    // Directories are made and bytes written only when the canonical target lies
                    // below rootPath, so a path whose ".." segments climb out writes nothing.
                    if (isInsideRoot(new File(newPath.toString()))) {
                        new File(dirPath).mkdirs();
                        FileOutputStream fput = new FileOutputStream(newPath.toString());
                        // The finally closes the file even when decoding or writing throws.
                        try {
                            fput.write(Base64.decode(imgData, Base64.DEFAULT));
                        } finally {
                            fput.close();
                        }
                    }
                }
            }
            else if("win_open".equals(FunName)){
                String newData = new String(Base64.decode(data, Base64.DEFAULT));
                String url = new JSONObject(newData).optString("url");
                if (url != null) {
                    // The Context is cast to Activity, so this view must sit in one; a new
                    // instance of the same class gets the URL as the "url" extra, which
                    // MainActivity.onCreate loads.
                    Activity activity = (Activity) this.getContext();
                    activity.startActivity(new Intent(activity, activity.getClass()).putExtra("url", url));
                }
            }else if("win_close".equals(FunName)){
                Activity activity = (Activity) this.getContext();
                activity.finish();
            }
            else if(this.delega != null) {
                // The forwarded map holds "funName" and "data", the latter already Base64-decoded.
                Map<String,String> map = new HashMap<>();
                map.put("funName",FunName);
                map.put("data",new String(Base64.decode(data, Base64.DEFAULT)));
                this.delega.ptsWebViewAction(map);
            }
        }catch (Exception e){
            System.out.println("error: ptsWebViewAction " + FunName + " " + e);
        }
    }

    private boolean isInsideRoot(File file) throws IOException {
        // Both paths are canonicalised, which resolves ".." and links; the separator suffix keeps
        // a sibling such as rootPath + "x" from matching, and rootPath itself returns false.
        String base = new File(rootPath).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    public void setMyHttpListener (MyHttpListener httpListener) {

        this.mHttpListener = httpListener;
    }

    private Map<String,String> getConfig(){
        Map<String,String> map = (Map<String,String>)sp.getAll();
        return map;
    }

    private class myWebViewClient extends WebViewClient {
        //Callback method invoked when the page finishes loading.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if(mHttpListener != null){
                mHttpListener.onPageFinished(view, url);
            }
                // Runs after every page load, so each page needs a ptsWebViewLoad function; the
                // call goes through the overridden loadUrl, which leaves javascript URLs alone.
                view.loadUrl("javascript:ptsWebViewLoad();");
        }

        //Only http(s) links are loaded by the WebView; others are intercepted.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(mHttpListener != null){
                mHttpListener.shouldOverrideUrlLoading(view,url);
            }
            // Returning true tells the WebView the host handled the URL; the test is a substring
            // search, so "http" anywhere in the text lets it load.
            return url.indexOf("http") == -1;
        }


    }

    private class myChromeClient extends WebChromeClient {
        //webapp中的alert信息由该函数监听
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final android.webkit.JsResult result) {
            // Returning true makes the page wait on result, so the dialog is non-cancellable and
            // OK is the only way to release the script.
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(view.getContext());
            localBuilder.setTitle("提示");
            localBuilder.setMessage(message);
            localBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            result.confirm();
                        }
                    });

            localBuilder.setCancelable(false);
            localBuilder.create();
            localBuilder.show();
            return true;

        }

        //webapp中的confirm信息由该函数监听
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final android.webkit.JsResult result) {
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(view.getContext());
            localBuilder.setTitle("提示");
            localBuilder.setMessage(message);
            localBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            // Cancel makes the page's confirm() return false; with cancelling disabled, one of the
            // two buttons always answers.
            localBuilder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            localBuilder.setCancelable(false);
            localBuilder.create();
            localBuilder.show();
            return true;
        }


    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // range is the content width minus the visible width. With range 100, offset 99 already
        // reports no more scrolling to the right, and offset 0 none to the left; a range of 0
        // returns false both ways.
        final int offset = computeHorizontalScrollOffset();
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }
}
