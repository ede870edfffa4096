/*
 * Adapts a list of AudioApp records to RecyclerView rows showing each app's label and icon. The
 * app whose session id equals the stored key_audio_session_id gets a play marker; any other app
 * shows a lock only when it is closed. Tapping a row stores that app's session id, starts
 * BassBoosterService as a foreground service and redraws the rows affected by the change.
 * updateApps replaces the whole list.
 */
package com.calvara.bassbooster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

class AudioAppAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<AudioApp> apps;
    private SharedPreferences preferences;
    private Drawable lockIcon;
    private Drawable playIcon;


    AudioAppAdapter(ArrayList<AudioApp> apps, Context context) {
        this.apps = apps;
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.lockIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_lock_outline_white_24dp);
        this.playIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_play_arrow_white_24dp);
    }

    /**
     * Rebinds every row whose session id equals the new or the old selection, so the play marker
     * moves. For example, switching from 5 to 7 redraws each row with 5 or 7 and no other.
     */
    private void notifyAppsChangedForSession(int sessionId, int prevSessionId) {
        // Update views for all of the apps using the old and new sessions
        for (int i = 0; i < apps.size(); i++) {
            Log.d("AudioAppAdapter", apps.get(i).packageName + " : " + apps.get(i).sessionId + " = " + sessionId + " or " + prevSessionId + " ?");
            if (apps.get(i).sessionId == sessionId || apps.get(i).sessionId == prevSessionId) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
        bindAppView((AudioAppViewHolder) itemHolder, position);
    }

    public void bindAppView(AudioAppViewHolder holder, int i) {
        // Final so the click listener below captures this row's app.
        final AudioApp app = apps.get(i);
        holder.nameView.setText(app.label);

        // Set views
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous id is read before it is overwritten, so the old rows can be
                // refreshed.
                int oldSessionId = preferences.getInt("key_audio_session_id", 0);
                preferences.edit().putInt("key_audio_session_id", app.sessionId).apply();
                // On start, the service rereads key_audio_session_id and, in compatibility mode,
                // attaches its effects to this id.
                ContextCompat.startForegroundService(context, new Intent(context, BassBoosterService.class));
                notifyAppsChangedForSession(app.sessionId, oldSessionId);
            }
        });
        holder.iconView.setImageDrawable(app.icon);
        // INVISIBLE rather than GONE keeps the marker's space, so row layouts stay aligned.
        if (app.sessionId == preferences.getInt("key_audio_session_id", 0)) {
            holder.stateView.setImageDrawable(playIcon);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            holder.stateView.setImageDrawable(lockIcon);
            holder.stateView.setVisibility(app.closed ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Keeps the given list reference and refreshes every row.
     */
    public void updateApps(ArrayList<AudioApp> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }


    /* Inflation ****************************************************************************** */
    public AudioAppViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_audioapp, parent, false);
        return new AudioAppViewHolder(v);
    }

    /* View Holder **************************************************************************** */
    class AudioAppViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView iconView;
        ImageView stateView;
        RelativeLayout rowLayout;

        AudioAppViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.view_audioapp_name);
            iconView = (ImageView) itemView.findViewById(R.id.view_audioapp_icon);
            stateView = (ImageView) itemView.findViewById(R.id.view_audioapp_state);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.layout_view_audioapp);
        }
    }

}
