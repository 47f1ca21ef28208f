/*
 * Renders a list of MessageInfo objects as chat rows, choosing an incoming or outgoing layout by
 * each message's From value and then dispatching on msgType to one dispose method that shows the
 * matching part of the row. Before a row is filled, setShowTime works out which messages carry a
 * date label into timeLongs; afterwards getView applies the message-ID overlays, the read
 * indicator on the last row, and a fixed row height. Voice files that are not on disk are fetched
 * with FileDownLoadTask, and the two loadVoice maps hold each pending file's holder and message
 * until videoDownloadCb redraws the row. Voice playback state is shared through static fields on
 * Constant (mediaPlayer, playingMap, CLICK_VOICE, VOICE_PLAYING), and notifyDataSetChanged
 * recomputes the date labels on each refresh.
 */
package com.elnera.mbm.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.elnera.mbm.R;
import com.elnera.mbm.dao.EncounterDao;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.http.FileDownLoadTask;
import com.elnera.mbm.model.ChatMsg;
import com.elnera.mbm.model.GiftInfo;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.MessageInfo;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.MessageInfoService;
import com.elnera.mbm.socket.MessageManager;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.BuyServiceUi;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.PlayVideoUi;
import com.elnera.mbm.ui.activity.ShowImgUi;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.ui.fragment.MessageFragment;
import com.elnera.mbm.ui.view.CircleImageView;
import com.elnera.mbm.ui.view.MyMediaPlayer;
import com.elnera.mbm.ui.view.RoundCornerImageView;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.LogUtil.LOG_ENUM;
import com.elnera.mbm.util.LoginConfigUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.TimeUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 聊天消息列表
 */
