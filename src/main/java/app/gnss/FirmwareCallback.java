/*
 * Handles the version-check response. A failed call or a non-2xx status goes to the
 * ProgressListener's onError. A JSON body holding a url starts a second download, handed to
 * FirmwareFileWriter together with the target file and the reported version.
 */
package app.gnss;

import com.lanlanix.device.listener.ProgressListener;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.*;

public class FirmwareCallback implements Callback {
    private final ProgressListener listener;
    private final File file;

    public FirmwareCallback(ProgressListener listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.onError(e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (!response.isSuccessful()) throw new IOException(response.toString());
            JSONObject json = new JSONObject(response.body().string());
            // A body without url ends here with no progress or error callback. The test's
            // VersionServer sends such a body, {}, when the request already carries the served
            // version.
            if (json.has("url")) {
                new OkHttpClient().newCall(new Request.Builder().url(json.getString("url")).build())
                        .enqueue(new FirmwareFileWriter(file, json.getString("version")));
            }
        } catch (Exception e) {
            // Catches the IOException thrown for a non-2xx status and any JSON parsing failure,
            // and routes both to onError.
            listener.onError(e);
        }
    }
}
