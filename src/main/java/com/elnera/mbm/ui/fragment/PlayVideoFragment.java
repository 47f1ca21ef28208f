package com.elnera.mbm.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.VideoView;

import com.elnera.mbm.R;
import com.elnera.mbm.http.VideoDownLoadTask2;
import com.elnera.mbm.ui.view.MeituiProgress;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

public class PlayVideoFragment extends BaseFragment implements VideoDownLoadTask2.VideoDownloadCb {
    private View cancelVideoBtn, publicVideoBtn, playVideoBottomLayout;
    private VideoView videoView;

    private MeituiProgress progressBar;
    private String TAG = "LimitShowPlayVideoFragment";

    private String videoUrl;// 视频地址
    private boolean isLoop = false;// 是否循环播放
    private boolean isShowBottom = false;// 是否显示底部按钮
    private VideoDownLoadTask2 videoTask;

    /**
     * Set once the player reports prepared; the error listener uses it to tell a video that never
     * started, which gets a dialog, from one that failed mid-playback, which closes at once.
     */
    private boolean isPlay = false;

    @SuppressWarnings("static-access")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The preferences file is named after the user ID, so the no-notice choice is kept per
        // user.
        settings = getActivity().getSharedPreferences(
                getUser().getUserID() + "", getActivity().MODE_PRIVATE);
        View view = inflater.inflate(R.layout.limit_show_play_video_fragment,
                container, false);
        initTitleBar(R.string.limitShowPlayVideoTitle, true, 0);
        videoView = (VideoView) view.findViewById(R.id.videoView);
        progressBar = (MeituiProgress) view.findViewById(R.id.progressBar);
        playVideoBottomLayout = view.findViewById(R.id.playVideoBottomLayout);
        cancelVideoBtn = view.findViewById(R.id.cancelVideoBtn);
        publicVideoBtn = view.findViewById(R.id.publicVideoBtn);
        cancelVideoBtn.setOnClickListener(this);
        publicVideoBtn.setOnClickListener(this);

        Intent intent = getActivity().getIntent();
        videoUrl = intent.getStringExtra("videoUrl");
        isLoop = intent.getBooleanExtra("isLoop", false);
        isShowBottom = intent.getBooleanExtra("isShowBottom", false);
        // Without a URL there is nothing to play, so the activity closes; initData is skipped but
        // the view is still returned.
        if (StringUtil.isEmptyString(videoUrl)) {
            getActivity().finish();
        } else {
            initData();
        }

