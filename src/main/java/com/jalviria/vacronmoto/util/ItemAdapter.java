/*
 * Shows strings in list_item rows, each with a delete button that a horizontal swipe reveals and
 * that removes its row when tapped. x, ux and curDel_btn are shared by all rows: a touch-down
 * records the start position and hides the last revealed button, and a touch-up reveals this row's
 * button. Deletion removes the entry from the same list the caller passed in, then refreshes the
 * view.
 */
package com.jalviria.vacronmoto.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalviria.vacronmoto.R;

import java.util.List;

public class ItemAdapter extends BaseAdapter{
	private List<String> arrays = null;

	private Context mContext;

	public ItemAdapter(Context context,List<String> data){
		this.mContext = context;
		this.arrays = data;
	}

	public int getCount() {
		return arrays.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	private float x;
	private float ux;
	private Button curDel_btn;

	private static final class ViewHolder{
		TextView tvTitle;
		Button btnDel;		
	}
	/**
	 * Rows are recycled through the ViewHolder tag, but both listeners are set again on each bind
	 * so that they capture the current position.
	 */
	public View getView(final int m_position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item, null);
			holder.tvTitle = (TextView)convertView.findViewById(R.id.title);
			holder.btnDel = (Button)convertView.findViewById(R.id.del);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		convertView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewHolder holderMove = (ViewHolder) v.getTag();
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.color.moto_color);
					Log.d("TAG", "ACTION_DOWN ~~~~~~~~~~");
					x = event.getX();
					if(curDel_btn != null){
						curDel_btn.setVisibility(View.GONE);
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					Log.d("TAG", "ACTION_UP ~~~~~~~~~~");
					v.setBackgroundResource(R.color.moto_color_no);
					ux = event.getX();
					if(holderMove.btnDel != null){
						// a horizontal swipe reveals the delete button
						if(Math.abs(x - ux) > 10){
							holderMove.btnDel.setVisibility(View.VISIBLE);
							curDel_btn = holderMove.btnDel;
						}
					}
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					Log.d("TAG", "ACTION_MOVE ~~~~~~~~~~");
				}else{
					Log.d("TAG", "GG ~~~~~~~~~~");
					v.setBackgroundResource(R.color.moto_color_no);
				}
				// Returning true consumes every touch event on the row, so the row's own touch
				// handling does not run.
				return true;
			}
		});
		
		holder.tvTitle.setText(arrays.get(m_position));
		holder.btnDel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Acts only after some button has been revealed; notifyDataSetChanged rebinds the
				// rows so that their captured positions match the shortened list.
				if(curDel_btn != null){
					curDel_btn.setVisibility(View.GONE);
					arrays.remove(m_position);
					notifyDataSetChanged();
				}
			}
		});
		return convertView;
	}
}
