/*
 * Defines storage paths on external storage and static helpers that create and recursively delete
 * folders, download files over a URLConnection, and save or read text files. Each folder constant
 * ends in '/' so file names can be appended directly. The helpers join a folder path and a name by
 * string concatenation, so a folder argument must end with a separator. The two-argument downFile
 * keeps a capped set of files in the feed sound folder and skips files already present, while the
 * three-argument form always fetches again and reports success. I/O errors in the download and
 * text helpers are printed or logged and become false, null or no result instead of being thrown.
 */
package com.garmedex.scale.tools;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 文件工具类
 * 
 */
public class FileUtil
{

	/**
	 * Read once, when the class is initialised, from the external storage directory. Every folder
	 * constant below except PICTURE_PATH and SCALE_PIC_PATH sits under it.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory()
	        + "/famille_scale/";

	/** 图片缓存路径 */
	public static final String PIC_CACHE = ROOT_PATH + "pic_cache/";
	/** 声音目录 */
	public static final String SOUND_PATH = ROOT_PATH + "sound/";
	/** feed缓存路径 */
	public static final String FEED_CACHE = ROOT_PATH + "feed_cache/";
	/** feed缓存声音 */
	public static final String FEED_CACHA_SOUND = FEED_CACHE + "sound/";
	/** feed缓存文本 */
	public static final String FEED_CACHA_TEXT = FEED_CACHE + "text/";
	/** 设置信息缓存目录 */
	public static final String SETTING_CACHE = ROOT_PATH + "setting/";
	/** 裁剪缓存路径 */
	public static final String CROP_PATH = ROOT_PATH + "crop/";
	/** 裁剪头像缓存路径 */
	public static final String CROP_AVATAR_SAVE_PATH = CROP_PATH + "crop_avatar_pic.jpg";

	/** 图片根目录 */
	public static final String PICTURE_PATH = Environment.getExternalStorageDirectory()
	        + "/fami_scale_pictures/";

	/** 称重截图缓存路径 */
	public static final String SCALE_PIC_PATH = PICTURE_PATH + "scale_results/";

	/** 发布图片缓存路径 */
	public static final String PUBLISH_PATH = ROOT_PATH + "publish/";

	/** 家庭群组相关缓存 */
	public static final String GROUP_PATH = ROOT_PATH + "group/";

	/** 家庭群组缓存名字 */
	public static final String GROUP_LIST_CACHE_NAME = "group_list_cache.txt";

	/** 家庭群组成员缓存名字 */
	public static final String MEMBERS_LIST_CACHE = "members_list_cache.txt";

	/** 发布图片缓存名字 */
	public static final String PUBLISH_PHOTO_NAME = "publish_photo.jpg";

	/** 上传头像缓存名字(压缩后) */
	public static final String ICON_UPLOAD = "family_upload.jpg";

	/**
	 * Bare file names with no folder; callers join them to one of the folder paths.
	 */
	public static final String DEVICE_TXT = "device.txt";
	public static final String PLUGIN_TXT = "plugin.txt";

	/**
	 * downFile(url, name) wipes the feed sound folder when it holds more than this many entries:
	 * 501 entries trigger the wipe, 500 do not.
	 */
	public static final int MAX_CACHE_NUM = 500;

	/**
	 * Recurses into subfolders and always deletes them; isDeleteSelf applies only to the folder at
	 * path. A path that names a plain file is deleted whatever isDeleteSelf says, and a missing
	 * path does nothing. The results of delete() are ignored.
	 */
	public static void deleteFolder(String path, boolean isDeleteSelf)
	{
		File folder = new File(path);

		if (folder.exists())
		{
			if (folder.isDirectory())
			{
				// listFiles() can return null when the folder cannot be read; that case goes to
				// the empty-folder branch.
				File[] files = folder.listFiles();
				if (null != files && files.length != 0)
				{
					for (int i = 0; i < files.length; i++)
					{
						if (files[i].isDirectory())
						{
							deleteFolder(files[i].getAbsolutePath(), true);
						}
						else
						{
							files[i].delete();
						}
					}
					// With the children removed, the folder itself goes as in the empty-folder
					// branch below. A child that could not be deleted keeps it.
					if (isDeleteSelf)
					{
						folder.delete();
					}
				}
				else
				{
					if (isDeleteSelf)
					{
						folder.delete();
					}
				}
			}
			else
			{
				folder.delete();
			}
		}
	}

	/**
	 * 下载文件 文件名直接从url中截取
	 * 
	 * @param url
	 */
	public static void downFile(String url)
	{
		// An empty name makes downFile take the file name from the URL.
		downFile(url, "");
	}