        return view;
    }

    /**
     * 初始化数据，如果视频存在直接播放，否则开始下载
     */
    private void initData() {
        if (videoUrl.startsWith("file://")) {
            String videoPath = videoUrl.substring(("file://").length());
            showVideoView();
            playVideo(videoPath);
        } else {
            boolean isVideoExist = FileUtil.isVideoExist(videoUrl);
            if (isVideoExist) {
                showVideoView();
                playVideo(FileUtil.getVideoFinishFile(videoUrl)
                        .getAbsolutePath());
            } else if (Utils.getNetworkState(getActivity()) == 1
                    || !settings.getBoolean("video.show.nowifi.notice",
                            true)) {
                // Downloads without asking when getNetworkState returns 1 or when the user earlier
                // ticked the opt-out box; the preference defaults to true, so until then the
                // dialog is shown.
                startDownload();
            } else {
                showNoticeDialog();
            }
        }
        // Runs on every path, including the dialog path where no download has started yet.
        playVideoBottomLayout.setVisibility(isShowBottom ? View.VISIBLE
                : View.GONE);
    }

    /** 开始下载视频 */
    private void startDownload() {
        // The progress view replaces the video until downloadResult switches back; this fragment
        // receives the download callbacks.
        showProgressView();
        videoTask = new VideoDownLoadTask2(this);
        videoTask.execute(videoUrl);
    }

    private void showNoticeDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.play_video_notice_no_wifi_dialog, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        new AlertDialog.Builder(getActivity()).setTitle("提醒").setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.suredesc, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startDownload();

                        // The opt-out is saved only on confirming; choosing exit never stores it.
                        if (checkBox.isChecked()) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("video.show.nowifi.notice", false);
                            editor.commit();
                        }
                    }
                })
                .setNegativeButton(R.string.exitdesc, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Exiting here finishes without setting a result code.
                        getActivity().finish();
                    }
                }).show();

    }

    /**
     * 首次布局后将视图高度设置为与宽度相等
     * 
     * @param view
     */
    private void setSquareView(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    boolean isFirst = true;

                    @Override
                    public void onGlobalLayout() {
                        // The flag limits the resize to the first layout pass; the listener stays
                        // registered, and later passes do nothing.
                        if (isFirst) {
                            isFirst = false;
                            ViewGroup.LayoutParams lp = view.getLayoutParams();
                            // Height is set to the measured width, making the video area square.
                            lp.height = view.getWidth();
                            view.setLayoutParams(lp);
                        }
                    }
                });
    }

    /**
     * 播放指定路径视频
     * 
     * @param path
     *            视频文件路径
     */
    private void playVideo(String path) {
        videoView.setVideoPath(path);
        // start is called again in onPrepared, which is where isPlay becomes true.
        videoView.start();
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.i(TAG, "ERROR HERE arg1=" + what + " arg2=" + extra);
                if (!isPlay) {
                    videoView.setVisibility(View.GONE);
                    showInfoDialog("该视频无法播放",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    if (getActivity() != null) {
                                        getActivity().setResult(getActivity().RESULT_CANCELED);
                                        getActivity().finish();
                                    }
                                }
                            });
                } else {
                    videoView.stopPlayback();
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
                isPlay = true;
                Log.d(TAG, "vide prepared here");
            }
        });
        videoView
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // With isLoop the same view restarts; otherwise reaching the end closes
                        // the activity without setting a result.
                        if (isLoop) {
                            Log.d(TAG, "vide play again");
                            videoView.start();
                        } else {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }
                });
    }

    /** 显示进度条视图 */
    private void showProgressView() {
        videoView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /** 显示视频播放视图 */
    private void showVideoView() {
        // Each call registers another square-sizing listener before showing the video.
        setSquareView(videoView);
        progressBar.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.cancelVideoBtn:
            // Cancel stops playback and returns RESULT_CANCELED; publish returns RESULT_OK with an
            // empty Intent.
            videoView.stopPlayback();
            videoView.suspend();
            getActivity().setResult(getActivity().RESULT_CANCELED);
            getActivity().finish();
            break;
        case R.id.publicVideoBtn:
            getActivity().setResult(getActivity().RESULT_OK, new Intent());
            getActivity().finish();
            break;
        }
    }

    /**
     * 视频下载返回
     * 
     * @param result
     *            下載結果
     * @param errStr
     *            错误信息
     * @param videoPath
     *            视频地址
     */
    public void downloadResult(boolean result, String errStr, String videoPath) {
        // The video view is shown even on failure, behind the error dialog. On success the file
        // played comes from videoUrl through the same lookup initData uses for a cached copy, and
        // the videoPath argument is not read.
        showVideoView();
        if (result) {
            playVideo(FileUtil.getVideoFinishFile(videoUrl).getAbsolutePath());
        } else {
            showInfoDialog(errStr, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getActivity().finish();
                }
            });
        }
    }

    /** 下载过程 */
    public void downloadProgress(int progress) {
        // Progress is posted as a what-0 message holding text such as "42%", so the progress view
        // is updated on the handler's thread whatever thread reports progress.
        Message msg = new Message();
        msg.what = 0;
        msg.obj = progress + "%";
        handler.sendMessage(msg);
    }

    private SharedPreferences settings;

    Handler handler = new Handler() {

        public void handleMessage(Message m) {
            switch (m.what) {
            case 0:// 更新进度
                progressBar.setText(m.obj + "");
                break;
            }
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any running download when the fragment is destroyed; videoTask is null if no
        // download was started.
        if (videoTask != null) {
            videoTask.cancel();
        }
    }
}
