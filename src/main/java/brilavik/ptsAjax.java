/*
 * Runs one HTTP POST off the UI thread and reports the result to a ptsAjaxDelegate. Every callback
 * carries the caller's tag, so one delegate can tell several requests apart. onPreExecute fires
 * http_Begin and doInBackground calls requestByPost. onPostExecute then picks http_Success or
 * http_error from the succeeded flag and always ends with http_complete.
 */
package brilavik;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class ptsAjax extends AsyncTask<Object, Object, Object> {
    //定义一个接口,监听Ajax事件
    public interface ptsAjaxDelegate{
        public void http_Success(String str,int tag);
        public void http_complete(int tag);
        public void http_error(String str,int tag);
        public void http_Begin(int tag);
    }

    /**
     * Set to true only after the whole reply has been read; onPostExecute reads this flag rather
     * than testing result for null.
     */
    boolean succeeded = false;//判断请求是否成功，未成功不响应success方法
    /**
     * Keeps the literal "error" when a failure never reaches requestByPost's catch, such as a
     * Throwable that is not an Exception.
     */
    String error = "error";//失败原因，交给error方法
    private ptsAjaxDelegate delegate; //接口
    private String url;//访问URL
    private List<Map<String,String >> post_data = null;//POST数据
    /**
     * Connect timeout in milliseconds, public so it can be changed before execute; the read
     * timeout stays at 5000.
     */
    public int over_time = 1500;//访问超时设置
    int tag = 0;//异步标记id

    //构造函数 ： 构造时请传入一个对象
    public ptsAjax(ptsAjax.ptsAjaxDelegate delega,String url,List<Map<String,String >> post_data,int tag){
        this.delegate = delega;
        this.url = url;
        this.post_data = post_data;
        this.tag = tag;
    
    }

    @Override
    protected void onPreExecute() {
        this.delegate.http_Begin(this.tag);
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            return requestByPost();
        }catch (Throwable e){//捕捉异常
            System.out.println("error"+url);
        }
        return null;
    }

    protected void onPostExecute(Object result) {
        if (!this.succeeded) {
            this.delegate.http_error(this.error, this.tag);
        }else {
        
            this.delegate.http_Success(result.toString(), this.tag);
        }
        this.delegate.http_complete(this.tag);
        super.onPostExecute(result);
    }

    public String requestByPost() {
        try {
            HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(this.url).openConnection();
            httpUrlConnection.setConnectTimeout(over_time);
            httpUrlConnection.setReadTimeout(5000);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setUseCaches(false);
            // The body is the List written by writeObject below, not form fields, so the server
            // must read it with Java deserialization.
            httpUrlConnection.setRequestProperty("Content-type","application/x-java-serialized-object");
            httpUrlConnection.setRequestMethod("POST");
            
            
            httpUrlConnection.connect();
            ObjectOutputStream objOutputStrm = new ObjectOutputStream(httpUrlConnection.getOutputStream());
            objOutputStrm.writeObject(post_data);
            objOutputStrm.flush();
            objOutputStrm.close();
            // Reading the reply is what sends the request; an error HTTP status makes
            // HttpURLConnection throw here, and the catch below records it.
            InputStream input = httpUrlConnection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = input.read(b)) != -1;) {
                out.write(b, 0, n);
            }
            this.succeeded = true;
            return out.toString();
        } catch (Exception e) {
            System.out.println("tool.ajax : " +e);
            this.error = e.toString();
        }
        return null;
    }
}
