/*
 * Binds a list of VideoModel to recycled rows, each holding a VideoView, a thumbnail and a name.
 * On each bind the thumbnail is shown again and loaded through PicassoFacade, and the video link
 * goes to the VideoView. A prepared listener then hides the thumbnail once the video can play. The
 * caller's list itself is kept, so callers change it and notify.
 */
package global.ibuild.modules.template_files.videolibtest;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.shared_files.PicassoFacade;

import java.util.List;

/**
 * Rows of a CustomRecyclerView that plays the videos on screen: each row holds the video, its
 * picture (hidden once the video is ready to play) and its name.
 */
public class AutoPlayVideoAdapter extends RecyclerView.Adapter<AutoPlayVideoAdapter.VideoHolder> {
    private final List<VideoModel> videos;
    private final PicassoFacade picasso;
    private final LayoutInflater inflater;

    public AutoPlayVideoAdapter(List<VideoModel> videos, PicassoFacade picasso, Activity activity) {
        this.videos = videos;
        this.picasso = picasso;
        this.inflater = LayoutInflater.from(activity);
    }

    @NonNull
    @Override
    public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoHolder(inflater.inflate(R.layout.row_autoplay_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final VideoHolder holder, int position) {
        VideoModel model = videos.get(position);
        holder.name.setText(model.getName());
        // Rows are reused, so the picture is made visible again here; otherwise a row that last
        // held a prepared video would stay without it.
        holder.thumbnail.setVisibility(View.VISIBLE);
        if (model.getImage_url() != null) picasso.load(model.getImage_url()).into(holder.thumbnail);
        // Set on every bind, this replaces the listener of the row's previous video, so it hides
        // this row's picture only.
        holder.video.setOnPreparedListener(player -> holder.thumbnail.setVisibility(View.GONE));
        if (model.getVideo_url() != null) {
            holder.video.setVideoURI(Uri.parse(model.getVideo_url()));
        } else {
            // With no link, whatever the reused row was playing is stopped and its link cleared,
            // so an old video does not carry over.
            holder.video.stopPlayback();
            holder.video.setVideoURI(null);
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class VideoHolder extends RecyclerView.ViewHolder {
        final VideoView video;
        final ImageView thumbnail;
        final TextView name;

        VideoHolder(View itemView) {
            super(itemView);
            video = itemView.findViewById(R.id.video);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            name = itemView.findViewById(R.id.name);
        }
    }
}
