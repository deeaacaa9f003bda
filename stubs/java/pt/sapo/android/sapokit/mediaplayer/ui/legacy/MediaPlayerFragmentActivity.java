// Stand-in for SapoKit's legacy media player screen: plays extra "MediaPlayerVideoUrl" full screen in a VideoView.
package pt.sapo.android.sapokit.mediaplayer.ui.legacy;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class MediaPlayerFragmentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        setContentView(video);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("MediaPlayerVideoUrl")));
        video.start();
    }
}
