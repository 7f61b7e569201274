/*
 * Bridges the Java side of the app and a native library: the library is loaded and handed an
 * instance when the class first loads, after which native entry points carry rendering, touch,
 * payment, clipboard, progress and text-view traffic. In the other direction, static Java helpers
 * give the native code file I/O under a base directory, blocking HTTP requests, URL-parameter
 * lookup, downloads, and text or images rendered to ARGB pixel arrays. SetFilesDir must run before
 * the file helpers, because they build every path from fileDir, and it passes the same directory
 * to the native side.
 */
package jp.co.drabenix.vegefru;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeManager {

	static{
		// Runs once, on the first use of the class, so every native method below needs the library
		// loaded here.
		System.loadLibrary("vegefru"); 

		// nativeインスタンスを作っておく
		Initialize(new NativeManager());
	}
	
	public static native void onSurfaceCreated();
	public static native void onSurfaceChanged(int w, int h);
	public static native void onDrawFrame();
	public static native void onDestroy();
	public static native void TouchBegin(int x, int y);
	public static native void TouchMove(int x, int y);
	public static native void TouchEnd(int x, int y);
	private static native void Initialize(Object objs);
	public static native void Release();
	
	// パスを設定する
	public static native void SetBasePath(String basePath);	
	// ファイルを書き込む
	public static int WriteFile(String path, byte[] data){
		try{
			// Paths are relative to fileDir; missing parent directories are created first.
			File file = new File(fileDir + '/' + path);

			// ディレクトリを作成しておく
			File dir = file.getParentFile();
			if(!dir.exists()){
				dir.mkdirs();
			}
			
			OutputStream out = new FileOutputStream(file);
			try{
				out.write(data);
			}finally{
				out.close();
			}
		}catch(IOException e){
			debug.TRACE("file error:" + e.getMessage());
			// Returns 1 on success and 0 on any I/O failure, with nothing thrown to the caller.
			return 0;
		}
		return 1;
	}

	// ファイルを読み込む
	public static byte[] ReadFile(String path){
		byte[] data = null;
		try{
			File file = new File(fileDir + '/' + path);
			InputStream in = new FileInputStream(file);
			try{
				// The buffer is sized to the file length and filled by a single read call.
				data = new byte[(int)file.length()];
				in.read(data);
			}finally{
				in.close();
			}
		}catch(IOException e){
			debug.TRACE("file error:" + e.getMessage());
		}
		// Null means the file could not be opened or read.
		return data;
	}

	// httpリクエスト
	public static byte[] HttpRequest(String urlStr, String post, int retry){
		byte[] result = null;
		HttpURLConnection con = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try{
			URL url = new URL(urlStr);
			con = (HttpURLConnection)url.openConnection();
			// Connect and read timeouts are each 30,000 ms (30 seconds).
			con.setConnectTimeout(60 * 500);
			con.setReadTimeout(60 * 500);
			con.setUseCaches(false);
			// An empty post string sends a GET; anything else is written as the POST body.
			if(post.length() == 0){
				con.setRequestMethod("GET");
			}else{
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
				writer.write(post);
				writer.flush();
				writer.close();
			}
			// -1 means no valid HTTP response could be read; each such attempt uses up one retry.
			// With retry 3, three -1 responses in a row lead to the RuntimeException, which the
			// method's own catch turns into a null result.
			if(con.getResponseCode() != -1){
				in = con.getInputStream();
				out = new ByteArrayOutputStream();
				byte[] data = new byte[4096];
				int len;
				// Stops when read returns 0 or -1 (end of stream).
				while((len = in.read(data)) > 0){
					out.write(data, 0, len);
				}
				result = out.toByteArray();
				out.close();
				in.close();
				con.disconnect();
			}else{
				debug.TRACE("http error: not ok, %d", retry); 
				retry--;
				if (retry <= 0) {
					throw new RuntimeException("response code -1");
				}
				con.disconnect();
				// Repeats the whole request, including the POST body, with one fewer retry.
				return HttpRequest(urlStr, post, retry);
			}
		}catch(Exception e){
			try{
				if(con != null){
					con.disconnect();
				}
				if(in != null){
					in.close();
				}
				if(out != null){
					out.close();
				}
			}catch(Exception e2){
			}
			debug.TRACE("http error:" + e.getMessage()); 
			debug.TRACE("http error: url:" + urlStr + " post:" + post); 
		}
		return result; 
	}

    /**
     * Carries one HttpRequest call on its own thread; the result is read through Get after join.
     */
    static private class HttpThread extends Thread {

        public HttpThread(String urlStr, String post, int retry) {
            this.urlStr = urlStr;
            this.post   = post;
            this.retry  = retry;
            this.response = null;
        }

        @Override
        public void run() {
            response = HttpRequest(urlStr, post, retry);
        }

        public byte[] Get() {
            return response;
        }

        private String urlStr;
        private String post;
        private int retry;
        private byte[] response;
    }

    /**
     * The request runs on a second thread and is joined at once, so the caller still blocks, but
     * the network I/O stays off the calling thread, which Android requires for the main thread.
     * Returns the body as UTF-8 text, or null on failure or interruption.
     */
    public static String HttpRequestFromMain(String urlStr, String post, int retry) {

    	HttpThread thread = new HttpThread(urlStr, post, retry);

    	thread.start();

    	try {
    		thread.join();
    		byte[] data = thread.Get();
    		if (data == null) {
    			return null;
    		}
    		return new String(data, "UTF-8");
    	} catch (Exception e) {
    		return null;
    	}
    }

    public static String GetResponse(String url, String key){
        try{
            // The key goes into the regex unescaped; with key "y" and url "a?x=1&y=2" this yields
            // "2".
            Pattern p = Pattern.compile(key + "=([^&]*)");
            Matcher m = p.matcher(url);
            if(m.find()){
            	return m.group(1);
            }
        }catch(Exception e){
        }
        // An empty string covers both a missing key and a pattern that fails to compile.
        return "";
    }

	// ファイルダウンロード
    public static int DownloadFile(String urlStr, String path){
		// Makes up to three attempts as a GET. Returns -2 if the download failed, -3 if saving
		// failed, and 0 on success.
		byte[] result = HttpRequest(urlStr, "", 3);
		if(result == null){
			return -2;
		}
		if(WriteFile(path, result) == 0){
			return -3;
		}
		return 0;
	}

	// 課金関連
	public static native void SetPaymentRequestResult(String message);
	public static native boolean IsInspectVersion();
	public static native int EnableKuronekoPayment();
	public static native String GetErrorMessage();
	public static native boolean IsError();
	public static native int GetPaymentNum();
	public static native String GetPaymentRequestArg(String value, int num);
	public static native void FinishPayment();
	public static native String GetPaymentId();
	public static native String GetPermissionUrl();
	public static native String GetGadgetUrl();
	public static native String GetGuestUrl();
	public static native String GetPolicyUrl();
	
	// 課金関連
	public static void OpenUrl(String openUrl, String openUrlPost){
		// Only stores the URL and POST body; they are read back through GetOpenUrl and
		// GetOpenUrlPost.
		NativeManager.openUrl = openUrl;
		NativeManager.openUrlPost = openUrlPost;
	}
	
	public static String GetOpenUrl(){
		return NativeManager.openUrl;
	}
	
	public static String GetOpenUrlPost(){
		return NativeManager.openUrlPost;
	}
	
	// テキスト画像
	private static final int FONT_SIZE = 16; 	// フォントサイズ 
	/**
	 * Draws the text into a size×size transparent square, starting at x 0 and centred vertically.
	 */
	private static Bitmap CreateTextBitmap(String text,int size){
		Paint p = new Paint();
		p.setAntiAlias(true);
		// The text is always drawn at 16 regardless of size, and anything past the square's width
		// is cut off.
		p.setTextSize(FONT_SIZE);
		p.setTypeface(Typeface.MONOSPACE);
		p.setColor(Color.BLACK);
		
	
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Paint.FontMetrics fm = p.getFontMetrics();
		// ascent is negative and descent positive, so subtracting their mean puts the glyphs'
		// middle at the square's middle; size/2 uses integer division.
		float y = size / 2 - (fm.ascent + fm.descent) / 2f;
		
		canvas.drawText(text, 0, y, p);
		
		return bitmap;
	}
	
	public static int[] GetBitmapImage(Bitmap bitmap){
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] buf = new int[w * h];
		// Fills the array row by row with packed ARGB ints, using the bitmap width as the stride.
		bitmap.getPixels(buf, 0, w,
				0, 0, w, h);

		return buf;
		
	}
	
	public static int[] GetFontImage(String text,int size){
		
		return GetBitmapImage(CreateTextBitmap(text,size));
		
	}
	
	public static Bitmap CreateBitmap(byte buf[]){
		// BitmapFactory returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(buf, 0, buf.length);
	}
	public static int GetBitmapWidth(Bitmap bitmap){
		return bitmap.getWidth();
	}
	public static int GetBitmapHeight(Bitmap bitmap){
		return bitmap.getHeight();
	}
	
	// クリップボード
	public static native String GetClipboard();
	public static native void SetClipboard(String text);
	
	// プログレス
	public static native boolean IsProgress();
	public static native int GetProgress();
	public static native int GetProgressMax();
	public static native boolean IsLoading();
	
	// テキストビュー
	public static native boolean IsOpenTextView();
	public static native String GetTextViewMessage();
	public static native int GetTextMaxLength();
	public static native void EndTextView(String message,boolean cancel);

	public static native void Login(String paytoken,String uid,boolean buy);

	// ハンゲ参加型
	public static native int GetHSFunction();
	public static native void CallHSFunction(int function);
	
	// デバックバージョンか？
	public static native int GetDevelopVersion();
	public static final int DEBUG_VERSION = 0;
	public static final int QA_VERSION = 1;
	public static final int MASTER_VERSION = 2;
	public static final int STG_VERSION = 3;
	
	// 呪文ステータス
	public static final int FUNC_NONE = 0;
	public static final int FUNC_SHOP = 1;
	public static final int FUNC_PAYMENT = 2;
	
	// オンラインショップ
	public static native int BuyPaymentItem(String itemId, int count, String value,String packingCd);
	
	private static String fileDir ;
	private static String openUrl;
	private static String openUrlPost;
	
	public static void SetFilesDir(String dir){
		fileDir = dir;
		// Java and native code resolve relative paths against the same root.
		SetBasePath(dir);
	}
}
