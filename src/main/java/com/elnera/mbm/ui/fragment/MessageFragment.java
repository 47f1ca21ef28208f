/*
 * Runs a one-to-one chat screen: it loads stored history for the partner named in the host
 * activity's intent and shows it through an adapter built over the shared listMsg. It sends text,
 * faces, pictures, voice notes and videos. Each outgoing message is first saved locally by
 * saveMessage, then either sent over MessageManager's online channel or uploaded by
 * uploadChatFile, which reports file state back through chatHandler. chatHandler is registered
 * with MessageManager in onResume and cleared in onDestroy; it receives incoming messages,
 * receipts, upload progress, paged history from GetDataTask and recording timeouts on the main
 * thread. The input area switches between text, face panel, plus menu and hold-to-record modes
 * through view tags on rightBtn and switch_keyboard_btn.
 */
package com.elnera.mbm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.mbm.R;
import com.elnera.mbm.broadcast.NetWorkBroadcastReceiver;
import com.elnera.mbm.broadcast.ScreenActionReceiver;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.data.ImageMappingTable;
import com.elnera.mbm.http.FileUploadTask;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.methods.VideoUploadHelper;
import com.elnera.mbm.model.ChatMsg;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.MessageInfo;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.MessageInfoService;
import com.elnera.mbm.socket.MessageManager;
import com.elnera.mbm.ui.activity.AttractUserUi;
import com.elnera.mbm.ui.activity.BuyGiftUi;
import com.elnera.mbm.ui.activity.RecordVideoUi;
import com.elnera.mbm.ui.activity.TicketUi;
import com.elnera.mbm.ui.adapter.ChatMessageListAdapter;
import com.elnera.mbm.ui.adapter.FaceAdapter;
import com.elnera.mbm.ui.view.FaceScrollLayout;
import com.elnera.mbm.ui.view.MyListView;
import com.elnera.mbm.ui.view.PageControlView;
import com.elnera.mbm.ui.widget.Util;
import com.elnera.mbm.util.AudioRecorder;
import com.elnera.mbm.util.DataLoading;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.ImageUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.RecordAnim;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.ThreadPoolManager;
import com.elnera.mbm.util.VideoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 聊天界面
 * 
 */
public class MessageFragment extends BaseFragment implements AdapterView.OnItemLongClickListener {
    // 功能性对象、数据
    private List<MessageInfo> listMsg = new ArrayList<MessageInfo>();
    /**
     * The conversation partner, read from the host activity's "user" extra in initView; almost
     * every method uses its user ID, so it must be set before any other setup runs.
     */
    private User chatUser;
    private MessageInfoService messageInfoService;
    /**
     * Destination file for a camera capture; it is set just before the camera is launched with
     * request code 1 and read back in onActivityResult, because that result is handled here
     * without any path from the intent.
     */
    private String picFilePath = "";
    private Map<String, Integer> face;
    private FaceScrollLayout mScrollLayout = null;
    private PageControlView pageControl = null;
    private DataLoading dataLoad = null;
    /**
     * Face resource IDs in the iteration order of the current face map; FaceListener maps a tapped
     * grid cell back to an ID through this list, so it must stay in step with the pages built by
     * initFace.
     */
    private ArrayList<Integer> resIDs = null;
    private AnimationDrawable animationDrawable;
    /**
     * Value of the "flag" extra; onLeftButtonClick only sets a result and finishes the activity
     * when it is not "1".
     */
    private String tag;
    /**
     * Recording dialog; created in showVoiceDialog and dismissed either by stopRecordEvent or by
     * handler case 13.
     */
    private Dialog voiceBuilder;
    private ThreadPoolManager threadPoolManager;
    /**
     * Recorder for the current voice note, replaced on each press of the record button;
     * stopRecordEvent and handler case 13 read its path and length.
     */
    private AudioRecorder mr;
    private ChatMessageListAdapter chatMessageListAdapter;

    /**
     * These tags on rightBtn and switch_keyboard_btn act as a small state machine; the code
     * compares them with == and !=, which works because every setTag call in this class passes one
     * of these same constant references.
     */
    private final String TAG_KEYBOARD = "keyboard";
    private final String TAG_FACE = "face";
    private final String TAG_SEND = "send";
    private final String TAG_RECORD = "record";
    private final String TAG_CANCEL_RECORD = "cancel_record";
    /**
     * start and result are the paging window passed to getMsgAll, and result grows by 20 on each
     * pull-to-refresh. voiceState is 0 while a recording still needs sending and -1 once it was
     * handled. voiceOutTime is 0 while recording and -1 after handler case 13 already stopped it.
     */
    private Integer start = 1, result = 20, voiceState = 0, voiceOutTime = 0;
    /**
     * Remote names of the last uploaded private video cover and file, filled by the upload
     * callback in uploadPrivateVideo and read again in handleNetWorkData to build the saved
     * message.
     */
    private String uploadImgName = "", uploadVideoName = "";

    // 界面View和组件
    private View chat_menu_layout;
    private TextView attractNumberView;
    private ImageView brandView;
    private LinearLayout vipView;
    private TextView userDetailView;
    private Button chat_plus_btn, sendGiftBtn;
    private View picBtn;
    private View switch_keyboard_btn, chatToRecordBtn;
    private View rightBtn;
    private MyListView chatMessageListView;
    private LinearLayout msgButtomLayout;
    private LinearLayout topLayout;
    private RadioGroup bottomFaceTabGroup;
    private Button sendVideoBtn;
    protected LinearLayout myFacelayout;
    private EditText message;

