package stubs.backend;

import com.ixtazo.mn.core2.ConfigLoader;
import com.ixtazo.ocr.activity.app.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * One backend stand-in for the whole test run, with its config parsed into MyApp.gameRepository
 * the way the start chain does it. ChannelUrls reads its fields once, so every test shares this
 * server and its address.
 */
public final class SharedBackend {

    private static BackendServer server;

    private SharedBackend() {
    }

    public static synchronized BackendServer get() throws Exception {
        if (server == null) {
            server = new BackendServer(0);
            server.start();
        }
        if (MyApp.gameRepository == null) {
            File file = File.createTempFile("config_s", ".txt");
            try (InputStream in = new URL(server.baseUrl() + BackendServer.CONFIG_PATH).openStream();
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            ConfigLoader loader = new ConfigLoader();
            loader.lines = loader.readFileLines(file.getPath());
            MyApp.gameRepository = loader.loadConfig();
        }
        return server;
    }
}