	/**
	 * 下载文件到feed声音缓存目录，文件已存在则不再下载
	 * 
	 * @param url
	 * @param name
	 */
	public static void downFile(String url, String name)
	{

		// The folder is created on first use. If it already exists and holds more than
		// MAX_CACHE_NUM entries, its contents are wiped before this download, but the folder
		// itself is kept.
		File file = new File(FEED_CACHA_SOUND);
		if (!file.exists())
		{
			file.mkdirs();
		}
		else
		{
			String[] entries = file.list();
			if (null != entries && entries.length > MAX_CACHE_NUM)
			{
				deleteFolder(FEED_CACHA_SOUND, false);
			}
		}

		InputStream input = null;
		FileOutputStream output = null;
		String fileName = "";
		try
		{
			if (null != name && !"".equals(name))
			{// 文件名指定 则直接使用
				fileName = name;
			}
			else
			{// 否则，直接从url截取
				// Takes the text after the last '/': ".../s/a.mp3" gives "a.mp3". A query string
				// would stay in the name.
				fileName = url.substring(url.lastIndexOf("/") + 1);
			}
			File f = new File(FEED_CACHA_SOUND + fileName);
            
			// An existing file is taken as already downloaded and is neither checked nor replaced.
			if (!f.exists())
			{
	            URL urlSound = new URL(url);
	            URLConnection conn = urlSound.openConnection();
	            conn.connect();
	            input = conn.getInputStream();
	            int fileLength = conn.getContentLength();
	            // A missing or zero Content-Length counts as failure even if the body could be
	            // read, since getContentLength() returns -1 when the length is unknown.
	            if (fileLength <=0)
	            {
	                throw new RuntimeException("无法获知文件大小 ");
	            }
	            if (null == input)
	            {
	                throw new RuntimeException("无法获取文件");
	            }
	            output = new FileOutputStream(FEED_CACHA_SOUND + fileName);
	            byte[] buffer = new byte[2048];
	            int len;
	            while ((len = input.read(buffer)) != -1)
	            {
	                output.write(buffer, 0, len);
	            }
			}


		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Removes any partly written file, so the exists() check above does not later mistake
			// it for a finished download.
			File f = new File(FEED_CACHA_SOUND + fileName);
			if (f.exists())
			{
				f.delete();
			}
		}
		finally
		{
			// Both streams are closed here on every path, success or failure; close errors are
			// only printed.
			if (null != output)
			{
				try
				{
					output.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (null != input)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 下载文件到指定目录，返回是否成功
	 * 
	 * @param url
	 * @param filePath
	 * @param fileName
	 * @return
	 */
	public static boolean downFile(String url, String filePath, String fileName)
	{

		// filePath is created if missing and must end with a separator, because fileName is
		// appended to it.
		File file = new File(filePath);
		if (!file.exists())
		{
			file.mkdirs();
		}

		boolean isSuccess = false;
		InputStream input = null;
		FileOutputStream output = null;

		try
		{
			File f = new File(filePath + fileName);

			// Unlike the two-argument form, an existing file is removed and fetched again.
			if (f.exists())
			{
				f.delete();
			}

			URL fileUrl = new URL(url);
			URLConnection conn = fileUrl.openConnection();
			conn.connect();
			input = conn.getInputStream();
			int fileLength = conn.getContentLength();
			if (fileLength <= 0)
			{
				throw new RuntimeException("无法获知文件大小 ");
			}
			if (null == input)
			{
				throw new RuntimeException("无法获取文件");
			}
			output = new FileOutputStream(filePath + fileName);
			byte[] buffer = new byte[2048];
			int len;
			while ((len = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, len);
			}
			// Set only after the whole body has been copied; a failure while closing in the
			// finally block does not reset it.
			isSuccess = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			File f = new File(filePath + fileName);
			if (f.exists())
			{
				f.delete();
			}
		}
		finally
		{
			if (null != output)
			{
				try
				{
					output.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (null != input)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return isSuccess;
	}

	/**
	 * 将文本存入文件中
	 * 
	 * @param strData
	 * @param path
	 * @param fileName
	 * @return
	 */
	public static boolean saveTxtToSD(String strData, String path, String fileName)
	{

		// Starts true and becomes false on any exception while writing or closing.
		boolean isSuccess = true;
		FileOutputStream fos = null;

		try
		{
			String filePath = path + fileName;

			File folder = new File(path);
			if (!folder.exists())
			{
				folder.mkdirs();
			}

			File file = new File(filePath);
			// 已存在,删除该文件,重新写入
			if (file.exists())
			{
				// The FileOutputStream below recreates the file anyway, so both this delete and
				// the createNewFile() branch leave an empty file before writing.
				file.delete();
			}
			else
			{
				file = new File(filePath);
				file.createNewFile();
			}

			fos = new FileOutputStream(file);
			// getBytes() uses the platform default charset, which getTxtFromSD's FileReader also
			// uses. A null strData throws here, so the method returns false.
			fos.write(strData.getBytes());
			fos.flush();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			isSuccess = false;
		}
		finally
		{

			if (null != fos)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					isSuccess = false;
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Returns null when the file does not exist or reading fails; an empty file gives "".
	 */
	public static String getTxtFromSD(String path)
	{

		String result = null;

		File file = new File(path);

		if (file.exists())
		{
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(file));
				String readline = "";
				StringBuffer sb = new StringBuffer();
				while ((readline = br.readLine()) != null)
				{
					// readLine() strips line endings, so the lines are joined with nothing between
					// them: a file holding "a\nb" reads back as "ab".
					sb.append(readline);
				}
				br.close();
				result = sb.toString();
			}
			catch (IOException e)
			{
				Log.e("IOException", e.getMessage());
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Also creates any missing parent folders; whether mkdirs() succeeds is not reported.
	 */
	public static void createFolder(String path)
	{
		File folder = new File(path);
		if (!folder.exists())
		{
			folder.mkdirs();
		}
	}
}