    // 下拉刷新数据
    private MyListView.OnRefreshListener messageRefreshListener = new MyListView.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // Loads a larger window of history in the background; the result comes back through
            // chatHandler as what 6.
            new GetDataTask().execute();
        }
    };

    // 父类的生命周期函数
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.singlechat, container, false);
        // initView must run first because initDataViewEvent reads chatUser and the views it looks
        // up.
        initView(view);
        initDataViewEvent();

        return view;
    }

    // 屏幕状态监听器
    private ScreenActionReceiver.OnScreenListener onScreenListener = new ScreenActionReceiver.OnScreenListener() {

        @Override
        public void screenStateChanged(boolean isOpen) {
            // 屏幕关闭后，停止录音

            if (!isOpen) {
                // Stops and sends or discards an active recording when the screen turns off, since
                // the finger-up event may never arrive; this listener is added on ACTION_DOWN and
                // removed again in stopRecordEvent.
                stopRecordEvent();
            }
        } // end screenStateChanged
    };

    /**
     * 初始化界面组件
     */
    private void initView(View view) {

        this.initTitleBar(0, true, 0);
        baseback.setText("");
        baseback.setBackgroundResource(R.drawable.btn_left_selector);

        picBtn = view.findViewById(R.id.chat_pic_btn);
        switch_keyboard_btn = view.findViewById(R.id.switch_keyboard_btn);
        message = (EditText) view.findViewById(R.id.message);
        chatToRecordBtn = view.findViewById(R.id.chat_torecord_btn);
        rightBtn = view.findViewById(R.id.rightBtn);
        rightBtn.setTag(TAG_RECORD);
        myFacelayout = (LinearLayout) view.findViewById(R.id.myfaceLayout);
        mScrollLayout = (FaceScrollLayout) view.findViewById(R.id.ScrollLayoutTest);
        pageControl = (PageControlView) view.findViewById(R.id.pageControl);
        dataLoad = new DataLoading(mScrollLayout);
        bottomFaceTabGroup = (RadioGroup) view.findViewById(R.id.bottomFaceTabGroup);
        chatMessageListView = (MyListView) view.findViewById(R.id.formclient_listview);
        msgButtomLayout = (LinearLayout) view.findViewById(R.id.msgButtomLayout);
        topLayout = (LinearLayout) view.findViewById(R.id.topLayout);
        chat_plus_btn = (Button) view.findViewById(R.id.chat_plus_btn);
        chat_menu_layout = view.findViewById(R.id.chat_menu_layout);
        sendGiftBtn = (Button) view.findViewById(R.id.sendGiftBtn);
        sendVideoBtn = (Button) view.findViewById(R.id.videoBtn);
        attractNumberView = (TextView) view.findViewById(R.id.attractNumberView);
        brandView = (ImageView) view.findViewById(R.id.brandView);
        vipView = (LinearLayout) view.findViewById(R.id.vipView);
        userDetailView = (TextView) view.findViewById(R.id.userDetailView);

        // chatUser and tag come from the host activity's intent, not from fragment arguments.
        Intent intent = getActivity().getIntent();
        chatUser = (User) intent.getSerializableExtra("user");
        tag = intent.getStringExtra("flag");

        // For partners with an ID of 100000 or less both the input bar and the top layout are
        // hidden; onItemLongClick applies the same threshold, and handler case 14 shows the
        // layouts again.
        if (chatUser.getUserID() <= 100000) {
            msgButtomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        }


        // Face codes in the partner's name are converted before display.
        titleView.setText(ExpressionUtil.convetAllFaceToStr(getActivity(), chatUser.getUname()));
        attractNumberView.setText(chatUser.getPower() + ""); // 控件
        attractNumberView.setVisibility(View.GONE);

        // Shows age, then a localized separator string, then height.
        userDetailView.setText(chatUser.getAge() + getString(R.string.msg_user_desc) + chatUser.getHeight()); // 控件
    }

    /**
     * 数据初始化，视图初始化和事件绑定\视图监听器
     */
    private void initDataViewEvent() {
        getBrand();
        getMark();
        titleBar.setMinimumHeight(ExpressionUtil.dip2px(getActivity(), 74));

        // 业务对象初始化
        messageInfoService = MessageInfoService.getInstance();
        threadPoolManager = ThreadPoolManager.newInstance();


        // 事件初始化
        chatMessageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // initData fills listMsg before the adapter is created over that same list; later code
        // mutates listMsg and calls notifyDataSetChanged instead of handing the adapter new data,
        // except handler case 6, which builds a fresh adapter.
        initData();
        chatMessageListAdapter = new ChatMessageListAdapter(getActivity(), listMsg, chatHandler);
        chatMessageListAdapter.setItemViewOnClickListenr(listener);
        chatMessageListView.setAdapter(chatMessageListAdapter);
        // Starts at the newest item; with an empty list this passes -1.
        chatMessageListView.setSelection(listMsg.size() - 1);
        chatMessageListView.setOnItemLongClickListener(this);
        chatMessageListView.setonRefreshListener(messageRefreshListener);
        setRecordBtnEvent();
        clickInputMessage();

        // 添加点击事件
        attractNumberView.setOnClickListener(this);
        chat_plus_btn.setOnClickListener(this);
        sendGiftBtn.setOnClickListener(this);
        sendVideoBtn.setOnClickListener(this);
        picBtn.setOnClickListener(this);
        switch_keyboard_btn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);

        // 对输入框--数据变化的事件进行监听
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Flips rightBtn between send and voice modes as the input becomes non-empty or
                // empty; the tag guard avoids resetting the background on every keystroke.
                if (!StringUtil.isEmptyString(s.toString())) {
                    if (rightBtn.getTag() != TAG_SEND) {
                        rightBtn.setTag(TAG_SEND);
                        rightBtn.setBackgroundResource(R.drawable.btn_chat_sent_bg);
                    }
                } else {
                    if (rightBtn.getTag() != TAG_RECORD) {
                        rightBtn.setTag(TAG_RECORD);
                        rightBtn.setBackgroundResource(R.drawable.btn_voice_selector);
                    }
                }
            }
        });

        // 表情切换的监听器
        bottomFaceTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The normal tab lays out 5 columns of 20 faces per page from face set 0; the
                // second tab lays out 4 columns of 8 per page from face set 1, whose taps send at
                // once instead of inserting text.
                switch (checkedId) {
                    case R.id.normalFaceTab:
                        initFace(5, 20, 0, 0);
                        break;
                    case R.id.secondFaceTab:
                        initFace(4, 8, 0, 1);
                        break;
                }
            }
        });

    }

    /**
     * 初始化聊天界面
     */
    private void initData() {
        // 聊天记录---刚开始进入页面时，从数据库读
        listMsg.clear();
        // Loads the first page with start 1 and the result field, 20 at first; the later locals
        // named result shadow this field only inside this method.
        listMsg.addAll(messageInfoService.getMsgAll(start, result, chatUser.getUserID() + ""));
        int size = listMsg.size();

        // 已有聊天记录时，根据是否存在自己发出的消息更新已读状态
        if (size > 0) {

            // [[IN：对方发送到我这的]] [[OUT：自己发的]]
            if (!checkReadState()) {
                Constant.MSG_READ.put(chatUser.getUserID() + "", false);
            } else {
                int result = messageInfoService.getStateByToUserID(chatUser.getUserID() + "");
                Constant.MSG_READ.put(chatUser.getUserID() + "", result == 0 ? true : false);
            }

            // Sends a type-4 notice for this partner (see sendResponse) over the online channel,
            // then marks the conversation read locally and refreshes the bottom message indicator;
            // all of this only runs when history exists.
            ChatMsg chatMsg = new ChatMsg();
            chatMsg.setJsonMsg(sendResponse(chatUser.getUserID() + "", 4));

            MessageManager.getInstance().sendOnlineMsg(chatMsg);
            messageInfoService.updateIsReadState(chatUser.getUserID() + "");
            MessageManager.getInstance().refreshButtomMsg();
        }

        // 存在类型为107的付费消息时，隐藏底部输入布局
        int result = messageInfoService.getMsgByPay(chatUser.getUserID() + "", "107");
        if (result > 0) {
            msgButtomLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // Registers chatHandler for this partner with MessageManager and the network receiver so
        // incoming messages and network changes reach this screen; exit, called from onDestroy,
        // clears both.
        MessageManager.getInstance().setMessageHandler(chatHandler, chatUser.getUserID() + "");
        NetWorkBroadcastReceiver.setHandler(chatHandler);
        Constant.onMessageUi = true; // 聊天界面
        super.onResume();
    }

    /**
     * 聊天界面的消息处理
     */
    private Handler chatHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Messages can still arrive after the fragment detaches, so every case is skipped
            // while no activity is attached.
            if (MessageFragment.this.getActivity() != null) {
                Bundle data = null;
                MessageInfo tempmsg = null;

                switch (msg.what) {
                    // what 3 only redraws the list from listMsg as it stands.
                    case 3:
                        chatMessageListAdapter.notifyDataSetChanged();
                        break;
                    case 4:
                        data = msg.getData();

                        // what 4 carries upload progress; the target entry is found by comparing
                        // its stored content with msgContent, and only the first match is updated.
                        // Example: progress 512 of totalSize 2048 gives 25.
                        long progress = data.getLong("progress");
                        long totalSize = data.getLong("totalSize");
                        String msgContent = data.getString("msgContent");
                        int chatProgress = (int) ((progress / (float) totalSize) * 100);
                        int num = listMsg.size();

                        for (int i = 0; i < num; i++) {
                            MessageInfo messageInfo = listMsg.get(i);

                            if (messageInfo.getMsg().equals(msgContent)) {
                                messageInfo.setProgress(chatProgress);
                                listMsg.set(i, messageInfo);
                                break;
                            }
                        }

                        chatMessageListAdapter.notifyDataSetChanged();
                        break;
                    case 6:
                        data = msg.getData();
                        // what 6 comes from GetDataTask with the reloaded history; the list is
                        // replaced and a new adapter is set, which resets the scroll position.
                        ArrayList<MessageInfo> tempList = data.getParcelableArrayList("tempList");
                        int selection = 0;

                        if (tempList != null && tempList.size() > 0) {
                            listMsg.clear();
                            listMsg.addAll(tempList);

                            // Selects the remainder of the size modulo 20, or 20 when it divides
                            // evenly; 45 messages give 5, 40 give 20, and an empty result keeps 0.
                            selection = listMsg.size() % 20 == 0 ? 20 : listMsg.size() % 20;
                        }

                        chatMessageListAdapter = new ChatMessageListAdapter(getActivity(), listMsg, chatHandler);
                        chatMessageListView.setAdapter(chatMessageListAdapter);
                        chatMessageListView.setSelection(selection);
                        break;
                    case 7:
                        // 收到消息
                        data = msg.getData();
                        // what 7 is an incoming message parcel.
                        tempmsg = (MessageInfo) data.getParcelable("message");
                        String uniqueId = tempmsg.getUniqueid();
                        boolean isOnlineNotice = tempmsg.getMsgType() == 10;

                        int size = listMsg.size();

                        // 判断listMsg集合是否包含该uniqueId对应的对象---false的话，往listMsg添加该消息
                        for (int i = size - 1; i >= 0; i--) {
                            MessageInfo info = listMsg.get(i);

                            if (isOnlineNotice && info.getMsgType() == 10) {
                                listMsg.remove(i);
                            }

                            if (TextUtils.equals(info.getUniqueid(), uniqueId)) return;
                        }

                        // After appending, acknowledges with a type-4 notice and marks the
                        // conversation read on the thread pool, off the main thread.
                        listMsg.add(tempmsg);
                        ChatMsg chatMsg1 = new ChatMsg();
                        chatMsg1.setJsonMsg(sendResponse(chatUser.getUserID() + "", 4));
                        MessageManager.getInstance().sendOnlineMsg(chatMsg1);
                        chatMessageListAdapter.notifyDataSetChanged();

                        Thread thread = new Thread() {
                            public void run() {
                                messageInfoService.updateIsReadState(chatUser.getUserID() + "");
                            };
                        };

                        threadPoolManager.addExecuteTask(thread);
                        break;
                    case 11:
                        /* 收到对方消息回执，更新对应消息 */
                        data = msg.getData();
                        // what 11 is a receipt: every entry with the same uniqueId is replaced by
                        // the updated copy, then the list jumps to Constant.chatSelection.
                        tempmsg = (MessageInfo) data.getParcelable("message");
                        int listSize = listMsg.size();

                        for (int i = 0; i < listSize; i++)
                            if (listMsg.get(i).getUniqueid().equals(tempmsg.getUniqueid())) listMsg.set(i, tempmsg);

                        chatMessageListAdapter.notifyDataSetChanged();
                        chatMessageListView.setSelection(Constant.chatSelection);
                        break;
                    case 12:
                        /* 追加缓存的新消息 */
                        listMsg.addAll(Constant.chatMsgList); // 将子线程消息加到主线程的list中
                        chatMessageListAdapter.notifyDataSetChanged();
                        messageInfoService.updateIsReadState(chatUser.getUserID() + "");
                        Constant.chatMsgList.clear();

                        ChatMsg messages = new ChatMsg();
                        messages.setJsonMsg(sendResponse(chatUser.getUserID() + "", 4));
                        MessageManager.getInstance().sendOnlineMsg(messages);
                        break;
                    case 13:
                        // what 13 ends a recording from the handler side; the recorder was built
                        // with chatHandler, so it can post here. Unlike stopRecordEvent this path
                        // sends without the minimum-length check, and setting voiceOutTime to -1
                        // makes the later finger-up call skip stopping again.
                        Constant.ANIM_PLAYING = false;

                        if (voiceOutTime == 0) {
                            mr.stop();
                            voiceBuilder.dismiss();

                            if (voiceState == 0) {
                                sendVoiceFile(mr.path, 3);
                                voiceState = -1;
                            }
                            voiceOutTime = -1;
                        }
                        break;
                    case 14:
                        // 显示被隐藏的消息输入布局
                        msgButtomLayout.setVisibility(View.VISIBLE);
                        topLayout.setVisibility(View.VISIBLE);
                        break;
                    case 15: // 更新文件状态
                        // what 15 comes from uploadChatFile and updates the shown state of the
                        // file with that name.
                        data = msg.getData();
                        chatMessageListAdapter.updateFileState(data.getString("fileName"), data.getInt("fileState"));
                        break;
                }
            }

        }
    };

    /**
     * 是否存在自己发出（OUT）的消息
     * 
     * @return
     */
    private boolean checkReadState() {
        // True when at least one loaded message has from equal to "OUT"; an empty list gives
        // false, and the loop always visits the whole list.
        boolean result = false;

        for (MessageInfo msg : listMsg)
            if (msg.getFrom().equals("OUT")) result = true;

        return result;
    }

    /**
     * 获取品牌
     */
    private void getBrand() {
        // The brand icon is the first entry of the mapped array; an empty brand, or one without a
        // mapping, clears and hides the icon.
        if (chatUser.getBrand() != null && chatUser.getBrand().length() > 0) {
            if (ImageMappingTable.logoIconMap.get(chatUser.getBrand()) != null) {
                brandView.setBackgroundResource(ImageMappingTable.logoIconMap.get(chatUser.getBrand())[0]);
            } else {
                brandView.setBackgroundResource(0);
                brandView.setVisibility(View.GONE);
            }
        } else {
            brandView.setBackgroundResource(0);
            brandView.setVisibility(View.GONE);
        }
    }

    /**
     * 获取标识
     */
    private void getMark() {
        String[] mark = chatUser.getMark();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // Existing icons are removed first so repeated calls do not duplicate them.
        vipView.removeAllViews();

        for (String markName : mark) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(params);
            // Each non-empty mark adds an icon view; a name missing from markIconMap still adds a
            // view, only without an image, while empty names add nothing.
            if (!StringUtil.isEmptyString(markName)) {
                Integer markImgId = ImageMappingTable.markIconMap.get(markName);
                if (markImgId != null) imageView.setImageResource(markImgId);
                vipView.addView(imageView);
            }
        }
    }

    /**
     * 发送私密短视频
     * 
     * @param imgName
     * @param videoName
     */
    private void sendPrivateVideo(String imgName, String videoName) {
        // Builds the request path from the partner ID, image name and video name; flag 0 routes
        // the server response to case 0 of handleNetWorkData.
        String url = Url.getUri("/mbm/share/sendvideo/%d/%s/%s");
        url = String.format(url, chatUser.getUserID(), imgName, videoName);
        addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
    }

    /**
     * 长按--录音按钮
     */
    private void setRecordBtnEvent() {
        // 录音
        chatToRecordBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch event to the view's own handling.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Without external storage the press only shows a toast; the later
                        // ACTION_UP still calls stopRecordEvent, which checks storage again and
                        // does nothing.
                        if (!FileUtil.isHasSdcard()) {
                            Toast.makeText(getActivity(), "内存卡暂时无法使用", Toast.LENGTH_SHORT).show();
                        } else {
                            // Resets both flags so this press counts as a fresh recording, then
                            // opens the dialog, which also starts the recorder.
                            ScreenActionReceiver.addScreenListener(onScreenListener);
                            voiceState = 0;
                            voiceOutTime = 0;
                            Constant.ANIM_PLAYING = true;
                            MessageFragment.this.showVoiceDialog();
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        // 录音完成，发送录音信息
                        stopRecordEvent();
                        break;
                }

                return false;
            }
        });
    }

    /**
     * 停止录音
     */
    private void stopRecordEvent() {
        // The screen listener is removed first so a later screen-off does not try to stop the same
        // recording again.
        ScreenActionReceiver.removeScreenListener(onScreenListener);

        if (FileUtil.isHasSdcard()) {
            Constant.ANIM_PLAYING = false;

            // Skipped when handler case 13 already ended the recording. A voice length under 1000
            // is discarded with a toast, otherwise the file is sent as type 3; voiceState -1
            // blocks a second send from the same recording.
            if (voiceOutTime == 0) {
                mr.stop();
                voiceBuilder.dismiss();

                if (voiceState == 0) {
                    if (mr.getVoiceLength() < 1000) {
                        Toast.makeText(getActivity(), "录音时间太短，请重录", Toast.LENGTH_SHORT).show();
                    } else {
                        sendVoiceFile(mr.path, 3);
                    }
                    voiceState = -1;
                }
            }
        }
    }

    /**
     * 点击输入框事件
     */
    private void clickInputMessage() {

        // Tapping or focusing the input closes the face panel and the plus menu and resets the
        // face button to TAG_FACE, so its next press opens faces again.
        message.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ParserError")
            @Override
            public void onClick(View arg0) {
                try {
                    if (myFacelayout.getVisibility() == View.VISIBLE) {
                        myFacelayout.setVisibility(View.GONE);
                        switch_keyboard_btn.setTag(TAG_FACE);
                        switch_keyboard_btn.setBackgroundResource(R.drawable.btn_face_selector);
                    }

                    if (chat_menu_layout.getVisibility() == View.VISIBLE) {
                        chat_menu_layout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (myFacelayout.getVisibility() == View.VISIBLE) {
                        myFacelayout.setVisibility(View.GONE);
                        switch_keyboard_btn.setTag(TAG_FACE);
                        switch_keyboard_btn.setBackgroundResource(R.drawable.btn_face_selector);
                    }

                    if (chat_menu_layout.getVisibility() == View.VISIBLE) {
                        chat_menu_layout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    // 监听器：用于监听listView的item点击事件
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping a list item hides the keyboard and both panels and resets the face button.
            Util.hideIM(message);

            myFacelayout.setVisibility(View.GONE);
            chat_menu_layout.setVisibility(View.GONE);
            switch_keyboard_btn.setTag(TAG_FACE);
            switch_keyboard_btn.setBackgroundResource(R.drawable.btn_face_selector);
        }

    };

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.chat_pic_btn:
                photosClick();
                break;
            case R.id.attractNumberView: {
                Intent intent = new Intent(getActivity(), AttractUserUi.class);
                intent.putExtra("user", chatUser);
                startActivity(intent);
                break;
            }
            case R.id.chat_plus_btn:
                Util.hideIM(message);

                // Plus toggles the menu; the face panel is closed first so at most one panel is
                // open.
                if (myFacelayout.getVisibility() == View.VISIBLE) {
                    myFacelayout.setVisibility(View.GONE);
                }

                if (chat_menu_layout.getVisibility() == View.VISIBLE) {
                    chat_menu_layout.setVisibility(View.GONE);
                } else {
                    chat_menu_layout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.switch_keyboard_btn:
                try {
                    if (chat_menu_layout.getVisibility() == View.VISIBLE) {
                        chat_menu_layout.setVisibility(View.GONE);
                    }

                    // TAG_KEYBOARD means the face panel is open and the button offers the
                    // keyboard; any other tag, including none before the first press, opens the
                    // face panel on the normal tab and restores the text input in place of the
                    // record button.
                    if (switch_keyboard_btn.getTag() == TAG_KEYBOARD) {
                        if (myFacelayout.getVisibility() == View.VISIBLE) {
                            myFacelayout.setVisibility(View.GONE);
                        }

                        message.requestFocus();
                        Util.showIM(message);

                        switch_keyboard_btn.setBackgroundResource(R.drawable.btn_face_selector);
                        switch_keyboard_btn.setTag(TAG_FACE);
                    } else {
                        Util.hideIM(message);
                        myFacelayout.setVisibility(View.VISIBLE);
                        bottomFaceTabGroup.check(R.id.normalFaceTab);
                        message.setVisibility(View.VISIBLE);
                        chatToRecordBtn.setVisibility(View.GONE);
                        initFace(5, 20, 0, 0);

                        switch_keyboard_btn.setBackgroundResource(R.drawable.btn_keyborad_selector);
                        switch_keyboard_btn.setTag(TAG_KEYBOARD);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rightBtn:
                if (rightBtn.getTag() == TAG_SEND) {
                    try {
                        String msgs = message.getText().toString().trim();
                        // The check uses the trimmed text: empty or over 250 characters is
                        // rejected, so 251 characters shows the toast and keeps the input. The
                        // untrimmed text is what gets sent.
                        if (StringUtil.isEmptyString(msgs) || msgs.length() > 250) {
                            Toast.makeText(getActivity(), "输入的范围只能是0-250个字", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        sendTotalMessage(chatUser.getUserID(), 1, message.getText().toString());

                        message.setText("");
                        chatMessageListView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After a send attempt the button returns to voice mode even if sending threw.
                    rightBtn.setTag(TAG_RECORD);
                    rightBtn.setBackgroundResource(R.drawable.btn_voice_selector);
                } else if (rightBtn.getTag() == TAG_RECORD) {
                    // Voice mode hides the input, face button and face panel and shows the
                    // hold-to-record button; rightBtn becomes a cancel button.
                    message.setVisibility(View.GONE);
                    chatToRecordBtn.setVisibility(View.VISIBLE);
                    switch_keyboard_btn.setVisibility(View.GONE);
                    myFacelayout.setVisibility(View.GONE);
                    myFacelayout.setVisibility(View.GONE);
                    Util.hideIM(message);

                    rightBtn.setTag(TAG_CANCEL_RECORD);
                    rightBtn.setBackgroundResource(R.drawable.btn_chat_cancel_bg);
                } else if (rightBtn.getTag() == TAG_CANCEL_RECORD) {
                    // Cancel restores the input and picks send or voice mode from whether text is
                    // already present.
                    message.setVisibility(View.VISIBLE);
                    chatToRecordBtn.setVisibility(View.GONE);
                    switch_keyboard_btn.setVisibility(View.VISIBLE);
                    switch_keyboard_btn.setBackgroundResource(R.drawable.btn_face_selector);
                    switch_keyboard_btn.setTag(TAG_FACE);

                    if (StringUtil.isEmptyString(message.getText().toString())) {
                        rightBtn.setTag(TAG_RECORD);
                        rightBtn.setBackgroundResource(R.drawable.btn_voice_selector);
                    } else {
                        rightBtn.setTag(TAG_SEND);
                        rightBtn.setBackgroundResource(R.drawable.btn_chat_sent_bg);
                    }
                }
                break;
            case R.id.videoBtn:
                final User mUser = getUser();

                // A sender whose sex is 1 pays 100 for a private video: a balance below 100, such
                // as 99, only offers the recharge screen, otherwise a confirmation precedes
                // recording. Other senders go straight to recording. Request code 4 brings the
                // recorded paths back to onActivityResult.
                if (mUser.getSex() == 1) {
                    if (mUser.getCurrency() < 100) {
                        showInfoDialog("发送专属秀需要100美币，您的美币不足，是否要去充值?", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                                Intent intent = new Intent(getActivity(), TicketUi.class);
                                startActivity(intent);
                            }
                        }, true);
                        return;
                    }

                    showInfoDialog("发送专属秀需要100美币，是否要发专属秀?", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            Intent intent = new Intent(getActivity(), RecordVideoUi.class);
                            intent.putExtra("maxRecordTime", 15500);
                            startActivityForResult(intent, 4);
                        }
                    }, true);
                } else {
                    Intent intent = new Intent(getActivity(), RecordVideoUi.class);
                    intent.putExtra("maxRecordTime", 15500);
                    startActivityForResult(intent, 4);
                }
                break;
            case R.id.sendGiftBtn:
                // The gift screen opens only when the partner is not the logged-in user; its
                // result arrives with request code 3.
                if (!isLoginUser()) {
                    Intent intent4 = new Intent(getActivity(), BuyGiftUi.class);
                    intent4.putExtra("userID", chatUser.getUserID());
                    startActivityForResult(intent4, 3);
                }
                break;
        }
    }

    /**
     * 当前用户是否为登录用户
     * 
     * @return
     */
    private boolean isLoginUser() {
        // True when the partner's ID equals the logged-in user's ID.
        return chatUser.getUserID() == getUser().getUserID();
    }

    @Override
    public void onLeftButtonClick() {
        // Unless the flag extra is "1", the host activity finishes with RESULT_OK before the base
        // handling runs.
        if (!"1".equals(tag)) {
            Intent intent = new Intent();
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        super.onLeftButtonClick();
    }

    @Override
    public boolean onBackPressed() {
        boolean result = true;

        // Back closes the face panel first, then the menu, and only otherwise defers to the base
        // class; true means the press was consumed here.
        if (myFacelayout.getVisibility() == View.VISIBLE) {
            myFacelayout.setVisibility(View.GONE);
            switch_keyboard_btn.setTag(TAG_FACE);
            switch_keyboard_btn.setBackgroundResource(R.drawable.btn_face_selector);
        } else if (chat_menu_layout.getVisibility() == View.VISIBLE) {
            chat_menu_layout.setVisibility(View.GONE);
        } else {
            result = super.onBackPressed();
        }

        return result;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        try {
            // List positions are one ahead of listMsg indices, so position - 1 addresses the
            // entry; an out-of-range index throws and is caught below.
            MessageInfo info = listMsg.get(position - 1);
            String[] longClickItemStr = null;

            // In chats with IDs of 100000 or less only copy is offered; otherwise type 1 messages
            // offer copy and delete, and every other type offers only delete.
            if (chatUser.getUserID() <= 100000) {
                longClickItemStr = new String[] {getString(R.string.msg_desc7)};
            } else {
                if (1 == info.getMsgType()) {
                    longClickItemStr = new String[] {getString(R.string.msg_desc7), getString(R.string.msg_desc8)};
                } else {
                    longClickItemStr = new String[] {getString(R.string.msg_desc8)};
                }
            }

            final String[] itemStr = longClickItemStr;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Dialog dialog = builder.setItems(longClickItemStr, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MessageInfo info = listMsg.get(position - 1);

                    // The choice is identified by comparing item text, because the item array
                    // differs between cases.
                    if (itemStr[which].equals(getString(R.string.msg_desc7))) {
                        // 剪切板
                        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(
                                Context.CLIPBOARD_SERVICE);
                        cm.setText(info.getMsg());
                    } else {
                        // Deletes by database ID, then removes the same position from listMsg so
                        // the list matches storage without a reload.
                        messageInfoService.delMsgByID(info.getId() + "");
                        listMsg.remove(position - 1);
                        chatMessageListAdapter.notifyDataSetChanged();
                    }
                }
            }).create();

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning true consumes the long press so no click follows.
        return true;
    }

    /**
     * 本地照片
     */
    private void photosClick() {
        if (!FileUtil.isHasSdcard()) {
            Toast.makeText(getActivity(), "内存卡暂时无法使用", Toast.LENGTH_SHORT).show();
        } else {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pic_dialog, null);
            TextView contentView = (TextView) view.findViewById(R.id.message);
            TextView picImage = (TextView) view.findViewById(R.id.picView);
            TextView cameraView = (TextView) view.findViewById(R.id.cameraView);
            contentView.setVisibility(View.GONE);

            final Dialog signDialog = new Dialog(getActivity(), R.style.MyDialog);
            signDialog.setContentView(view);

            Window dialogWindow = signDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The dialog is 85% of the screen width and at least half the screen width high; on a
            // 1080-pixel-wide screen that is 918 by at least 540.
            lp.width = (int) (Constant.screenWidth * 0.85);
            lp.height = Math.max(lp.height, (int) (Constant.screenWidth * 0.5));
            dialogWindow.setAttributes(lp);

            signDialog.setCancelable(true);
            signDialog.setCanceledOnTouchOutside(true);
            signDialog.show();

            picImage.setOnClickListener(new View.OnClickListener() {
                // 去图库选择
                @Override
                public void onClick(View arg0) {
                    // The gallery result arrives with request code 0 and is re-encoded before
                    // sending.
                    Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                    getImage.addCategory(Intent.CATEGORY_OPENABLE);
                    getImage.setType("image/*");
                    getImage.putExtra("outputFormat", ".jpg");
                    MessageFragment.this.startActivityForResult(getImage, 0);
                    signDialog.dismiss();
                    signDialog.cancel();
                }
            });

            cameraView.setOnClickListener(new View.OnClickListener() {
                // 启动相机
                @Override
                public void onClick(View arg0) {
                    // 拍照图片的保存路径，图片文件格式为jpg
                    picFilePath = FileUtil.getChatFilePath(".jpg");

                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    intent.putExtra("camerasensortype", 2);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picFilePath)));
                    intent.putExtra("autofocus", true);
                    intent.putExtra("fullScreen", false);
                    intent.putExtra("return-data", true);
                    MessageFragment.this.startActivityForResult(intent, 1);
                    signDialog.dismiss();
                    signDialog.cancel();
                }
            });
        }
    }

    /**
     * 显示录音的配置界面
     */
    private void showVoiceDialog() {
        voiceBuilder = new Dialog(getActivity(), R.style.showDialog);
        View faceEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.voice_dialog, null);
        ImageButton voiceViews = (ImageButton) faceEntryView.findViewById(R.id.loadVoice);

        voiceBuilder.setContentView(faceEntryView);

        Window dialogWindow = voiceBuilder.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();

        // A square dialog at 55% of the shorter screen side; 1080 by 1920 gives 594 pixels.
        int width = (int) (Math.min(Constant.screenWidth, Constant.screenHeight) * 0.55);
        p.height = width;
        p.width = width;

        dialogWindow.setAttributes(p);
        voiceBuilder.show();

        try {
            // The recorder's file name comes from the absolute value of a random UUID's hash; it
            // also receives chatHandler, which is how handler case 13 can be reached.
            int uuid = Math.abs(UUID.randomUUID().hashCode());
            mr = new AudioRecorder(String.valueOf(uuid), chatHandler);
            mr.start();

            new RecordAnim(mr.getRecorder(), voiceViews).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param colnums
     *            表情的列数
     * @param pagesize
     *            每一页的表情数量
     * @param type
     *            显示样式，传0
     * @param faceIndex
     *            表情组序号
     */
    private void initFace(int colnums, int pagesize, int type, int faceIndex) {
        // Rebuilds every page from scratch, so each call replaces the previous face set.
        mScrollLayout.removeAllViews();
        face = null;
        face = ExpressionUtil.getFaceMap(faceIndex); // 获取表情
        resIDs = new ArrayList<Integer>();

        // resIDs follows the map's iteration order, and list holds one map per face whose "name"
        // is its 1-based position; FaceListener subtracts 1 from that name to find the resource.
        for (Map.Entry<String, Integer> entry : face.entrySet()) {
            resIDs.add(face.get(entry.getKey()));
        }

        List<Map> list = new ArrayList<Map>();
        int n = 0;

        for (int key = 0, size = resIDs.size(); key < size; key++) {
            n++;

            Map map = new HashMap();
            map.put("name", n);
            list.add(map);
        }

        // 一个表情滚动页的一个表情项的实际尺寸
        int itemSize = (int) (faceIndex == 0 ? this.getResources().getDimension(R.dimen.normal_face_width) : this
                .getResources().getDimension(R.dimen.second_face_width));
        // The page count rounds up: 45 faces at 20 per page give 3 pages, the last holding 5.
        // FaceAdapter gets the page index and page size to pick its slice.
        int pageNo = (int) Math.ceil(list.size() / Float.valueOf(pagesize));

        for (int i = 0; i < pageNo; i++) {
            GridView appPage = new GridView(getActivity());

            // 设置点击gridview里面的图片时内部显示为透明
            appPage.setSelector(R.color.transparent);
            appPage.setNumColumns(colnums); // 设置每页表情列数
            appPage.setAdapter(new FaceAdapter(getActivity(), list, i, resIDs, pagesize, type, itemSize)); // 适配器
            appPage.setOnItemClickListener(new FaceListener(faceIndex));

            mScrollLayout.addView(appPage);
        }

        // Returns to the first page and rebinds the page indicator and loader to the rebuilt
        // layout.
        mScrollLayout.setCurrentScreenIndex(0);
        pageControl.bindScrollViewGroup(mScrollLayout);
        dataLoad.bindScrollViewGroup(mScrollLayout);
    }

    /**
     * 在输入框光标处插入表情
     * 
     * @param drawResID
     *            表情资源ID
     * @param tempEdit
     *            输入框
     */
    private void onClick_RandomInsertFace(int drawResID, EditText tempEdit) {
        CharSequence face_str = "";
        Map<String, Integer> faceMap = ExpressionUtil.getFaceMap(0); // 获取里面的值映射

        // Finds the key for the tapped resource in face set 0; == here unboxes the Integer, so
        // values compare numerically. With no match face_str stays empty.
        for (Map.Entry<String, Integer> entry : faceMap.entrySet()) {
            if (entry.getValue() == drawResID) {
                face_str = entry.getKey();
                break;
            }
        }

        // 获取到本地表情值
        face_str = ExpressionUtil.convetLocalFaceToStr(getActivity(), face_str);
        int index = tempEdit.getSelectionStart();// 获取光标所在位置
        Editable etb = tempEdit.getText();
        int length = etb.length();

        // Insertion only happens while the current text has at most 240 characters; longer text is
        // left unchanged. The send path separately rejects over 250.
        if (length <= 240) {
            // With the cursor inside the text the content is rebuilt as prefix, face, suffix:
            // "hello" with the cursor at 2 becomes "he" + face + "llo", and the cursor moves to 2
            // plus the face length. At the end the face is appended.
            if (index < length) {
                CharSequence msg = etb.subSequence(0, length);
                CharSequence msg_prefix = msg.subSequence(0, index);
                CharSequence msg_suffix = msg.subSequence(index, length);

                tempEdit.setText(null); // 清空内容，重新赋值
                tempEdit.append(msg_prefix);
                tempEdit.append(face_str);
                tempEdit.append(msg_suffix);
            } else {
                tempEdit.append(face_str);
            }

            try {
                // setSelection throws if the computed position lies past the resulting text; that
                // failure is ignored and the cursor stays where append left it.
                tempEdit.setSelection(index + face_str.length());
            } catch (Exception e) {
            }
        }
    }

    /**
     * 发送图片，此处的filePath是一个具体到图片名字的路径
     * 
     * @param filePath
     *            图片文件路径
     */
    private void sendPicMessage(String filePath) {
        try {
            // Takes the name between the last '/' and the last '.': "/a/b/abc.jpg" gives "abc",
            // sent as own ID + "/abc.jpg" with type 2.
            String uniqueid = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
            String fileName = getUser().getUserID() + File.separator + uniqueid + ".jpg";
            sendTotalMessage(chatUser.getUserID(), 2, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送视频消息
     * 
     * @param videoPath
     *            文件的地址和文件名
     */
    private void sendVideoMessage(String videoPath) {
        try {
            String snapShotPath = FileUtil.getChatFilePath(".jpg");

            // Without a cover snapshot the video is not sent at all.
            if (!VideoUtils.getSnapShotFile(getActivity().getContentResolver(), videoPath, snapShotPath, 0)) {
                Toast.makeText(getActivity(), "获取不到视频缩略图，无法发送", Toast.LENGTH_SHORT).show();
            } else {
                // 图片的文件名
                String picUniqueid = snapShotPath.substring(snapShotPath.lastIndexOf("/") + 1,
                        snapShotPath.lastIndexOf("."));
                String picName = getUser().getUserID() + File.separator + picUniqueid + ".jpg";

                // 视频文件名
                String videoUniqueid = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.lastIndexOf("."));
                String videoName = getUser().getUserID() + File.separator + videoUniqueid + ".mp4";

                // 消息体：消息所存放的地址
                String msgContent = picName + "@@" + videoName;
                // 消息类型为12
                sendTotalMessage(chatUser.getUserID(), 12, msgContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传私密视频
     * 
     * @param imgPath
     * @param videoPath
     */
    private void uploadPrivateVideo(final String imgPath, final String videoPath) {
        VideoUploadHelper videoUploadHelper = new VideoUploadHelper();
        // The helper reports each file separately through uploadResult, told apart by fileType.
        videoUploadHelper.uploadFile(videoPath, imgPath, MbmApplication.getInstance().getS3ChatBucket(),
                new VideoUploadHelper.OnUploadStateListener() {

                    @Override
                    public void uploadResult(boolean success, String fileName, int fileType) {
                        if (success) {
                            if (fileType == VideoUploadHelper.TYPE_VIDEO) {
                                uploadVideoName = fileName;
                            } else {
                                // The request pairs this cover name with whatever uploadVideoName
                                // holds at that moment, so the video result needs to have been
                                // reported first for both names to belong together.
                                uploadImgName = fileName;
                                sendPrivateVideo(fileName, uploadVideoName);
                            }
                        } else {
                            // On failure the user may retry, which uploads both files again from
                            // the original paths.
                            showInfoDialog("视频上传失败，是否重试一次?", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                    showWaitingDialog("发送视频中，请稍候");
                                    uploadPrivateVideo(imgPath, videoPath);
                                }
                            }, true);
                        }
                    }
                });
    }

    /**
     * 发送语音文件
     * 
     * @param path
     *            语音文件路径
     * @param type
     *            语音文件类型
     */
    private void sendVoiceFile(String path, int type) {
        User user = getUser();
        File file = new File(path);
        MediaPlayer mediaPlayer = new MediaPlayer();
        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);
            // The file is opened only to measure its duration; the stream is closed in finally
            // whether or not prepare succeeded.
            mediaPlayer.setDataSource(inputStream.getFD());
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 语音文件名格式：bucket_文件名_时长.amr
        String result = ExpressionUtil.countVoiceTime(mediaPlayer.getDuration());
        mediaPlayer.release();
        // 语音文件名称
        String fileName = MbmApplication.getInstance().getS3ChatBucket() + "_" + file.getName().split("\\.")[0] + "_"
                + result + ".amr";
        // 缓存路径
        String NewFilePath = FileUtil.getImageCachePath().getAbsolutePath() + File.separator + fileName;
        // 重新命名
        file.renameTo(new File(NewFilePath));

        // 语音文件发送到S3服务器的文件名：区分用户
        String s3FileName = user.getUserID() + File.separator + fileName;
        // The remote name is prefixed with the sender's own user ID.
        sendTotalMessage(chatUser.getUserID(), 3, s3FileName);
    }

    /**
     * 发送消息
     * 
     * @param toUserId
     *            发送到的用户ID
     * @param msgType
     *            消息类型
     * @param msgContent
     *            消息内容
     */
    private void sendTotalMessage(int toUserId, int msgType, String msgContent) {
        try {
            boolean isFile = false;
            // 2 图片，3 语音，12 视频
            if (2 == msgType || 3 == msgType || 12 == msgType) {
                isFile = true;
            }

            // 总消息体
            MessageInfo messageInfo = saveMessage(msgContent, toUserId + "", msgType, 0);
            // 发送文件：图片、语音、视频
            if (isFile) {
                uploadChatFile(messageInfo, chatHandler);
            }

            // 非文件消息：文字和表情
            else {
                // Text and face messages go straight onto the online channel as the string built
                // by returnSendMsg, with the saved MessageInfo attached.
                String resultMsg = ExpressionUtil.returnSendMsg(toUserId + "", msgType, msgContent, 0);
                ChatMsg chatMsg = new ChatMsg();

                chatMsg.setMsg(messageInfo);
                chatMsg.setJsonMsg(resultMsg);
                MessageManager.getInstance().sendOnlineMsg(chatMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传聊天文件
     * 
     * @param messageInfo
     *            消息实体Bean
     * @param handler
     *            消息处理器
     */
    public static void uploadChatFile(final MessageInfo messageInfo, final Handler handler) {
        final String msgContent = messageInfo.getMsg();
        final String toUserId = messageInfo.getToUserId() + "";
        final int msgType = messageInfo.getMsgType();
        // 文件的发送状态
        final int sendState = MessageInfoService.getInstance().getSendFileState(msgContent, toUserId);
        // 发送的文件名
        String fileName = msgContent;

        // 发送私密视频时
        if (msgType == 12) {
            // Type 12 content without "@@", or with only one part, returns without uploading or
            // notifying.
            String[] fileNames = msgContent.split("@@");
            if (fileNames == null || fileNames.length < 2) return; // 至少有两个文件名

            // 状态为3或2时上传封面图片，否则先上传视频
            if (sendState == 3 || sendState == 2) {
                fileName = fileNames[0];
            } else {
                fileName = fileNames[1];
            }
        }

        // 文件上传的存储地址
        final String filePath = FileUtil.getImageCachePath().getAbsolutePath() + File.separator
                + fileName.substring(fileName.lastIndexOf("/") + 1);

        // 创建并开始发送-文件上传
        new FileUploadTask(new FileUploadTask.FileUploadCb() {
            @Override
            public void execFileUploadCb(boolean result, String errStr, String fileName) {
                if (result) {
                    // 私密视频：视频上传成功后标记状态，再继续上传封面
                    if (msgType == 12 && sendState != 3) {
                        MessageInfoService.getInstance()
                                .updateSendFileState(msgContent, toUserId + "", "3");
                        uploadChatFile(messageInfo, handler);
                    } else {
                        LogUtil.log(LogUtil.LOG_ENUM.INFO, "文件消息进入发送队列");
                        String resultMsg = ExpressionUtil.returnSendMsg(toUserId, msgType, fileName, 0);

                        ChatMsg chatMsg = new ChatMsg();
                        chatMsg.setMsg(messageInfo);
                        chatMsg.setJsonMsg(resultMsg);

                        MessageManager.getInstance().sendOnlineMsg(chatMsg);
                        // 修改发送状态：发送成功不一定已读
                        MessageInfoService.getInstance().updateSendFileState(msgContent, toUserId + "", "1");
                    }
                } else {
                    LogUtil.log(LogUtil.LOG_ENUM.INFO, "文件上传失败");

                    // 修改发送状态
                    if (msgType == 12 && sendState != 3) {
                        MessageInfoService.getInstance().updateSendFileState(msgContent, toUserId + "", "4");
                    } else {
                        MessageInfoService.getInstance().updateSendFileState(msgContent, toUserId + "", "2");
                    }
                }

                // Tells the caller the outcome with fileState 1 for success and 2 for failure.
                if (handler != null) {
                    // 通知本地更新消息体的发送状态：发送成功不一定已读
                    Message msg = new Message();
                    msg.what = 15;
                    Bundle bundle = new Bundle();
                    bundle.putString("fileName", fileName);
                    bundle.putInt("fileState", result ? 1 : 2);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }).runTask(filePath, fileName, MbmApplication.getInstance().getS3ChatBucket()); // 开始上传文件
    }

    /**
     * 存储发送的消息到本地
     * 
     * @param msg
     *            消息内容
     * @param toUserid
     *            发送到的用户ID
     * @param type
     *            消息类型
     * @param sendFileState
     *            消息发送状态
     */
    private MessageInfo saveMessage(String msg, String toUserid, int type, int sendFileState) {
        // The stored record is appended to listMsg so the adapter, which shares that list, shows
        // it.
        MessageInfo messageInfo = messageInfoService.insertMsgInLocal(msg, toUserid, type, sendFileState);

        listMsg.add(messageInfo);

        // The adapter check lets this run even before initDataViewEvent has created the adapter.
        if (chatMessageListAdapter != null) {
            chatMessageListAdapter.notifyDataSetChanged();
            chatMessageListView.setVisibility(View.VISIBLE);
        }

        return messageInfo;
    }

    private String sendResponse(String toid, int type) {
        // Example: toid "123" and type 4 give {"msgID":4,"userID":123} followed by a newline; the
        // ID is inserted without quotes, so callers pass numeric text.
        String reponse = "{\"msgID\":" + type + ",\"userID\":" + toid + "}\n";
        return reponse;
    }


    private class GetDataTask extends AsyncTask<Void, Void, ArrayList<MessageInfo>> {

        @Override
        protected ArrayList<MessageInfo> doInBackground(Void... params) {
            ArrayList<MessageInfo> list = null;

            try {
                // Waits one second, then asks for 20 more rows than are shown from the same start,
                // so 20 shown loads 40. The result field keeps the grown window, which
                // onActivityResult case 3 reuses.
                Thread.sleep(1 * 1000);
                result = listMsg.size() + 20;
                list = messageInfoService.getMsgAll(start, result, chatUser.getUserID() + "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<MessageInfo> results) {
            try {
                // An empty or failed load still ends the refresh indicator; only the list update
                // is skipped.
                if (null != results && results.size() > 0) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putParcelableArrayList("tempList", results);
                    msg.setData(data);
                    msg.what = 6;
                    chatHandler.sendMessage(msg); // 到主线程Handler的handleMessage
                }

                if (null != chatMessageListView) {
                    chatMessageListView.onRefreshComplete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(results);
        }
    }

    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        dismissWaitingDialog();

        if (!StringUtil.isEmptyString(result) && getActivity() != null) {
            int resultCode = JsonUtil.getCode(result);

            // Code 0 with flag 0 means the private video request from sendPrivateVideo succeeded.
            if (resultCode == 0) {
                switch (requestFlag) {
                    case 0: // 发送私密短视频成功后
                        dismissWaitingDialog();

                        String msg = ExpressionUtil.getVideoMsgContent(uploadImgName, uploadVideoName);
                        // The message is saved with state 1 because both files are already
                        // uploaded, so it does not pass through uploadChatFile.
                        saveMessage(msg, chatUser.getUserID() + "", 12, 1);

                        // 本地扣除美币
                        User user = getUser();
                        // The balance is reduced by the server-reported delCurrency and clamped at
                        // zero, so 80 minus 100 gives 0.
                        int delCurrency = (Integer) JsonUtil.getObject(result, "delCurrency");
                        int newCurrency = user.getCurrency() - delCurrency;
                        newCurrency = newCurrency < 0 ? 0 : newCurrency;
                        user.setCurrency(newCurrency);

                        MbmApplication.getInstance().setUser(user);
                        break;
                }
            } else if (requestFlag == 0) {
                // Non-zero codes for this request map to specific dialogs for 25, 51 and 52 and a
                // general failure message otherwise.
                if (resultCode == 25) {
                    showInfoDialog("美币不足");
                } else if (resultCode == 51) {
                    showInfoDialog("不能给自己发视频");
                } else if (resultCode == 52) {
                    showInfoDialog("只能给自己的粉丝发视频哦~");
                } else {
                    showInfoDialog("私视频发送失败~");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results and results that arrive after detaching are ignored.
        if (resultCode != Activity.RESULT_CANCELED && getActivity() != null) {
            switch (requestCode) {
                case 0:
                    chat_menu_layout.setVisibility(View.GONE);

                    if (intent != null) {
                        // A gallery pick is resolved from its URI to a path, re-encoded at quality
                        // 75 into a new chat file, and that copy is sent; this local picFilePath
                        // shadows the field.
                        String picFilePath = FileUtil.getFilePath(getActivity(), intent.getData());
                        String tempFilepath = FileUtil.getChatFilePath(".jpg");

                        // 图片压缩一下
                        ImageUtil.encodeImage(picFilePath, tempFilepath, 75);
                        sendPicMessage(tempFilepath);
                    }
                    break;
                case 1: // 发送图片
                    chat_menu_layout.setVisibility(View.GONE);

                    // A camera capture is re-encoded in place at quality 75 from the path stored
                    // before launch.
                    ImageUtil.encodeImage(picFilePath, picFilePath, 75);

                    sendPicMessage(picFilePath);
                    break;
                case 2: // 发送视频
                    // The picked video's URI is resolved to a path; an empty path returns with a
                    // toast before super.onActivityResult is reached.
                    String videoPath = FileUtil.getFilePath(getActivity(), intent.getData());

                    if (StringUtil.isEmptyString(videoPath)) {
                        Toast.makeText(getActivity(), "找不到视频路径", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    sendVideoMessage(videoPath);
                    break;
                case 3:
                    chat_menu_layout.setVisibility(View.GONE);
                    // After a gift is sent the current history window is reloaded from storage so
                    // it appears.
                    boolean isSendGift = intent.getBooleanExtra("isSendGift", false);

                    if (isSendGift) {
                        listMsg.clear();
                        listMsg.addAll(messageInfoService.getMsgAll(start, result, chatUser.getUserID() + ""));
                        chatMessageListAdapter.notifyDataSetChanged();
                    }

                    break;
                case 4: // 发送专属秀视频
                    chat_menu_layout.setVisibility(View.GONE);

                    String videoImagePath = intent.getStringExtra("videoImagePath");
                    String privateVideoPath = intent.getStringExtra("videoPath");

                    // Both paths from the recorder must be present; otherwise a toast is shown and
                    // nothing is uploaded.
                    if (StringUtil.isEmptyString(privateVideoPath) || StringUtil.isEmptyString(videoImagePath)) {
                        Toast.makeText(getActivity(), "视频获取失败", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    showWaitingDialog("发送视频中，请稍候");
                    uploadPrivateVideo(videoImagePath, privateVideoPath);
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 退出聊天界面
     */
    private void exit() {
        // Clears the handlers registered in onResume so messages and network events stop targeting
        // this fragment; skipped once detached.
        if (getActivity() != null) {
            Constant.onMessageUi = false;
            MessageManager.getInstance().setMessageHandler(null, chatUser.getUserID() + "");
            NetWorkBroadcastReceiver.setHandler(null);
        }
    }

    @Override
    public void onDestroy() {
        exit();
        listMsg.clear();
        // Nothing may use listMsg after this point, since the field is now null.
        listMsg = null;

        // 如果在播放声音时，退出就马上停止，动画也要同时停掉
        if (Constant.mediaPlayer.isPlaying()) {
            if (animationDrawable != null) {
                animationDrawable.stop();
            }

            Constant.mediaPlayer.stopVoice();
        }

        super.onDestroy();
    }

    private class FaceListener implements AdapterView.OnItemClickListener {
        /**
         * Face set of the page this listener serves, fixed at construction by initFace.
         */
        int faceIndex = 0;

        public FaceListener(int faceIndex) {
            this.faceIndex = faceIndex;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Map map = (Map) parent.getItemAtPosition(position);
            // The item's "name" is 1-based, so name 1 maps to resIDs index 0.
            int posis = Integer.parseInt(map.get("name").toString());
            int resid = resIDs.get(posis - 1);

            // Set 0 inserts the face into the input; set 1 looks up the key for the resource and
            // sends it at once as a type 1 message, stopping at the first match.
            if (faceIndex == 0) {
                onClick_RandomInsertFace(resid, message);
            } else if (faceIndex == 1) {
                Map<String, Integer> faceMap = ExpressionUtil.getFaceMap(1);

                for (Map.Entry<String, Integer> entry : faceMap.entrySet()) {
                    if (entry.getValue() == resid) {
                        // 发送表情消息
                        sendTotalMessage(chatUser.getUserID(), 1, entry.getKey());
                        break;
                    }
                }
            }
        }

    }
}
