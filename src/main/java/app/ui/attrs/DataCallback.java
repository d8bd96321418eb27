package app.ui.attrs;

import android.graphics.Bitmap;

import model.ApiResponse;

/**
 * Receives the result of a task.FetchTask on the main thread: data through onDataReceived, a chart
 * image through onBitmapLoaded.
 */
public interface DataCallback {

    void onDataReceived(ApiResponse response);

    void onBitmapLoaded(Bitmap bitmap);
}
