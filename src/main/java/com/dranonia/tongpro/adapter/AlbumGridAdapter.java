/*
 * Supplies grid cells for a list of ImageInfo items. Each cell shows a bitmap that Glide loads
 * from the item's file path, center-cropped and forced to a fixed height, plus a check overlay
 * carrying a number. The item list is read on every call. The separate checked list from
 * setCheckedItems supplies the numbers on checked cells by matching image ids. Cells are recycled
 * through a holder stored in the view tag.
 */
package com.dranonia.tongpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.model.ImageInfo;
import com.dranonia.tongpro.view.MyImageView;

import java.io.File;
import java.util.ArrayList;

public class AlbumGridAdapter extends BaseAdapter {

	private class AlbumViewHolder {
		MyImageView thumbnail;
		FrameLayout checkLayout;
		TextView checkNumber;
	}

	private Context context = null;
	/**
	 * Pixel height applied to both the thumbnail and the check overlay of every cell; a value of
	 * zero collapses both.
	 */
	private int itemHeight = 0;
	private ArrayList<ImageInfo> items = null;
	/**
	 * Null until setCheckedItems is called; while null, a checked cell shows the overlay but keeps
	 * whatever number text its recycled view last had.
	 */
	private ArrayList<ImageInfo> checkedItems = null;
	private com.bumptech.glide.RequestManager imageLoader;

	public AlbumGridAdapter(ArrayList<ImageInfo> list, int height, com.bumptech.glide.RequestManager imgLdr, Context ctx) {
		items = list;
		context = ctx;
		itemHeight = height;
		imageLoader = imgLdr;
	}

	/**
	 * The list is kept by reference, so later changes to it show up on the next getView; the grid
	 * only redraws after notifyDataSetChanged.
	 */
	public void setCheckedItems(ArrayList<ImageInfo> list) {
		checkedItems = list;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyImageView thumbnail = null;
		FrameLayout checkLayout = null;
		TextView checkNumber = null;
		AlbumViewHolder row = null;

		// A null convertView means no recycled cell is available, so one is inflated and its
		// holder attached with setTag; the else branch relies on that tag being set here.
		if (convertView == null) {
			// 레이아웃으로 부터 row view를 생성
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.row_album_grid, parent, false);

			// view holder 패턴을 적용하여 매번 findViewById 사용하지 않도록 한다.
			thumbnail = view.findViewById(R.id.rowImg);
			checkLayout = view.findViewById(R.id.checkImg);
			checkNumber = view.findViewById(R.id.checkNumber);

			row = new AlbumViewHolder();
			row.thumbnail = thumbnail;
			row.checkLayout = checkLayout;
			row.checkNumber = checkNumber;

			thumbnail.setImageBitmap(null);

			convertView = view;
			convertView.setTag(row);
		} else {
			// 널이 아닐경우 전에 생성했던 화면을 재사용한다.
			row = (AlbumViewHolder) convertView.getTag();
			thumbnail = row.thumbnail;
			checkLayout = row.checkLayout;
			checkNumber = row.checkNumber;
		}

		// 각 리스트 뷰의 항목별로 로딩이미지 적용
		row.thumbnail.setImageResource(R.drawable.album_lodingimg);
		
		// 현재 항목의 이미지 경로, 아이디, 체크 여부
		ImageInfo pojo = items.get(position);
		String imgPath = pojo.getImagePath();
		String imgId = pojo.getImageId();
		boolean isChecked = pojo.isImgChecked();
		
		// 이미지 높이값 적용
		row.thumbnail.getLayoutParams().height = itemHeight;
		row.checkLayout.getLayoutParams().height = itemHeight;
		
		// itemView 가 화면에 보일 때마다 호출되므로 체크가 되어있는 이미지는 매번 체크가 표시되도록 하여야 함.
		if(isChecked) 
		{
			row.checkLayout.setVisibility(View.VISIBLE);
			// Scans the whole checked list without stopping, so with duplicate ids the last match
			// wins; entries numbered 2 and then 5 for one id show "5".
			if(checkedItems != null) {
				for (int i = 0; i < checkedItems.size(); i++) {
					if (imgId.equals(checkedItems.get(i).getImageId())) {
						int imgNumber = checkedItems.get(i).getImgNumber();
						row.checkNumber.setText(String.valueOf(imgNumber));
					}
				}
			}
		}
		else
		{
			row.checkLayout.setVisibility(View.GONE);
		}			

		// imgPath 이용해 이미지 뷰에 띄우기
		try
		{
			// Any exception while building the request is printed, and the cell is still returned
			// showing the placeholder.
			File imgFile = new File(imgPath);
			com.bumptech.glide.BitmapTypeRequest requestBuilder = imageLoader.load(imgFile).asBitmap();
			// Requests a thumbnail at 10% of full size to show first, followed by the full bitmap,
			// center-cropped into the cell.
			requestBuilder.thumbnail(0.1f);
			requestBuilder.centerCrop();
			requestBuilder.into(row.thumbnail);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return convertView;
	}

}
