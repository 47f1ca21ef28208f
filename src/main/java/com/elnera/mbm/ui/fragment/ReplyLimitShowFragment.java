/*
 * Lets the user reply to a comment. It reads a user id and a key from the host activity's intent,
 * and the title bar's right button sends the typed text as a POST to the share reply endpoint. The
 * button stays disabled while the request is pending: success shows a toast and closes the
 * activity, and failure shows a toast and re-enables the button.
 */
package com.elnera.mbm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.ui.widget.Util;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

import java.net.URLEncoder;

public class ReplyLimitShowFragment extends BaseFragment implements View.OnClickListener{
	private int userID;
	private TextView editText;
	private String key;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.reply_limit_show_fragment, container, false);
		Intent intent = getActivity().getIntent();
		try {
			userID = intent.getIntExtra("userID", 0);
			key = intent.getStringExtra("key");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// userID falls back to 0 when the extra is missing, and 0 closes the activity, though the
		// view is still built and returned.
		if(userID==0){
			getActivity().finish();
		}
		initTitleBar(0, true, 0);
		titleView.setText("回复评论");
		// The base title bar button becomes the send button, and its clicks arrive in
		// onRightButtonClick.
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setText("发送");
		editText=(EditText)view.findViewById(R.id.editText);
		Util.showIM(editText);
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void sendReplyContent(String content){
		// Passes 8002 as the second getUri argument. format fills in uid, key and content, and the
		// content is encoded with the one-argument encode, which uses the platform default
		// charset.
		String string = Url.getUri("/mbm/share/replypost?uid=%d&p=%s&content=%s", 8002);
		String urlString = String.format(string, userID,key,URLEncoder.encode(content));
		addAsyncTack(0, urlString, RestfulHelper.RequestMethod.POST);
	}
	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		String replyContent = editText.getText().toString();
		if(StringUtil.isEmptyString(replyContent)){
			Toast.makeText(getActivity(), "评论内容不能为空", Toast.LENGTH_SHORT).show();
		}else{
			baseBtn.setClickable(false);
			sendReplyContent(replyContent);
		}
	}
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// Empty results and a detached fragment are ignored, and in that case the button stays
		// disabled.
		if(StringUtil.isEmptyString(result) || getActivity() == null){
			return;
		}
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			Toast.makeText(getActivity(), "回复发送成功~", Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}else{
			Toast.makeText(getActivity(), "发送失败，请重试", Toast.LENGTH_SHORT).show();
			baseBtn.setClickable(true);
		}
	}
}
