/*
 * Uploads a video and then its preview image to a bucket through FileUploadTask, one file per
 * call. The instance field type chooses which file the next call sends, and the upload callback
 * chains the two steps: a successful video upload switches type to TYPE_IMG and calls uploadFile
 * again with the same arguments. Each call first cancels any task still held in uploadTask, so one
 * helper runs a single upload at a time. The listener hears once per file with the success flag, a
 * name and the type that was uploaded.
 */
package com.elnera.mbm.methods;

import com.elnera.mbm.http.FileUploadTask;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.LogUtil;

import java.io.File;
import java.util.UUID;

public class VideoUploadHelper {
	
	public static int TYPE_VIDEO = 0;
	public static int TYPE_IMG = 1;
	private FileUploadTask uploadTask;
	/**
	 * Shared by uploadFile and its callback; only a successful image upload sets it back to
	 * TYPE_VIDEO.
	 */
	private int type = TYPE_VIDEO;
	
	public interface OnUploadStateListener {
		
		public void uploadResult(boolean isSuccess, String path, int type);
		
	}
	
	/**
	 * Any running task is cancelled before a new one is built, so a second call on the same helper
	 * replaces the first upload.
	 */
	public void uploadFile(final String videoPath, final String imgPath, final String bucketName, final OnUploadStateListener listener) {
		if (uploadTask != null) {
			uploadTask.cancel(true);
		}
		
		uploadTask = new FileUploadTask(new FileUploadTask.FileUploadCb() {
			@Override
            public void execFileUploadCb(boolean result, final String errStr, String fileName) {
                if (result) {
                	
                	// A successful name is expected as "userID/rest", and only the part after the
                	// first slash is reported. For example, "42/mbmshare_123.mp4" gives
                	// "mbmshare_123.mp4"; a name with no slash is reported as a failure with the
                	// full name.
                	int index = fileName.indexOf("/");
                    if (-1 != index) {
                    	final String imgFileName = fileName.substring(index + 1);
                    	if (listener != null) {
                    		listener.uploadResult(true, imgFileName, type);
                    	}
                    	LogUtil.log(LogUtil.LOG_ENUM.INFO, "文件上传到S3成功");
                    	// once the video is uploaded, upload the image next
                    	if (type == TYPE_VIDEO) {
                    		type = TYPE_IMG;
                    		// The recursive call reuses the original paths, and now that type is
                    		// TYPE_IMG it sends imgPath with a ".jpg" suffix.
                    		uploadFile(videoPath, imgPath, bucketName, listener);
                    	} else {
                    		type = TYPE_VIDEO;
                    	}
                        
                    } else {
                    	LogUtil.log(LogUtil.LOG_ENUM.ERROR, "文件上传到S3失败");
                    	if (listener != null) {
                    		listener.uploadResult(false, fileName, type);
                    	}
                    }
                } else {
                	LogUtil.log(LogUtil.LOG_ENUM.ERROR, "文件上传到S3失败");
                	if (listener != null) {
                		listener.uploadResult(false, fileName, type);
                	}
                }
            }
        });

        String postfix;
        if (type == TYPE_VIDEO) {
        	postfix = ".mp4";
        } else {
        	postfix = ".jpg";
        }

        String filePath;
        if (type == TYPE_VIDEO) {
        	filePath = videoPath;
        } else {
        	filePath = imgPath;
        }
        
        // The remote name is the user ID, a slash, the bucket, an underscore, the absolute UUID
        // hash and the suffix. For example, user 42, bucket "mbmshare" and hash 123 give
        // "42/mbmshare_123.mp4".
        String fileName = new StringBuilder(String.valueOf(MbmApplication.getInstance().getUser_2().getUserID())).append("/")
                .append(bucketName).append("_").append(Math.abs(UUID.randomUUID().hashCode())).append(postfix).toString();
        
        File file;
        if (type == TYPE_VIDEO) {
        	file = FileUtil.getVideoFinishFile(fileName);
        } else {
        	// The image's local file is looked up in the image loader's disc cache under the same
        	// generated name.
        	file = BaseFragment.imageLoader.getDiscCache().get(fileName);
        }
        
        // Passes the source path, remote name, bucket and the local file's absolute path. The
        // result arrives later through the callback above.
        uploadTask.runTask(filePath, fileName, bucketName, file.getAbsolutePath());
	}

}
