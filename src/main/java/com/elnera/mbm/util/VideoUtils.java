/*
 * Post-processes recorded MP4 clips: getSnapShotFile saves a rotated first-frame thumbnail through
 * ImageUtil, mergeFiles joins clips into one file with mp4parser, and clearFiles empties a folder
 * of plain files.
 */
package com.elnera.mbm.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.util.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频处理工具
 */
public class VideoUtils {

	/**
	 * 取视频第一帧，旋转rotation度后保存为JPEG缩略图
	 * 
	 * @return 是否成功
	 */
	public static boolean getSnapShotFile(ContentResolver cr, String videoPath, String imagePath, int rotation) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			Bitmap bitmap = retriever.getFrameAtTime(0);
			// A null frame means nothing could be decoded at the start of the video.
			if (bitmap == null) {
				return false;
			}
			// rotation recycles the frame if it makes a new one, and the save recycles the rotated
			// bitmap, so neither outlives this call.
			return ImageUtil.saveBitmapToCache(ImageUtil.rotation(bitmap, rotation), imagePath, 80, true);
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "获取视频缩略图失败:" + e.getMessage());
			return false;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 删除目录下的所有文件
	 */
	public static void clearFiles(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files != null) {
			for (File file : files) {
				// Subfolders are left in place; a missing folder lists as null and nothing
				// happens.
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * 把几段MP4视频按顺序合并为一个文件，并按摄像头方向设置画面旋转(前置270度，后置90度)
	 */
	public static void mergeFiles(List<String> fileList, String outFilePath, boolean isFrontCamera) throws IOException {
		List<Track> videoTracks = new ArrayList<Track>();
		List<Track> audioTracks = new ArrayList<Track>();
		try {
		for (String path : fileList) {
			for (Track track : MovieCreator.build(path).getTracks()) {
				// Tracks are grouped by handler type; tracks of any other type are left out of the
				// result.
				if ("vide".equals(track.getHandler())) {
					videoTracks.add(track);
				} else if ("soun".equals(track.getHandler())) {
					audioTracks.add(track);
				}
			}
		}

		Movie movie = new Movie();
		if (!videoTracks.isEmpty()) {
			// AppendTrack joins clips in list order, so fileList order is playback order.
			Track videoTrack = new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()]));
			// The rotation is stored as the track's display matrix; the frames themselves are not
			// turned.
			videoTrack.getTrackMetaData().setMatrix(isFrontCamera ? Matrix.ROTATE_270 : Matrix.ROTATE_90);
			movie.addTrack(videoTrack);
		}
		if (!audioTracks.isEmpty()) {
			movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
		}

		Container container = new DefaultMp4Builder().build(movie);
		FileOutputStream out = new FileOutputStream(outFilePath);
		try {
			container.writeContainer(out.getChannel());
		} finally {
			out.close();
		}
		} finally {
			// Tracks are closed only after the container is written, since writing reads their
			// samples; they are closed also when reading or writing fails.
			for (Track track : videoTracks) {
				track.close();
			}
			for (Track track : audioTracks) {
				track.close();
			}
		}
	}
}
