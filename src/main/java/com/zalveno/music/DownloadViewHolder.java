package com.zalveno.music;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class DownloadViewHolder {

    private TextView nameLabel, artistLabel, positionLabel, statusLabel;
    private Button deleteButton, cancelButton, playButton;
    private Button retryButton;
    private ViewGroup buttonsContainer;
    private Activity activity;


    public interface ItemClickListener {
        public void onPlayClick(DownloadService.DownloadTask task, int position);
        public void onDeleteClick(DownloadService.DownloadTask task, int position);
        public void onCancelClick(DownloadService.DownloadTask task, int position);
        public void onRetryClick(DownloadService.DownloadTask task, int position);
    }


    public DownloadViewHolder(View itemView, Activity activity) {
        nameLabel = (TextView) itemView.findViewById(R.id.lbl_name);
        artistLabel = (TextView) itemView.findViewById(R.id.lbl_artist);
        positionLabel = (TextView) itemView.findViewById(R.id.lbl_position);
        statusLabel = (TextView) itemView.findViewById(R.id.lbl_status);
        buttonsContainer = (ViewGroup) itemView.findViewById(R.id.lin_song_buttons);

        deleteButton = (Button) itemView.findViewById(R.id.btn_delete);
        cancelButton = (Button) itemView.findViewById(R.id.btn_cancel);
        playButton = (Button) itemView.findViewById(R.id.btn_play);
        retryButton =(Button) itemView.findViewById(R.id.btn_retry);
        
        this.activity = activity;

        if (! (this.activity instanceof ItemClickListener)) {
            throw new ClassCastException("parentActivity must implement ItemClickListener!");
        }

    }


    public void bind(final DownloadService.DownloadTask task, final int position, boolean isSelected) {

        final int state = task.getState();

        nameLabel.setText(task.getProperties().get("name"));
        artistLabel.setText(task.getProperties().get("artist"));
        positionLabel.setText(String.valueOf(position + 1));

        
        statusLabel.setTextColor(activity.getResources().getColor(R.color.clr_holo_blue_dark));
        
        switch (state) {
            case DownloadService.DownloadTask.STATE_PENDING:
                playButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                statusLabel.setText(activity.getString(R.string.status_waiting));
                break;
            case DownloadService.DownloadTask.STATE_DOWNLOADING:
                playButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                statusLabel.setText(activity.getString(R.string.fmt_status_transferring, (int) task.getProgressPercentage()));
                break;
            case DownloadService.DownloadTask.STATE_COMPLETED:
                playButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                statusLabel.setText(activity.getString(R.string.status_completed));
                break;
            case DownloadService.DownloadTask.STATE_FAILED:
                playButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                statusLabel.setTextColor(activity.getResources().getColor(R.color.clr_warning_red));
                statusLabel.setText(activity.getString(R.string.status_failed));
                break;
        }


        buttonsContainer.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ItemClickListener) activity).onPlayClick(task, position);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ItemClickListener) activity).onDeleteClick(task, position);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ItemClickListener) activity).onCancelClick(task, position);
            }
        });
        
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ItemClickListener) activity).onRetryClick(task, position);
            }
        });

    }

}
