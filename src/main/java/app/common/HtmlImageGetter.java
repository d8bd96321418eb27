/*
 * An Html.ImageGetter: getDrawable returns an empty LevelListDrawable at once and starts an
 * AsyncTask to download and decode the image. On the main thread, onPostExecute puts the bitmap
 * into that same drawable as level 1, gives it the bitmap's size and resets the TextView's text. A
 * failed download leaves the drawable empty and zero-sized.
 */
package app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the images of an HTML text in the background. Each image takes no room until it has
 * arrived; then the text view lays its text out again with it.
 */
public class HtmlImageGetter implements Html.ImageGetter {

    private final TextView textView;
    private final Context context;

    public HtmlImageGetter(TextView textView, Context context) {
        this.textView = textView;
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        LevelListDrawable holder = new LevelListDrawable();
        // Zero bounds keep the image span at zero size until onPostExecute sets real ones.
        holder.setBounds(0, 0, 0, 0);
        // The shared thread pool lets several images download at once instead of one after another
        // on AsyncTask's serial executor.
        new ImageTask(holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);
        return holder;
    }

    private class ImageTask extends AsyncTask<String, Void, Bitmap> {
        private final LevelListDrawable holder;

        ImageTask(LevelListDrawable holder) {
            this.holder = holder;
        }

        @Override
        protected Bitmap doInBackground(String... sources) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(sources[0]).openConnection();
                // 15 seconds each for connecting and reading. A timeout goes to the catch block
                // and gives no image.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    // decodeStream returns null for data that is not an image, which onPostExecute
                    // treats the same as a failed download.
                    return BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                // Any failure, such as a malformed URL or an HTTP error status from
                // getInputStream, gives null.
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) return;
            BitmapDrawable image = new BitmapDrawable(context.getResources(), bitmap);
            // Level 1 holds only this image, and setLevel(1) then shows it instead of the empty
            // default.
            holder.addLevel(1, 1, image);
            holder.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            holder.setLevel(1);
            // Setting the same text again makes the view measure the image's new bounds.
            textView.setText(textView.getText());
        }
    }
}
