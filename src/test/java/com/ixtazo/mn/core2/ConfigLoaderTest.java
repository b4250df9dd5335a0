package com.ixtazo.mn.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixtazo.mn.model.ProjectInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The config file the start chain downloads, parsed by ConfigLoader into the AppConfig that
 * MyApp.gameRepository holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppConfig load(String text) throws Exception {
        File file = tmp.newFile("config_s.txt");
        if (text == null) {
            InputStream in = getClass().getResourceAsStream("/start/config_s.txt");
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.write(file.toPath(), text.getBytes("UTF-8"));
        }
        ConfigLoader loader = new ConfigLoader();
        loader.lines = loader.readFileLines(file.getAbsolutePath());
        return loader.loadConfig();
    }

    @Test
    public void parsesTheConfigIntoOneAppConfig() throws Exception {
        AppConfig cfg = load(null);

        assertEquals("1.0", cfg.appVersion);
        assertEquals("2", cfg.configVersion);
        assertEquals("5", cfg.dataVersion);
        assertEquals("欢迎使用记牌器", cfg.notice);
        assertEquals(Integer.valueOf(3000), cfg.bannerInterval);
        assertEquals("open", cfg.updateSwitch);
        assertEquals(Integer.valueOf(2), cfg.adRate);

        assertEquals(1, cfg.downloadEntries.size());
        assertEquals("eng.traineddata", cfg.downloadEntries.get(0).fileName);
        assertEquals(Integer.valueOf(1024), cfg.downloadEntries.get(0).size);
        assertEquals("login_url", cfg.configList.get(0).key);
        assertEquals("http://127.0.0.1:8765/exchange_url", cfg.configList.get(1).value);
        assertEquals("fullad0.png", cfg.adList.get(0).code);
        assertEquals("static/mainad0.png", cfg.bannerItems.get(0).key);
        assertEquals(Integer.valueOf(30), cfg.exchangeItems.get(0).top);
        assertEquals("cn.jj", cfg.platforms.get(0).packs);
    }

    @Test
    public void gamesAreJoinedToTheirPlatformAndExchangeMenu() throws Exception {
        AppConfig cfg = load(null);

        List<ProjectInfo> jj = cfg.findGamesByPlatform("11");
        assertEquals(2, jj.size());
        assertEquals("跑得快", jj.get(1).name);
        ProjectInfo wl = cfg.getGame("201");
        assertEquals("微乐", wl.category.name);
        // 30 days at 2000 percent of the base: 600 coins
        assertEquals(Integer.valueOf(600), wl.manifest.items.get(2).result);
        assertNull(cfg.getGame("999"));
    }

    @Test
    public void aListCountBeyondTheSectionsKeepsTheEntriesRead() throws Exception {
        String text = "[base]\nu\n0\n1\n0\n0\n0\n1.0\n0\nn\nu\n1\n0\n3000\nb\nd\no\nw\n0\n0\n0\nopen\nv\nh\ne\n\n"
                + "[plat0]\nid=11\nname=JJ\npacks=cn.jj\nv=1\nd=x\ni=y\nm=JJ\n";
        AppConfig cfg = load(text.replace("\n1\n0\n0\n0\n1.0", "\n2\n0\n0\n0\n1.0"));

        assertEquals(Integer.valueOf(2), cfg.platNum);
        assertEquals(1, cfg.platforms.size());
        assertEquals("JJ", cfg.platforms.get(0).name);
    }
}
