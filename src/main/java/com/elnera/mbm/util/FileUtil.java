/*
 * Resolves and creates files and folders for cached images and video under the app's folder on
 * external storage, and reads or writes whole files as byte arrays. Every cache path goes through
 * getDiskCacheDir, which creates the folder on demand, so callers get a directory that has been
 * requested to exist. It also turns a Uri into a file path, either directly for "file" URIs or by
 * querying the content resolver. A generated UUID is kept in a hidden text file under an "mbm"
 * folder on external storage, created on first use and read back on later calls.
 */
package com.elnera.mbm.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class FileUtil{
	
	public static String generateImgPath()
	{
		// The random number is the absolute value of a UUID hash, used as the file name.
		int pixuniqueid = Math.abs(UUID.randomUUID().hashCode());
		User user = MbmApplication.getInstance().getUser_2();
		// The S3 bucket name becomes a file-name prefix only when a user is present and the bucket
		// name is non-empty.
		if (user != null && !StringUtil.isEmptyString(MbmApplication.getInstance().getS3BucketName())) {
			return getImageCachePath().getAbsolutePath() + File.separator + MbmApplication.getInstance().getS3BucketName() + "_" +pixuniqueid+".jpg";		
		}else {
			return getImageCachePath().getAbsolutePath() + File.separator + pixuniqueid+".jpg";			
		}
	}
	
	public static String getChatFilePath(String postfix)
	{
		int uniqueid = Math.abs(UUID.randomUUID().hashCode());
		return getImageCachePath().getAbsolutePath() + File.separator + MbmApplication.getInstance().getS3ChatBucket() + "_" +uniqueid+ postfix;
	}
	
	public static boolean isHasSdcard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
	}
	
	public static byte[] getFileData(File file)
	{
		byte[] result = null;
		if(file != null && file.exists())
		{
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				if(in != null)
				{
					// The file length is cast to int, and the loop repeats because one read may
					// fill only part of the array.
					int streamSize = (int) file.length();
					result = new byte[streamSize];
					int cursor = 0;
					while (cursor < streamSize) {
						int len = in.read(result, cursor, streamSize - cursor);
						cursor += len;
					}
				}
			} catch (Exception e) {
				// Failures are logged and return null, just as a missing file does.
				LogUtil.log("getFileData() read file exception:" + e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}else{
			LogUtil.log("getFileData() file not existe");
		}
		return result;
	}
	
	public static byte[] getFileDataByPath(String filePath)
	{
		File file = new File(filePath);
		return getFileData(file);
	}
	
	public static boolean createFileByData(String filePath, byte[] data)
	{
		boolean result = false;
		File file = new File(filePath);
		if(file != null)
		{
			FileOutputStream output = null;
			try {
				// FileOutputStream truncates an existing file; result becomes true only after
				// write and close both succeed.
				output = new FileOutputStream(file);
				output.write(data);
				output.flush();
				output.close();
				result = true;
			} catch (Exception e) {
				LogUtil.log("createFileByData() exception:" + e.getMessage());
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return result;
	}
	
	  /**
     * 获取文件路径
     * @param act
     * @param mUri URI
     * @return
     */
	public static String getFilePath(Activity act, Uri mUri){
    	String img_path = null;
		try {
			// A "file" scheme URI gives its path directly; other schemes are resolved through a
			// content query. Any exception, such as a null scheme, yields null.
			img_path = mUri.getScheme().equals("file") ? mUri.getPath() :getFilePathByUri(act.getContentResolver(), mUri);	
		} catch (Exception e) {
			img_path = null;
		}
    	return img_path;
	}
	
	/**  
     * 通过ContentResolver查询uri对应的文件路径  
     */
	private static String getFilePathByUri(ContentResolver mContentResolver, Uri mUri) throws FileNotFoundException {
        // Only the first row's DATA column is read, and the finally block closes the cursor even
        // when the column is missing.
        Cursor cursor = mContentResolver.query(mUri, null, null, null, null);   
        try {
        cursor.moveToFirst();   
        String imgPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)); // 图片文件路径   
        return imgPath;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
	
	public static boolean isVideoExist(String currentUrl) {

		File file = getVideoFinishFile(currentUrl);
		boolean isExist=file.exists();
		return isExist;
	}
	
	public static File getVideoFinishFile(String downUrl) {
		// The name keeps its leading slash, e.g. ".../v.mp4" gives "/v.mp4", which File resolves
		// inside the download folder; a URL with no '/' makes substring(-1) throw.
		String fileName = downUrl.substring(downUrl.lastIndexOf('/'));
		File file = new File(FileUtil.getVideoDownloadPath(), fileName);
		return file;
	}
	
	public static File getVideoTempFile(String downUrl) {
		String fileName = downUrl.substring(downUrl.lastIndexOf('/'));
		// The temporary file differs from the finished one only by the ".tmp" suffix, so
		// isVideoExist looks at the finished name alone.
		File file = new File(FileUtil.getVideoDownloadPath(), fileName + ".tmp");
		return file;
	}
	
	public static File getVideoDownloadPath() {
		File file = new File(getVideoCachePath(), "download");
		if (!file.exists())
			file.mkdirs();
		return file;
	}
	
	public static File getVideoRecordPath() {
		File file = new File(getVideoCachePath(), "record");
		if (!file.exists())
			file.mkdirs();
		return file;
	}
	
	public static File getVideoCachePath() {	
		return getDiskCacheDir(MbmApplication.getInstance(),"video");
	}
	
	public static File getImageCachePath() {	
		return getDiskCacheDir(MbmApplication.getInstance(),"img");
	}
	
	public static File getDiskCacheDir(Context context, String uniqueName) {
		// Gives <external storage>/Android/data/<package>/cache/<uniqueName>, created with mkdirs
		// whose result is not checked.
		String externalDirPath = "/Android/data/" + context.getPackageName() + File.separator + "cache" + File.separator +uniqueName;
		File file = new File(Environment.getExternalStorageDirectory().getPath()+externalDirPath);
		if(!file.exists()){
			file.mkdirs();
		}
		return file;
	}
	
	public static File getNormalDownloadPath(String fileName)
	{
		// Only the part before the first separator is dropped, so "u1/pic.jpg" gives "pic.jpg"
		// while "a/b/c.jpg" gives "b/c.jpg".
		int index = fileName.indexOf(File.separatorChar);
		String tempName = fileName;
		if(-1 != index)
		{
			tempName = fileName.substring(index + 1);
		}
		return new File(getImageCachePath().getAbsolutePath(), tempName);
	}
	
	public static String getLocalImeiUUID(){
		String sdcard=Environment.getExternalStorageDirectory().toString();
		String appPath=sdcard+"/mbm";
		String imeiPath=appPath+"/.mbmimei.txt";
		String imeuuid=null;
		File filenew=new File(appPath);
		File fileTxt = new File(imeiPath);
		// The first line of the file is the stored ID; a missing file or an empty first line
		// creates and saves a new random UUID.
		if(filenew.exists()&&fileTxt.exists()){
			try{ 
			    BufferedReader br = new BufferedReader(new FileReader(fileTxt)); 
			    imeuuid = br.readLine(); 
			    br.close();
			    
			    if(imeuuid==null||imeuuid.equals("")){
			    	imeuuid=UUID.randomUUID().toString();
			    	saveImeiUUID(imeuuid,appPath,imeiPath);
			    }
			    
			}catch(Exception e){ 
			    e.printStackTrace(); 
			}
		}else{
			imeuuid=UUID.randomUUID().toString();
			saveImeiUUID(imeuuid,appPath,imeiPath);
			
		}

		return imeuuid;
	}
	
	public static void saveImeiUUID(String imeuuid,String appPath,String imeiPath){
		File filenew=new File(appPath);
		if(!filenew.exists()){
			// mkdir creates only the last folder level, which works here because the parent is the
			// external storage root.
			filenew.mkdir();
		}
		
		File fileTxt = new File(imeiPath);
		if(!fileTxt.exists()){
			try {
				fileTxt.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try{
		    // FileWriter overwrites the file with the ID and no line ending, which readLine in
		    // getLocalImeiUUID reads back as one line.
		    BufferedWriter bw = new BufferedWriter(new FileWriter(fileTxt)); 
		    bw.write(imeuuid);
		    bw.close();
		}catch(IOException e){ 
			e.printStackTrace(); 
		}
		
	}
}
