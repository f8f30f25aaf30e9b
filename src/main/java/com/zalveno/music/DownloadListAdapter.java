package com.zalveno.music;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class DownloadListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<DownloadService.DownloadTask> tasks;
    private int selectedPosition = -1;

    public DownloadListAdapter(LayoutInflater layoutInflater, Activity activity) {
        this.inflater = layoutInflater;
        this.tasks = new ArrayList<DownloadService.DownloadTask>();
        this.activity = activity;
    }

    // Rebinds the visible rows in place when the task list is unchanged, otherwise reloads it
    public void refresh(DownloadService service, ListView listView) {

        List<DownloadService.DownloadTask> newTasks = new ArrayList<DownloadService.DownloadTask>();
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        service.copyTasks(newTasks);

        if (newTasks.size() != getCount()) {
            reloadTasks(service);
            return;
        }

        if (lastVisible < tasks.size() && firstVisible < tasks.size()) {
            for (int i = firstVisible; i <= lastVisible; i++) {
                if (tasks.get(i) != newTasks.get(i)) {
                    reloadTasks(service);
                    return;
                }
            }
        } else {
            return;
        }

        for (int i = firstVisible, k = 0;
             i <= lastVisible && k <= lastVisible - firstVisible;
             i++, k++) {

            ((DownloadViewHolder) listView.getChildAt(k).getTag()).bind(newTasks.get(i), i, i == selectedPosition);
        }
        
    }

    private void reloadTasks(DownloadService service) {
        tasks.clear();
        service.copyTasks(tasks);
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_download, parent, false);
            holder = new DownloadViewHolder(convertView, activity);
            convertView.setTag(holder);
        } else {
            holder = (DownloadViewHolder) convertView.getTag();
        }
        holder.bind(tasks.get(position), position, position == selectedPosition);

        convertView.setBackgroundResource((position & 1) == 0? R.drawable.sel_list_item_even : R.drawable.sel_list_item_odd);
        return convertView;
    }
}
