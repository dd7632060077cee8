/*
 * Streams a successful HTTP response body into a local file, then passes that file's absolute path
 * and the stored version string to the native update call. It is used as an OkHttp callback:
 * onResponse copies the body in 1024-byte chunks, closes both streams in a finally block and then
 * closes the response. A non-successful response or a missing body skips both the copy and the
 * update.
 */
package app.gnss;

import com.lanlanix.device.bdp.BDPJni;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FirmwareFileWriter implements Callback {

    /**
     * FileOutputStream truncates this file, so any earlier content is replaced by the downloaded
     * bytes.
     */
    public final File file;
    /**
     * Passed unchanged as the second argument of the native update call.
     */
    public final String version;

    public FirmwareFileWriter(File file, String version) {
        this.file = file;
        this.version = version;
    }

    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Non-2xx responses fall straight through to response.close() with nothing written.
        if (response.isSuccessful()) {
            DataOutputStream out = null;
            InputStream in = null;
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                in = responseBody.byteStream();
                // Any exception from the copy or the update call is caught and only printed. The
                // update runs only after the whole body has been copied.
                try {
                    out = new DataOutputStream(new FileOutputStream(file));
                    byte[] bytes = new byte[1024];
                    int len;
                    // read returns how many bytes it filled, so only len bytes are written, and -1
                    // marks the end of the body.
                    while ((len = in.read(bytes)) != -1) {
                        out.write(bytes, 0, len);
                        out.flush();
                    }
                    // hand the downloaded firmware file to the native updater
                    BDPJni.update(file.getAbsolutePath(), version);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether the copy succeeded or threw.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached on every path, including an unsuccessful response and a null body.
        response.close();
    }

}
