/*
 * Shows a list built from ImageMappingTable.logoIconMap, sorted with PinyinComparator, with a
 * SideBar for jumping by letter. Tapping an entry returns its id to the calling activity with
 * RESULT_OK. The SideBar's letter overlay is a TextView added straight to the WindowManager in
 * onCreateView and removed in onDestroyView. Those two steps must stay paired, or the overlay
 * remains attached after the fragment's views are gone.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.data.ImageMappingTable;
import com.elnera.mbm.model.Content;
import com.elnera.mbm.ui.adapter.MyAdapter;
import com.elnera.mbm.ui.view.SideBar;
import com.elnera.mbm.util.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AddTransportationFragment extends BaseFragment {

	private ListView mListView;
	private SideBar indexBar;
	private WindowManager mWindowManager;
	private TextView mDialogText;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.add_transportation_ui, container, false);
		initTitleBar(R.string.trasportation, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		super.onCreate(savedInstanceState);
		
		mListView = (ListView)rootView.findViewById(R.id.list);
		indexBar = (SideBar)rootView.findViewById(R.id.sideBar);
		// Inflated without a parent because it lives in its own window, not in the fragment's
		// layout.
		mDialogText = (TextView)LayoutInflater.from(getActivity()).inflate(R.layout.list_position, null);
		// It starts invisible; the SideBar receives it below and controls when it appears.
		mDialogText.setVisibility(View.INVISIBLE);
		
		mWindowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		// Not focusable and not touchable, so the overlay never takes key input or touches meant
		// for the list beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);


		List<Content> list=new ArrayList<Content>();
		for (Map.Entry<String,Integer[]> entry : ImageMappingTable.logoIconMap.entrySet()) {
			String key=entry.getKey();
			// Each map key becomes a Content whose first field is the key's first character, plus
			// the first two integers of the map value. Every value array therefore needs at least
			// two elements.
			Content content=new Content(key.charAt(0)+"", key, entry.getValue()[0], entry.getValue()[1]);
			list.add(content);
		}
		// Sorting happens before the adapter and SideBar are attached, so letter positions match
		// the displayed order.
		Collections.sort(list, new PinyinComparator());
		MyAdapter adapter=new MyAdapter(getActivity(), list);
		mListView.setAdapter(adapter);
		indexBar.setListView(mListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
				TextView text=(TextView)view.findViewById(R.id.title);
				
				Intent intent=new Intent();
				// The returned id is the title view's tag as a string; the tag is whatever
				// MyAdapter set on that view.
				intent.putExtra("car_id", text.getTag().toString());
				getActivity().setResult(Activity.RESULT_OK,intent);					
				getActivity().finish();
			}
		});
		return rootView;
	}

	@Override
	public void onDestroyView() {
		if (mWindowManager != null && mDialogText != null) {
			mWindowManager.removeView(mDialogText);
			// Nulling the field makes a second onDestroyView skip removal instead of removing a
			// view that is no longer attached.
			mDialogText = null;
		}
		super.onDestroyView();
	}

}
