/*
 * List adapter for saved account names. Rows are inflated once and reused through a ViewHolder
 * stored in the view's tag. The row at the selected index shows a mark, and tapping a row's delete
 * icon reports its position to the listener. setList replaces the data and triggers a redraw.
 */
package com.lannoria.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 登录界面下拉框中保存过的账号
 */
public class AccountListAdapter extends BaseAdapter {

	public interface DeleteListener {
		void onDelete(int position);
	}

	public static class ViewHolder {
		public TextView tvAccount;
		ImageView ivDelete;
		ImageView ivSelected;
	}

	private List<String> list;
	/**
	 * Defaults to 0, so the first row is marked until this is set.
	 */
	private int selected = 0;
	private DeleteListener listener;

	public AccountListAdapter(List<String> list) {
		this.list = list;
	}

	public void setList(List<String> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		// Does not call notifyDataSetChanged; the shown rows change on the next redraw.
		this.selected = selected;
	}

	public void setListener(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay stable across list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// attachToRoot is false because the list view adds the row itself.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.popup_list_item, parent, false);
			holder = new ViewHolder();
			holder.tvAccount = (TextView) convertView.findViewById(R.id.tv_account);
			holder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
			holder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_selected);
			convertView.setTag(holder);
		} else {
			// A recycled row keeps its holder in the tag, which skips the findViewById calls.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvAccount.setText(list.get(position));
		// INVISIBLE keeps the icon's space, so the text lines up whether or not a row is selected.
		holder.ivSelected.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
		// A fresh listener on each bind captures the current position, so a recycled row reports
		// the row it now shows.
		holder.ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, the tap is ignored.
				if (listener != null) {
					listener.onDelete(position);
				}
			}
		});
		return convertView;
	}
}
