/*
 * Lists folders from a JSONArray of objects, each row showing the "folderName" and "folderCnt"
 * text and a center-cropped thumbnail that Glide loads from "firstImgPath". Rows are recycled
 * through a holder stored in the view tag, and the array is read by position on every call.
 */
package com.dranonia.tongpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.view.MyImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderListAdapter extends BaseAdapter{
		
	private Context context = null;
	/**
	 * Kept by reference, so the row count follows the array's current length.
	 */
	private JSONArray folders = null;
	private final com.bumptech.glide.RequestManager imageLoader;
	
	
	private class FolderViewHolder {
		TextView nameText;
		TextView countText;
		MyImageView thumbnail;
	}

	
	public FolderListAdapter(JSONArray folderList, com.bumptech.glide.RequestManager imgLoader, Context context) {
		folders = folderList;
		this.context = context;
		imageLoader = imgLoader;

		Logger.logDebug("mFolderList = " + folders);
	}

	@Override
	public int getCount() {
		return folders.length();
	}

	@Override
	public Object getItem(int position) {
		// The position is passed straight to JsonUtil, and its out-of-range handling decides the
		// result.
		return JsonUtil.getObjectAt(folders, position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView nameTx = null;
		TextView countTx = null;
		MyImageView thumbnail = null;
		FolderViewHolder row = null;

		// Inflates and tags a new row only when there is no recycled view; the else branch reads
		// that tag back.
		if(convertView == null)
		{ 	
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.row_folder_item, parent, false);
			
			nameTx = view.findViewById(R.id.txtFolderNm);
			countTx = view.findViewById(R.id.imgTotalCnt);
			thumbnail = view.findViewById(R.id.FileIcon);
			
			row = new FolderViewHolder();
			row.nameText = nameTx;
			row.countText = countTx;
			row.thumbnail = thumbnail;

			convertView = view;
			convertView.setTag(row);
		}

		else
		{
			row = (FolderViewHolder)convertView.getTag();
			nameTx = row.nameText;
			countTx = row.countText;
			thumbnail = row.thumbnail;
		}

		try
		{
			// Any exception while reading the object or starting the load is printed; a recycled
			// row then keeps the text and image it showed before.
			JSONObject folderObj = JsonUtil.getObjectAt(folders, position);
			String fNm = JsonUtil.getString(folderObj, "folderName");
			String fCnt = JsonUtil.getString(folderObj, "folderCnt");
			String imgPath = JsonUtil.getString(folderObj, "firstImgPath");
			String firstImgId = JsonUtil.getString(folderObj, "firstImgID");
			
			// 폴더명
			row.nameText.setText(fNm);
			
			// 폴더 사진갯수 표시
			row.countText.setText(fCnt);
			
			// 사진 불러오기
			com.bumptech.glide.BitmapTypeRequest requestBuilder = imageLoader.load(imgPath).asBitmap();
			requestBuilder.centerCrop();
			requestBuilder.thumbnail(0.1f);
			requestBuilder.into(row.thumbnail);
			Logger.logInfo("캐시 : 로컬 이미지로딩");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}
	
}
