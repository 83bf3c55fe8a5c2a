/*
 * Sends HTTP requests to a backend through Apache HttpClient and wraps each outcome in a Respond
 * whose state is 0 with the body as data on an HTTP 200 reply, and nonzero otherwise. Relative
 * paths are prefixed with HOST, which onServer can redirect through the "scale.server" system
 * property. post adds the stored login token as an "m_auth" form field, and the getHttpData
 * overloads fill a format string and hand it to get. The postWithFile variants build multipart
 * bodies, staging a bitmap as a JPEG in a temporary file via byteArrayToFile and deleting it once
 * the request ends.
 */
package com.garmedex.scale.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.LoginInfo;
import com.garmedex.scale.model.Respond;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	public static final String HOST = onServer("http://api.scale-service.example/");

	/**
	 * 服务器地址是一个设置: 系统属性 "scale.server" (如 "http://127.0.0.1:8080") 有值时,
	 * 用它替换 url 的 scheme://host[:port] 部分; 否则原样返回 url.
	 */
	public static String onServer(String url) {
		String server = System.getProperty("scale.server");
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		// The path kept from url always starts with '/', so a trailing slash here would produce
		// "//" in the result.
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		int start = url.indexOf("://");
		int path = start < 0 ? -1 : url.indexOf('/', start + 3);
		return path < 0 ? server : server + url.substring(path);
	}

	/**
	 * 是否有可用的网络连接
	 * @param context
	 * @return
	 */
	public static boolean haveConnection(Context context) {
		// Returns false when there is no active network or it reports itself unavailable.
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isAvailable()) {
			return false;
		}
		return true;
	}

	/**
	 * 网络类型
	 * 
	 * @param context
	 * @return
	 */
	public static String connectionType(Activity context) {
		// Returns "" when there is no active network or its type is neither Wi-Fi nor mobile.
		String type = "";
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo == null) {
			return type;
		}
		int typeInt = netInfo.getType();
		if (typeInt == ConnectivityManager.TYPE_WIFI) {
			type = "wifi";
		} else if (typeInt == ConnectivityManager.TYPE_MOBILE) {
			type = "mobile";
		}
		return type;
	}
	
	/*=============网络============*/
	
	/**
	 * 执行Post请求(包含用户凭证)
	 * @param url
	 * @param params
	 * @return
	 */
	public static Respond post(String url, Map<String, String> params) {
		// Always includes the login token.
		return post(url, params, true); 
	}
	
	/**
	 * 执行Post请求
	 * @param url
	 * @param params
	 * @param withToken 是否需要mauthToken(用户凭证)
	 * @return
	 */
	public static Respond post(String url, Map<String, String> params, boolean withToken) { 
		// The relative path is appended to HOST with no separator added, so the slash comes from
		// HOST.
		url = HOST + url;
		Respond respond = new Respond();
		try {
			// 参数列表
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			// The token goes in before the caller's params, so it is sent first. A null token is
			// skipped, and a caller "m_auth" entry would be sent as a second field.
			if (withToken) {
				LoginInfo loginInfo = UserInfoMrg.getInstance().getLoginInfo(); 
				if (loginInfo.getToken() != null)
					nvps.add(new BasicNameValuePair("m_auth", loginInfo.getToken())); 
			}

			// 添加参数
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				} 
			} 

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(new URI(url.trim()));

			// 添加参数进入post
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpClient.execute(httpPost);
			// Only status 200 sets a state; any other status returns the Respond as the
			// constructor left it, with no data.
			if (response.getStatusLine().getStatusCode() == 200) {
				String data = EntityUtils.toString(response.getEntity(), "UTF-8"); 
				// Strips "&nbsp;" entities from the body before storing it.
				data = data.replaceAll("&nbsp;", "");

				respond.setState(0);
				respond.setData(data);
			} 
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			respond.setState(1);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			respond.setState(2);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			respond.setState(2);
		} catch (IOException e) {
			e.printStackTrace();
			respond.setState(2);
		} catch (Exception e) {
			e.printStackTrace();
			respond.setState(2);
		}
		return respond;
	}
	
	
	/**
	 * Retries new URI until it parses, percent-encoding in UTF-8 the one character each exception
	 * points at. For "a b", index 1 is the space, URLEncoder turns it into "+", and "a+b" parses.
	 * An exception with index -1 makes charAt throw StringIndexOutOfBoundsException out of the
	 * method.
	 */
	public URI normalizeURIBy(String srcStr) throws UnsupportedEncodingException{
		URI uri = null;
		while (uri == null) {
			try{
				uri = new URI(srcStr);
			} catch (URISyntaxException e) {
				// 编码出错位置的字符后重试
				int index = e.getIndex();
				String encoded = URLEncoder.encode(String.valueOf(srcStr.charAt(index)),"utf-8");
				srcStr = srcStr.substring(0, index) + encoded + srcStr.substring(index+1);
			}
		}
		return uri;
	}	
	
	/**
	 * 执行Post请求(完整地址)
	 * @param url
	 * @param params
	 * @return
	 */
	public static Respond post2(String url, Map<String, String> params) {
		// Takes a full address and sends no token. A null params map throws NullPointerException
		// inside the try, which the final catch turns into state 2.
		Respond respond = new Respond();
		try {
			// 参数列表
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			// 添加参数
			for (Map.Entry<String, String> entry : params.entrySet()) {
				nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}

			HttpClient httpClient = new DefaultHttpClient();
			
			URL myURL = new URL(url);
			// The multi-argument URI constructor quotes illegal characters, so a space in path or
			// query becomes %20. It also quotes '%', so "%20" already in url turns into "%2520".
			// Only the host is passed as authority, so any port or user info in url is left out of
			// the request URI.
			URI myURI = new URI(myURL.getProtocol(),myURL.getHost(),myURL.getPath(),myURL.getQuery(),null);
			HttpPost httpPost = new HttpPost(myURI);

			// 添加参数进入post
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				String data = EntityUtils.toString(response.getEntity(), "UTF-8"); 
				data = data.replaceAll("&nbsp;", "");

				respond.setState(0);
				respond.setData(data);
				// Logs the whole response body under tag "imp_tag".
				Log.d("imp_tag", "返回结果--->"+data);
			} 
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			respond.setState(1);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			respond.setState(2);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			respond.setState(2);
		} catch (IOException e) {
			e.printStackTrace();
			respond.setState(2);
		} catch (Exception e) {
			e.printStackTrace();
			respond.setState(2);
		}
		return respond;
	}
	
	/**
	 * 执行Get请求(使用基础服务器)
	 * @param url
	 * @return 
	 */
	public static Respond get(String url) {
		// Prefixes HOST and passes withToken as true.
		return get(url, true, true);
	}
	
	/**
	 * 执行Get请求
	 * @param url
	 * @param withToken
	 * @param baseServer 是否在地址前加基础服务器
	 * @return
	 */
	public static Respond get(String url, boolean withToken, boolean baseServer) {
		Respond respond = new Respond();
		try {
			// When baseServer is false, url must already be absolute for new URL to accept it.
			if (baseServer) {
				// 如果需要基础服务器
				url = HOST + url;
			}
			System.out.println("url--->"+url);

			HttpClient httpClient = new DefaultHttpClient();

			URL myURL = new URL(url);
			// Same rebuild as in post2: illegal characters are quoted and any port in url is
			// dropped.
			URI myURI = new URI(myURL.getProtocol(),myURL.getHost(),myURL.getPath(),myURL.getQuery(),null);
			HttpGet httpGet = new HttpGet(myURI);
			HttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() == 200) {
				String data = EntityUtils.toString(response.getEntity(), "UTF-8");
				data = data.replaceAll("&nbsp;", "");

				respond.setState(0);
				respond.setData(data);
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			respond.setState(1);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			respond.setState(2);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			respond.setState(2);
		} catch (IOException e) {
			e.printStackTrace();
			respond.setState(2);
		} catch (Exception e) {
			e.printStackTrace();
			// Unexpected exceptions give state 3 here, where post and post2 give 2.
			respond.setState(3);
		}
		return respond;
	}

	/**
	 * A "Filedata" key (any case) must map to a Bitmap, which is sent as a JPEG at quality 90. A
	 * "sounddata" key must map to a file path, and other values must be Strings; a wrong type
	 * throws ClassCastException, which is caught and leaves state 2.
	 */
	public static Respond postWithFile(String urlStr, Map<String, Object> params) {
		String url = HOST + urlStr;
		Respond respond = new Respond();
		// Preset to 2 because none of the catch blocks set a state, so failures and non-200
		// replies both return 2.
		respond.setState(2);

		ByteArrayOutputStream out = null;
		File file = null;

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(url);

			// 参数列表
			MultipartEntityBuilder builder=MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			for (Map.Entry<String, Object> param : params.entrySet()) {
				if (param.getKey().equalsIgnoreCase("Filedata")) {
					Bitmap bmp=(Bitmap)param.getValue();
					if (bmp != null) {
						out = new ByteArrayOutputStream();
						bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
						byte[] bytes = out.toByteArray();
						// byteArrayToFile always returns the same path, and only the last staged
						// file is remembered for deletion.
						file = byteArrayToFile(bytes);
						builder.addPart(param.getKey(), new FileBody(file)); 
					}
				} else if (param.getKey().equalsIgnoreCase("sounddata")){ 
					String recordPath = (String)param.getValue();
					if (recordPath != null && !"".equals(recordPath)) {
						builder.addPart(param.getKey(), new FileBody(new File(recordPath))); 
					}
				} else {
					builder.addTextBody(param.getKey(), (String)param.getValue());
				}
			}  

			HttpEntity reqEntity = builder.build();

			httpPost.setEntity(reqEntity);

			HttpResponse response = httpClient.execute(httpPost, localContext);
			if (response.getStatusLine().getStatusCode() == 200) {
				// Decoded with the platform charset, unlike get and post, and "&nbsp;" is not
				// stripped.
				String resultStr = inStreamToString(response.getEntity().getContent());

				respond.setState(0);
				respond.setData(resultStr);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		}  catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (file != null) {
				if (file.exists())
					file.delete();
			}
		}
		return respond; 
	}

	/**
	 * url is used as given, without HOST or token. params must be non-null, otherwise the
	 * NullPointerException is caught and state 2 is returned.
	 */
	public static Respond postWithFile(String url, Map<String, String> params, Bitmap bmp, String recordPath) {
		Respond respond = new Respond();
		respond.setState(2);
		String resultStr = ""; 

		ByteArrayOutputStream out = null;
		File file = null;

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(url);

			// 参数列表
			MultipartEntityBuilder builder=MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			for (Map.Entry<String, String> param : params.entrySet()) {
				builder.addTextBody(param.getKey(), param.getValue());
			}  

			if (bmp != null) {
				out = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
				byte[] bytes = out.toByteArray();
				file = byteArrayToFile(bytes);
				// The image and the recording are both added under the part name "file", as
				// image/jpg and audio/amr.
				builder.addPart( "file", new FileBody(file, ContentType.create("image/jpg"), file.getName())); 
			}

			if (recordPath != null && !"".equals(recordPath)) {
				File record = new File(recordPath);
				builder.addPart( "file", new FileBody(record, ContentType.create("audio/amr"), record.getName())); 
			}

			HttpEntity reqEntity = builder.build();
			httpPost.setEntity(reqEntity);

			HttpResponse response = httpClient.execute(httpPost, localContext);
			if (response.getStatusLine().getStatusCode() == 200) {
				resultStr = inStreamToString(response.getEntity().getContent());

				respond.setState(0);
				respond.setData(resultStr);
			} else {
				// resultStr stays "" on a non-200 reply or any exception, and that empty string is
				// what gets printed below.
				resultStr = "";
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		}  catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (file != null) {
				if (file.exists())
					file.delete();
			}
		}
		System.out.println("返回结果:"+resultStr);
		return respond; 
	}

	/**
	 * Every call writes to the same file under ROOT_PATH's "upload" directory, overwriting earlier
	 * contents. If opening or writing fails, the exception is printed and the File is still
	 * returned, so it may not exist or may be incomplete.
	 */
	public static File byteArrayToFile(byte[] data) {

		File uploadPath = new File(FileUtil.ROOT_PATH + "upload");
		if (!uploadPath.exists()) {
			uploadPath.mkdirs();
		}

		BufferedOutputStream stream = null;
		File file = null;
		try {
			file = new File(FileUtil.ROOT_PATH + "upload/" + FileUtil.ICON_UPLOAD);

			FileOutputStream fstream = new FileOutputStream(file);
			stream = new BufferedOutputStream(fstream);
			stream.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return file;
	}


	/**
	 * 将一个InputStream流转换成字符串
	 * 
	 * @param is
	 * @return
	 */
	private static String inStreamToString(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = 0;
		// Copies in 1024-byte chunks until read returns -1. The stream itself is not closed here.
		while ((len = is.read(buf)) != -1) {
			baos.write(buf, 0, len);
		}
		String html = new String(baos.toByteArray());
		baos.close();
		return html;
	}

	public static Respond getHttpData(String url, String arg1) {
		// url is a format string. For "user/%s/info" with arg1 "7", get receives "user/7/info",
		// then adds HOST and token.
		return get(String.format(url, arg1));
	}

	public static Respond getHttpData(String url, String arg1, String arg2) {
		return get(String.format(url, arg1, arg2));
	}

	public static Respond getHttpData(String url, String arg1, String arg2, boolean nonHost) {
		// Whatever nonHost holds, the call goes out with baseServer false, so the formatted url
		// must be absolute.
		return get(String.format(url, arg1, arg2), true, false);
	}

	public static Respond getHttpData(String url, String arg1, String arg2, String arg3) {
		return get(String.format(url, arg1, arg2, arg3));
	}

	public static Respond getHttpData(String url, String arg1, String arg2, String arg3, boolean nonHost) {
		// As in the two-argument form, nonHost is ignored and HOST is never added.
		return get(String.format(url, arg1, arg2, arg3), true, false);
	}

	public static Respond getHttpData(String url, String arg1, String arg2, String arg3, String arg4) {
		return get(String.format(url, arg1, arg2, arg3, arg4));
	}

	public static Respond getHttpData(String url, String arg1, String arg2, String arg3, String arg4, String arg5) {
		return get(String.format(url, arg1, arg2, arg3, arg4, arg5));
	}

	public static Respond getHttpData(String url, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
		return get(String.format(url, arg1, arg2, arg3, arg4, arg5, arg6));
	}

}