public class ChatMessageListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The caller's list, read and also changed in place: the pay button removes entries and
	 * updateFileState writes states into its messages.
	 */
	private List<MessageInfo> listMsg;
	private Context cxt;

	/**
	 * Parses message dates in setShowTime; a date in another format throws ParseException, which
	 * ends the labelling loop with only the labels made so far.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private OnClickListener onClickEvent;
	/**
	 * Keyed by the voice file name, which is the message text. An entry means a download is in
	 * flight, and disposeVoiceMsg starts no second download for that name.
	 */
	private Map<String, TempView> loadVoiceViewMap = new HashMap<String, ChatMessageListAdapter.TempView>();
	private Map<String, MessageInfo> loadVoiceInfoMap = new HashMap<String, MessageInfo>();
	/**
	 * 显示时间的列表
	 */
	private Map<String, String> timeLongs = new HashMap<String, String>();
	/**
	 * Five minutes in milliseconds (300000), the gap that moves the reference time in setShowTime.
	 */
	private int maxshowtime = 5 * 60 * 1000;
	private Handler viewHandler;

	/**
	 * Takes and removes the holder and message saved under the file name. On success it marks the
	 * file state 1 and calls disposeVoiceMsg again, which now finds the file and binds the play
	 * click. On failure it marks state 2.
	 */
	private FileDownLoadTask.VideoDownloadCb videoDownloadCb = new FileDownLoadTask.VideoDownloadCb() {

		@Override
		public void handleVideoDownload(boolean result, String errStr,
				String fileName, String videoPath) {
			TempView tview = loadVoiceViewMap.get(fileName);
			MessageInfo msg = loadVoiceInfoMap.get(fileName);
			loadVoiceViewMap.remove(fileName);
			loadVoiceInfoMap.remove(fileName);
			if (result) {
				msg.setSendFileState(1);
				LogUtil.log(LOG_ENUM.INFO, "download voice succed:"
						+ fileName);
				disposeVoiceMsg(msg, tview);
			} else {
				msg.setSendFileState(2);
				LogUtil.log(LOG_ENUM.ERROR, "download voice failed:"
						+ fileName);
			}
		}
	};

	/**
	 * The shared player is stored in Constant.mediaPlayer for checkStartVoice. Labels are built
	 * only for a non-empty list, because setShowTime reads item 0 unguarded.
	 */
	public ChatMessageListAdapter(Context context, List<MessageInfo> listMsg,
			Handler handler) {
		this.cxt = context;
		this.listMsg = listMsg;
		this.viewHandler = handler;
		Constant.mediaPlayer = MyMediaPlayer.getInstence(context);
		if (listMsg != null && listMsg.size() > 0) {
			setShowTime();
		}
	}

	@Override
	public int getCount() {
		// listMsg must not be null.
		return listMsg.size();
	}

	@Override
	public Object getItem(int position) {
		return listMsg.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is the position, so it changes when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TempView tempView = null;
		final MessageInfo msg = listMsg.get(position);
		if (convertView != null) {
			tempView = (TempView) convertView.getTag();
			// Clears the recycled picture so a stale bitmap is not shown while the new image
			// loads.
			tempView.picview.setImageBitmap(null);
		}
		// The holder is kept only if its viewid is the same String object as this message's id,
		// since the check is != rather than equals. In every other case a new layout and holder
		// are made.
		if (convertView == null || tempView.viewid != msg.getUniqueid()) {
			inflater = (LayoutInflater) cxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			tempView = new TempView();

			// From "IN" selects the incoming layout; any other value selects the outgoing one.
			if ("IN".equals(msg.getFrom())) {
				tempView.viewid = msg.getUniqueid();
				convertView = inflater.inflate(R.layout.formclient_chat_in,
						null);
			} else {
				tempView.viewid = msg.getUniqueid();
				convertView = inflater.inflate(R.layout.formclient_chat_out,
						null);

			}
			tempView.headLog = (CircleImageView) convertView
					.findViewById(R.id.headLog);
			tempView.dateView = (TextView) convertView
					.findViewById(R.id.formclient_row_date);
			tempView.msgView = (TextView) convertView
					.findViewById(R.id.formclient_row_msg);
			tempView.inLayout = (LinearLayout) convertView
					.findViewById(R.id.in_bg_layout);
			tempView.outLayout = (LinearLayout) convertView
					.findViewById(R.id.out_bg_Layout);
			tempView.voiceLayout = convertView.findViewById(R.id.voiceLayout);
			tempView.voiceView = (TextView) convertView
					.findViewById(R.id.voice_log);
			tempView.voiceTime = (TextView) convertView
					.findViewById(R.id.voice_time);

			tempView.picview = (RoundCornerImageView) convertView
					.findViewById(R.id.picImage);
			tempView.picLayout = (FrameLayout) convertView
					.findViewById(R.id.picLayout);
			tempView.picLoadbar = (ProgressBar) convertView
					.findViewById(R.id.loading_image);
			tempView.isReadView = (TextView) convertView
					.findViewById(R.id.isread);
			tempView.isReadImage = (ImageView) convertView
					.findViewById(R.id.isreadImage);
			tempView.payUserBtn = (Button) convertView
					.findViewById(R.id.payCredit1);
			tempView.payCreditBtn = (Button) convertView
					.findViewById(R.id.payCredit2);
			tempView.payLayout = (LinearLayout) convertView
					.findViewById(R.id.payLayout);
			tempView.sendPicErrorView = (TextView) convertView
					.findViewById(R.id.sendPicError);
			tempView.videoPlayIcon = convertView
					.findViewById(R.id.videoPlayIcon);
			tempView.giftLayout = convertView.findViewById(R.id.giftLayout);
			tempView.giftContentText = (TextView) convertView
					.findViewById(R.id.giftContentTextView);
			tempView.giftIcon = (ImageView) convertView
					.findViewById(R.id.giftIcon);
			tempView.giftNameText = (TextView) convertView
					.findViewById(R.id.giftNameTextView);
			tempView.giftPriceText = (TextView) convertView
					.findViewById(R.id.giftPriceTextView);
			tempView.giftGlamourText = (TextView) convertView
					.findViewById(R.id.giftGlamourTextView);
			// The item click listener is read at inflate time, so setItemViewOnClickListenr must
			// be called before rows are created.
			convertView.setOnClickListener(onClickEvent);
			convertView.setOnLongClickListener(onLongClickEvent);

			convertView.setTag(tempView);
		}
		// 是否需要显示时间
		String showtime = timeLongs.get(msg.getUniqueid().toString());
		// Only messages that setShowTime stored get a label; others hide the date view so a
		// recycled row drops its old date.
		if (showtime != null && showtime.length() > 0) {
			tempView.dateView.setText(showtime);
			tempView.dateView.setVisibility(View.VISIBLE);
		} else {
			tempView.dateView.setVisibility(View.GONE);
		}

		final User mUser;
		if ("IN".equals(msg.getFrom())) {// 收到别人的信息
			// 获取发件人的信息
			User sender = EncounterDao.getInstance(cxt).getUserByUserID(
					msg.getToUserId());
			// 本地还没有对方资料时只用其ID，头像显示默认图
			if (sender == null) {
				sender = new User();
				// Integer.parseInt throws NumberFormatException if the other party's id is not
				// numeric.
				sender.setUserID(Integer.parseInt(msg.getToUserId()));
			}
			mUser = sender;
			BaseFragment.loadImage(mUser.getUserID() + File.separator
					+ mUser.getImg(), tempView.headLog);
		} else {// 自己发的信息
			// The own user's avatar file is chosen by getLocalImage rather than taken straight
			// from getImg.
			mUser = MbmApplication.getInstance().getUser_2();
			BaseFragment.loadImage(
					mUser.getUserID() + File.separator + getLocalImage(mUser),
					tempView.headLog);
		}

		// Only user IDs above 100000 open the detail screen; other IDs clear the listener so a
		// reused avatar does not keep an earlier one.
		if (mUser.getUserID() > 100000) {
			tempView.headLog.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 点击头像的效果
					Intent intent = new Intent(cxt, DetailUi.class);
					intent.putExtra("userID", mUser.getUserID());
					intent.putExtra("uname", mUser.getUname());
					cxt.startActivity(intent);
				}
			});
		} else {
			tempView.headLog.setOnClickListener(null);
		}

		// Hidden by default; only disposeVideoMsg shows it again.
		tempView.videoPlayIcon.setVisibility(View.GONE);

		if (3 == msg.getMsgType()) {// 语音消息
			disposeVoiceMsg(msg, tempView);
		} else if (2 == msg.getMsgType()) {// 图片消息
			disposePixMsg(position, msg, tempView);
		} else if (11 == msg.getMsgType()) {// 礼物消息
			disposeGiftMsg(position, msg, tempView);
		} else if (12 == msg.getMsgType()) {// 小视频
			disposeVideoMsg(position, msg, tempView);
		} else if (1 == msg.getMsgType()) {// 文本消息
			disposeTextMsg(position, msg, tempView);
		} else {// 其它暂时无法处理的
			// Overwrites the text on the model itself, so the list now holds this placeholder.
			msg.setMsg("未知类型，请更新版本");
			disposeTextMsg(position, msg, tempView);
		}
		// These run after the type-specific method so that message IDs 107 and 110 can replace the
		// text it set.
		disposePayCredit(tempView, msg);
		disposeSendPic(tempView, msg);
		// 检查上一条数据，是否需要显示状态
		checkLastMsg(position, tempView, msg);

		// 重新设置下item的高度
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView
				.getLayoutParams();
		// A row inflated with a null parent has no layout params yet, so only rows laid out before
		// are measured and pinned to their measured height.
		if (params != null) {
			convertView.measure(
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.AT_MOST));
			int height = convertView.getMeasuredHeight(); // 获取高度
			params.height = height;
			convertView.setLayoutParams(params);
		}

		return convertView;
	}

	/**
	 * Takes the first non-empty source in order: img, vipImg, the first photo, the first
	 * check-list entry, or "" if none exists. Example: an empty img and a photo list {"a.jpg"}
	 * give "a.jpg".
	 */
	private String getLocalImage(User mUser) {
		String localurl = "";
		if (!StringUtil.isEmptyString(mUser.getImg())) {
			localurl = mUser.getImg();
		} else if (mUser.getVipImg() != null && !"".equals(mUser.getVipImg())) {
			localurl = mUser.getVipImg();
		} else if (mUser.getPhotoList() != null
				&& mUser.getPhotoList().length > 0) {
			localurl = mUser.getPhotoList()[0];
		} else if (mUser.getCheckList() != null
				&& mUser.getCheckList().length > 0) {
			localurl = mUser.getCheckList()[0];
		} else {
			localurl = "";
		}
		return localurl;
	}

	/**
	 * 检查上一条数据，是否需要显示状态
	 * 
	 * @param position
	 * @param tempView
	 * @param msg
	 */
	public void checkLastMsg(int position, TempView tempView, MessageInfo msg) {
		// The read indicator appears only on the last row, and only if any message in the list is
		// OUT. Its text comes from Constant.MSG_READ keyed by that row's ToUserId; a missing or
		// false entry shows the not-read text.
		if (listMsg.size() > 0) {
			if (position == (listMsg.size() - 1)) {// 最后一条消息
				if (checkReadState()) {
					tempView.isReadView.setVisibility(View.VISIBLE);
					tempView.isReadImage.setVisibility(View.VISIBLE);
					if (Constant.MSG_READ.size() > 0
							&& Constant.MSG_READ.get(msg.getToUserId()) != null
							&& Constant.MSG_READ.get(msg.getToUserId())) {
						tempView.isReadView.setText(cxt
								.getString(R.string.msg_read_ok));
						tempView.isReadImage
								.setBackgroundResource(R.drawable.chat_message_received);
					} else {
						tempView.isReadView.setText(cxt
								.getString(R.string.msg_read_cancel));
						tempView.isReadImage
								.setBackgroundResource(R.drawable.chat_message_read);
					}
				} else {
					tempView.isReadView.setVisibility(View.GONE);
					tempView.isReadImage.setVisibility(View.GONE);
				}
			} else {// 其它情况不显示
				tempView.isReadView.setVisibility(View.GONE);
				tempView.isReadImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Scans the whole list and returns true if at least one message has From "OUT".
	 */
	private boolean checkReadState() {
		boolean result = false;
		for (MessageInfo msg : listMsg) {
			if (msg.getFrom().equals("OUT")) {
				result = true;
			}
		}
		return result;
	}

	private void disposeGiftMsg(int position, MessageInfo msg, TempView tempView) {
		// The content is "text@@giftID", for example "Hi@@5" shows "Hi" and looks up gift 5. A
		// missing ID part, a non-numeric ID or a failed lookup throws, and the catch leaves
		// whatever fields were set before that point.
		if (11 == msg.getMsgType()) {
			tempView.msgView.setVisibility(View.GONE);
			tempView.voiceLayout.setVisibility(View.GONE);
			tempView.picLayout.setVisibility(View.GONE);
			tempView.picview.setVisibility(View.GONE);
			tempView.giftLayout.setVisibility(View.VISIBLE);
			String msgContent = msg.getMsg();
			if (!StringUtil.isEmptyString(msgContent)) {
				try {
					String[] msgs = msgContent.split("@@");
					// 内容
					tempView.giftContentText.setText(msgs[0]);
					// 礼品信息
					int giftID = Integer.parseInt(msgs[1]);
					GiftInfo giftInfo = LoginConfigUtil.getInstance()
							.getGiftInfo(giftID);
					// 礼品图标
					String url = LoginConfigUtil.getInstance().getGiftImgUrl(
							giftInfo);
					if (!StringUtil.isEmptyString(url)) {
						BaseFragment.loadImage(url, tempView.giftIcon);
					}
					// 礼品名
					tempView.giftNameText.setText(giftInfo.getName());
					// 礼品价值
					tempView.giftPriceText.setText("价值:"
							+ giftInfo.getExchange() + "美币");
					// 礼品魅力值
					tempView.giftGlamourText.setText("魅力值:+"
							+ giftInfo.getGlamour());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 文本消息
	 * @param position
	 * @param msg
	 * @param tempView
	 */
	private void disposeTextMsg(final int position, final MessageInfo msg, TempView tempView) {
		tempView.msgView.setVisibility(View.VISIBLE);
		tempView.voiceLayout.setVisibility(View.GONE);
		tempView.picLayout.setVisibility(View.GONE);
		tempView.giftLayout.setVisibility(View.GONE);
		// If the whole text is a key of the face map, the bubble background is removed. Only
		// inLayout is cleared when it exists; otherwise outLayout is cleared.
		Map<String, Integer> map = ExpressionUtil.getFaceMap(1);
		if (map.containsKey(msg.getMsg())) {// 当前文本为表情
			if (tempView.inLayout != null) {
				tempView.inLayout.setBackgroundDrawable(null);
			} else if (tempView.outLayout != null) {
				tempView.outLayout.setBackgroundDrawable(null);
			}
		}
		tempView.msgView.setText(ExpressionUtil.convetAllFaceToStr(cxt, msg.getMsg()));
		// A sendState of 1 shows the error view. Tapping it calls retrySendTextMsg, which asks in
		// a dialog before resending.
		if (msg.getSendState() == 1) {
			tempView.sendPicErrorView.setVisibility(View.VISIBLE);
		} else {
			tempView.sendPicErrorView.setVisibility(View.GONE);
		}
		// 重发消息
		tempView.sendPicErrorView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				retrySendTextMsg(position, msg);
			}
		});
	}
	
	/**
	 * 视频消息
	 * @param position
	 * @param msg
	 * @param tempView
	 */
	private void disposeVideoMsg(final int position, final MessageInfo msg, final TempView tempView) {
		if (12 == msg.getMsgType()) {
			// The text is "caption@@pic@@video" or "pic@@video". With two parts the default
			// caption is used, for example "p.jpg@@v.mp4" gives thumbnail p.jpg and video v.mp4.
			String[] fileNames = msg.getMsg().split("@@");
			int length = fileNames.length;
			if (fileNames != null && length >= 2) {
				// The file owner is the other party for incoming messages and this message's own
				// user ID for outgoing ones. The same owner prefixes both the thumbnail and the
				// video path.
				final String fileUserId;
				if ("IN".equals(msg.getFrom())) {// 收到别人的信息
					fileUserId = msg.getToUserId();
				} else {
					fileUserId = msg.getUserid();
				}
				String contentText;
				final String picFileName;
				final String videoFileName;
				contentText = "我给你发了一段专属秀";
				ExpressionUtil.getChatImgName(fileUserId, fileNames[1]);
				if (length == 3) {
					contentText = fileNames[0];
					picFileName = ExpressionUtil.getChatImgName(fileUserId, fileNames[1]);
					videoFileName = fileNames[2];
				} else {
					picFileName = ExpressionUtil.getChatImgName(fileUserId, fileNames[0]);
					videoFileName = fileNames[1];
				}
				tempView.videoPlayIcon.setVisibility(View.VISIBLE);
				tempView.msgView.setVisibility(View.VISIBLE);
				tempView.voiceLayout.setVisibility(View.GONE);
				tempView.giftLayout.setVisibility(View.GONE);
				tempView.picLayout.setVisibility(View.VISIBLE);
				tempView.picview.setVisibility(View.VISIBLE);
				// 重试
				disposeRetrySendMsg(msg, tempView);
				// 重发
				retrySendFileMsg(position, msg, tempView);
				tempView.msgView.setText(contentText);
				BaseFragment.imageLoader.displayImage(picFileName,
						tempView.picview,
						BaseFragment.getDisplayImageOptions(),
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {// 图片加载完毕后，调节显示图片大小
								// Sizes the thumbnail through getPicWH and hides the loading bar.
								// A hidden bar is what enables the play click below.
								LayoutParams params = view
										.getLayoutParams();
								int[] picWH = getPicWH(loadedImage);
								params.width = picWH[0];
								params.height = picWH[1];
								view.setLayoutParams(params);
								tempView.picLoadbar.setVisibility(View.GONE);
							}
						});
				tempView.picview.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Plays only after the thumbnail has loaded, passing "owner/videoFile" to
						// PlayVideoUi.
						if (12 == msg.getMsgType()
								&& tempView.picLoadbar.getVisibility() == View.GONE) {
							Intent intent = new Intent(cxt, PlayVideoUi.class);
							intent.putExtra(
									"videoUrl",
									fileUserId 
											+ "/" + videoFileName);
							cxt.startActivity(intent);
						}
					}
				});
	
			}
		}
	}

	private void disposePixMsg(final int position,final MessageInfo msg, final TempView tempView) {
		if (2 == msg.getMsgType()) {// 图片消息
			tempView.msgView.setVisibility(View.GONE);
			tempView.voiceLayout.setVisibility(View.GONE);
			tempView.giftLayout.setVisibility(View.GONE);
			tempView.picLayout.setVisibility(View.VISIBLE);
			tempView.picview.setVisibility(View.VISIBLE);
			// 重试
			disposeRetrySendMsg(msg, tempView);
			// 重发
			retrySendFileMsg(position, msg, tempView);
			// For image messages the text itself is the image URI, and the same URI is passed to
			// ShowImgUi when the image is opened.
			BaseFragment.imageLoader.displayImage(msg.getMsg(),
					tempView.picview,
					BaseFragment.getDisplayImageOptions(),
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {// 图片加载完毕后，调节显示图片大小
							LayoutParams params = view
									.getLayoutParams();
							int[] picWH = getPicWH(loadedImage);
							params.width = picWH[0];
							params.height = picWH[1];
							view.setLayoutParams(params);
							tempView.picLoadbar.setVisibility(View.GONE);
						}
					});
			tempView.picview.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (2 == msg.getMsgType()
							&& tempView.picLoadbar.getVisibility() == View.GONE) {

						Intent intent = new Intent(cxt, ShowImgUi.class);
						ArrayList<String> list = new ArrayList<String>();
						list.add(msg.getMsg());
						intent.putStringArrayListExtra("fileNameList", list);
						intent.putExtra("isShare", 0);
						intent.putExtra("loginUser", 1);
						cxt.startActivity(intent);
					}
				}
			});

		}
	}

	/**
	 * Width is half the screen and height keeps the bitmap's aspect ratio. Example: a 1080 screen
	 * gives width 540, and an 800x600 bitmap gives 600*540/800 = 405.
	 */
	private int[] getPicWH(Bitmap bitmap) {
		int width = Constant.screenWidth / 2;
		float ratio = (float)(bitmap.getHeight() * width) / bitmap.getWidth();
		int height = (int) ratio;
		int[] picWH = { width, height };
		return picWH;
	}

	private void disposeVoiceMsg(final MessageInfo msg, final TempView tempView) {
		if (3 == msg.getMsgType()) {// 语音消息
			tempView.msgView.setVisibility(View.GONE);
			tempView.giftLayout.setVisibility(View.GONE);
			tempView.voiceLayout.setVisibility(View.VISIBLE);
			tempView.picLayout.setVisibility(View.GONE);
			tempView.picview.setVisibility(View.GONE);

			final String msgContent = msg.getMsg();
			// The voice file name must have at least three parts split on "_". The third part, cut
			// at its first ".", is the duration, so "a_b_15.amr" gives "15"; fewer parts throw
			// ArrayIndexOutOfBoundsException.
			String[] voicetimes = msgContent.split("_");
			// 语音时长取自文件名
			String voiceTime = voicetimes[2].split("\\.")[0];
			final TextView voiceView = tempView.voiceView;
			voiceView.setVisibility(View.VISIBLE);
			tempView.voiceTime.setVisibility(View.VISIBLE);
			tempView.voiceTime.setText(voiceTime + "秒");
			// 重试
			disposeRetrySendMsg(msg, tempView);
			retrySendFileMsg(listMsg.size() - 2, msg, tempView);
			// The local path comes from the file name; whether that file exists decides between
			// binding playback and downloading.
			final File file = FileUtil.getNormalDownloadPath(msgContent);
			if (file.exists()) {// 文件已存在,可直接播放
				String mVoiceTime = "60";
				if (voiceTime.equals("null") || voiceTime == null) {
					mVoiceTime = "60";
				}
				if (msg.getFrom().equals("IN")) {// 收到别人的信息
					setVoiceBgLength(tempView.inLayout,
							Integer.parseInt(mVoiceTime));
					tempView.inLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View oView) {
							// Registers the file path against this row's voice view before
							// toggling, so checkStartVoice can reset the icons of every other
							// registered row.
							Constant.playingMap.put(file.getAbsolutePath(),
									voiceView);

							checkStartVoice("IN",
									msg.getMsgType(), file.getAbsolutePath(),
									voiceView);

						}
					});
				} else {// 自己发的信息
					setVoiceBgLength(tempView.outLayout,
							Integer.parseInt(mVoiceTime));

					tempView.outLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View oView) {
							Constant.playingMap.put(file.getAbsolutePath(),
									voiceView);
							checkStartVoice("OUT",
									msg.getMsgType(), file.getAbsolutePath(),
									voiceView);
						}
					});
				}
			} else {// 下载语音/文件
				// The voice icon is hidden and the loading bar shown until the callback redraws
				// the row. The download arguments are the file name followed by the local target
				// path.
				tempView.voiceView.setVisibility(View.GONE);
				tempView.picLoadbar.setVisibility(View.VISIBLE);
				if (loadVoiceViewMap.get(msgContent) == null) {
					loadVoiceViewMap.put(msgContent, tempView);
					loadVoiceInfoMap.put(msgContent, msg);
					new FileDownLoadTask(videoDownloadCb)
							.execute(new String[] { msgContent,
									file.getAbsolutePath() });
				}
			}
		}
	};

	private void disposePayCredit(TempView tempView, final MessageInfo msg) {
		// Message ID 107 turns the row into a pay prompt: fixed text plus two buttons. Both
		// buttons cast cxt to Activity and start BuyServiceUi with request code 2 when a purchase
		// is needed.
		if (msg.getMsgID() == 107) {
			tempView.msgView.setText(MbmApplication.getInstance().getString(
					R.string.noPermissionToTalkWithGril));
			tempView.msgView.setTextSize(14.0f);
			tempView.payLayout.setVisibility(View.VISIBLE);
			tempView.payUserBtn.setText(cxt
					.getString(R.string.system_desc2));
			tempView.payCreditBtn.setText(cxt
					.getString(R.string.system_desc3));

			tempView.payUserBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {// 前往购买界面
					Intent intent = new Intent(cxt, BuyServiceUi.class);
					((Activity) cxt).startActivityForResult(intent, 2);
				}
			});

			tempView.payCreditBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {// 通过美币发送消息
					User user = MbmApplication.getInstance().getUser_2();
					// The balance must be strictly above 20. For example, 21 sends and leaves 1,
					// while 20 opens the purchase screen. The message resent is the last one sent
					// before this notice, the one the limit stopped.
					if (user.getCurrency() > 20) {
						MessageInfo msgss = msg;
						// Walks back from the notice to the nearest OUT message; if none exists,
						// the notice itself is resent.
						for (int i = listMsg.indexOf(msg) - 1; i >= 0; i--) {
							if ("OUT".equals(listMsg.get(i).getFrom())) {
								msgss = listMsg.get(i);
								break;
							}
						}
						// The JSON carries the earlier message's type and text, while chatMsg
						// holds the notice. After sending, 20 is taken from the local balance,
						// stored 107 entries for this user are deleted, and the notice is removed
						// before the refresh and handler message 14.
						String resultMsg = ExpressionUtil.returnSendMsg(
								msg.getToUserId() + "", msgss.getMsgType(),
								msgss.getMsg(),
								1);
						ChatMsg chatMsg = new ChatMsg();
						chatMsg.setMsg(msg);
						chatMsg.setJsonMsg(resultMsg);
						MessageManager.getInstance().sendOnlineMsg(chatMsg);
						user.setCurrency(user.getCurrency() - 20);
						MbmApplication.getInstance().setUser(user);
						MessageInfoService.getInstance()
								.delMsgByToUserIDAndType(msg.getToUserId(),
										"107");
						listMsg.remove(msg);
						notifyDataSetChanged();
						viewHandler.sendEmptyMessage(14);
					} else {
						Intent intent = new Intent(cxt, BuyServiceUi.class);
						((Activity) cxt).startActivityForResult(intent, 2);
					}
				}
			});
		}
	}

	/**
	 * Toggles on Constant.CLICK_VOICE rather than on which row was tapped. When it is set, the
	 * next tap on any row clears both flags, resets the icons of other registered files, and stops
	 * playback that is still running. Otherwise the file starts and the direction icon is set.
	 */
	public void checkStartVoice(String from, int msgType, String voiceFilePath,
			TextView voiceView) {
		Constant.mediaPlayer.setFrom(from);
		Constant.mediaPlayer.setView(voiceView);
		// True for the "IN" passed by incoming rows; it picks the left icon, and outgoing rows get
		// the right one.
		boolean isFromMsg = "IN".endsWith(from) ? true
				: false;
		if (Constant.CLICK_VOICE) {
			Constant.CLICK_VOICE = false;
			Constant.VOICE_PLAYING = false;
			for (Entry<String, View> entry : Constant.playingMap.entrySet()) {
				if (!entry.getKey().contains(voiceFilePath)) {
					entry.getValue()
							.setBackgroundResource(R.drawable.mbm_voice_play);
				}
			}
			if (Constant.mediaPlayer.isPlaying()) {
				voiceView.setBackgroundResource(R.drawable.mbm_voice_play);
				Constant.playingMap.remove(voiceFilePath);
				Constant.mediaPlayer.stopVoice();
			}
		} else {
			Constant.mediaPlayer.startVoice(voiceFilePath);
			Constant.CLICK_VOICE = true;
			Constant.VOICE_PLAYING = true;
			voiceView
					.setBackgroundResource(isFromMsg ? R.drawable.mbm_voice_left
							: R.drawable.mbm_voice_right);
		}
	}

	/**
	 * Sets the state on every message whose text equals the file name, so duplicates all change,
	 * then refreshes the list. An empty name does nothing.
	 */
	public void updateFileState(String fileName, int fileState) {
		if (!StringUtil.isEmptyString(fileName)) {
			int size = listMsg.size();
			for (int i = 0; i < size; i++) {
				MessageInfo mess = listMsg.get(i);
				if (mess.getMsg().equals(fileName)) {
					mess.setSendFileState(fileState);
					listMsg.set(i, mess);
				}
			}
			notifyDataSetChanged();
		}

	}

	public void disposeSendPic(TempView tempView, final MessageInfo msg) {
		// Message ID 110 shows the raw text in place of the type-specific view and hides the pay
		// and picture views.
		if (msg.getMsgID() == 110) {
			tempView.msgView.setText(msg.getMsg());
			tempView.msgView.setTextSize(14.0f);
			tempView.payLayout.setVisibility(View.GONE);
			tempView.picview.setVisibility(View.GONE);
			tempView.payUserBtn.setVisibility(View.GONE);
			tempView.payCreditBtn.setVisibility(View.GONE);
		}
	}

	public void setVoiceBgLength(LinearLayout recordContent, long recordTime) {

	}

	/**
	 * View holder stored in each row's tag. viewid ties it to the uniqueid of the message it was
	 * inflated for.
	 */
	public class TempView {
		private String viewid;
		private TextView dateView;
		private TextView msgView;
		private LinearLayout inLayout;
		private LinearLayout outLayout;
		private View voiceLayout;
		private ImageView isReadImage;
		private TextView isReadView;
		private TextView voiceView;
		private TextView voiceTime;
		private RoundCornerImageView picview;
		private FrameLayout picLayout;
		private ProgressBar picLoadbar;
		private Button payUserBtn;
		private Button payCreditBtn;
		private LinearLayout payLayout;
		private TextView sendPicErrorView;
		private View videoPlayIcon;
		private CircleImageView headLog;
		private View giftLayout;
		private TextView giftContentText;
		private ImageView giftIcon;
		private TextView giftNameText;
		private TextView giftPriceText;
		private TextView giftGlamourText;

	}

	/**
	 * 获取显示时间的数据
	 */
	public void setShowTime() {
		// Rebuilt from scratch each time. The first message is always labelled with its raw date
		// string, not a checkWeekday label. A later message with an empty date is skipped.
		timeLongs.clear();
		try {
			MessageInfo message = listMsg.get(0);
			String time = message.getDate();
			timeLongs.put(message.getUniqueid(), time);
			Long longs = sdf.parse(time).getTime();
			for (int i = 1; i < listMsg.size(); i++) {
				MessageInfo m = listMsg.get(i);
				String currenttime = m.getDate();
				if (currenttime == null || currenttime.length() < 1) {
					continue;
				}
				Long current = sdf.parse(currenttime).getTime();
				long tt = current - longs;
				// Both branches add the checkWeekday label under the same rule, so the five-minute
				// gap only moves the reference time. A message gets a label whenever its label
				// text is not already stored, whatever its gap.
				if (tt >= maxshowtime) {
					longs = current;
					String showTime = TimeUtil.checkWeekday(currenttime);
					if (!checkShowTime(showTime)) {
						timeLongs.put(m.getUniqueid(), showTime);
					}
				} else {
					// 解决同一个时间的消息不需要显示时间了
					String showTime = TimeUtil.checkWeekday(currenttime);
					if (!checkShowTime(showTime)) {
						timeLongs.put(m.getUniqueid(), showTime);
					}

				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Linear scan of the stored label texts for an exact match.
	 */
	public boolean checkShowTime(String currenttime) {
		boolean result = false;
		Iterator iter = timeLongs.entrySet().iterator();
		while (iter.hasNext()) {
			Entry entry = (Entry) iter.next();
			String nowTime = (String) entry.getValue();
			if (nowTime.equals(currenttime)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public void disposeRetrySendMsg(MessageInfo msg, TempView tempView) {
		// State 0 shows the loading bar with the current progress, 1 hides it, and 2 shows the
		// error view. Any other value leaves both views as they were.
		switch (msg.getSendFileState()) {
		case 0:
			tempView.picLoadbar.setVisibility(View.VISIBLE);
			tempView.sendPicErrorView.setVisibility(View.GONE);
			tempView.picLoadbar.setProgress(msg.getProgress());
			break;
		case 1:
			tempView.picLoadbar.setVisibility(View.GONE);
			break;
		case 2:
			tempView.sendPicErrorView.setVisibility(View.VISIBLE);
			tempView.picLoadbar.setVisibility(View.GONE);
			break;
		}

		// Once the file is done, the error view follows sendState, so a sent file whose message
		// failed still offers a retry.
		if (msg.getSendFileState() == 1) {
			if (msg.getSendState() == 1) {
				tempView.sendPicErrorView.setVisibility(View.VISIBLE);
			} else {
				tempView.sendPicErrorView.setVisibility(View.GONE);
			}
		}
	}

	public void retrySendFileMsg(int postion, final MessageInfo msg,
			final TempView view) {
		// On confirm, file state 2 re-uploads through MessageFragment.uploadChatFile. Otherwise a
		// sendState of 1 goes to retrySendTextMsg, which opens a second confirmation dialog.
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (msg.getSendFileState() == 2) {
					view.picLoadbar.setVisibility(View.VISIBLE);
					view.sendPicErrorView.setVisibility(View.GONE);
					MessageFragment.uploadChatFile(msg, viewHandler);
				} else if (msg.getSendState() == 1) {
					retrySendTextMsg(listMsg.indexOf(msg), msg);
				}
				dialog.dismiss();
				dialog.cancel();
			}
		};
		view.sendPicErrorView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showRetrySendDialog(listener);
			}
		});
	}

	/**
	 * cxt must be a BaseActivity or this cast fails; the second listener only closes the dialog.
	 */
	private void showRetrySendDialog(final DialogInterface.OnClickListener listener) {
		((BaseActivity) cxt).showAlertDialog(
				cxt.getString(R.string.msg_send_manager),
				listener, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialog.cancel();
					}
				}, true);
	}

	public void retrySendTextMsg(final int position,final MessageInfo msg) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stores the position in Constant.chatSelection before rebuilding the JSON with
				// flag 0 and sending it. The message's own send state is not changed here.
				Constant.chatSelection = position;
				String resultMsg = ExpressionUtil.returnSendMsg(
						msg.getToUserId() + "",
						msg.getMsgType(), msg.getMsg(),
						0);
				ChatMsg chatMsg = new ChatMsg();
				chatMsg.setMsg(msg);
				chatMsg.setJsonMsg(resultMsg);
				MessageManager.getInstance().sendOnlineMsg(
						chatMsg);
				dialog.dismiss();
				dialog.cancel();
			}
		};
		showRetrySendDialog(listener);
	}

	public void setItemViewOnClickListenr(OnClickListener onClickEvent) {
		this.onClickEvent = onClickEvent;
	}

	private OnLongClickListener onLongClickEvent = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Returning false leaves the long press unconsumed.
			return false;
		}
	};

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Every refresh rebuilds the date labels, guarded because setShowTime reads item 0.
		if (listMsg != null && listMsg.size() > 0) {
			setShowTime();
		}
	}

}
