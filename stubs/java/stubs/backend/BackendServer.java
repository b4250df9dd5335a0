package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's backend, which cannot be had: the config file that core2/ConfigLoader
 * parses, the common files it lists (tessdata, the splash's ad image) and every URL of its [SiteeN]
 * table (login, channel_info, SMS code, register/bind, reset password, device, usage time, exchange,
 * login log, log upload, feedback and the web pages the screens load). One plain JDK HTTP server on
 * 127.0.0.1, state in memory: registered users, SMS codes, coins, usage time. It gives no free
 * usage time, no trial and no coins: only a caller's own addCoins adds coins. The SMS sender is a
 * plain stand-in: the code goes back in the answer, as the client expects. Answers: XML with a
 * data element for login, channel_info and usage time, plain text elsewhere, "error:message" for a
 * refusal.
 *
 * Run: java -cp target/classes stubs.backend.BackendServer [port] (or -Dbackend.port=; 0 = any
 * free port). -Dbackend.tessdata= names the traineddata file served under each language name;
 * -Dbackend.app_version= names the version the config announces (with update_switch=open) and
 * apk_url serves (default: 1, the app's own, with update_switch=0); -Dbackend.fullad=true shows the
 * splash's full-screen ad on every start (ad count 1, rate 100; default: count 0, no ad).
 */
public class BackendServer {

    /** Path of the config file, as the app's config URL names it. */
    public static final String CONFIG_PATH = "/mobile/config_as_serv.txt";

    /** Keys of the [SiteeN] table; each points at this server's /key. */
    static final String[] SITE_KEYS = {
            "login_url", "wxlogin_url", "checkcode_url", "pwdcheckcode_url", "register_url", "forget_url",
            "channel_info", "gameGetTime_url", "device_url", "exchange_url", "userLoginLog_url",
            "upload_url", "feedback_url", "kefu_url", "use_url", "coin_log", "plat_dingzhi", "err_page_url",
            "channel_reg", "channel_reg_dl", "channel_reg_user", "hy_reg_user", "use_free", "mad_jl",
            "app_dw_url", "smsout_url", "jp_qust_url", "useScreenErr", "apk_url", "userPallet_url", "channel_fxuser",
            "recharge_url", "gametrial_url", "user_xieyi", "use_news", "cn_seach_url", "cn_fbl_url", "use_meth"};

    /** Language names the recognisers load (each served as a copy of one traineddata file). */
    static final String[] LANGS = {
            "djl_new_jj", "djljj", "jj", "wx", "jjsk", "num", "eng", "djl_new_zjyxdt", "djl_new_wx",
            "djl_douqi", "djl_xdqp", "djl_new_hlmj3", "djl_new_dtmj", "djl_new_zhongzhi_pdk", "djl_new_ttddz",
            "djl_dz_bbmj_sk3", "djl_new_gg", "djl_hggame", "djl_bfddzwx", "djl_xmscmj", "djl_new_zjyxdt_wzsk",
            "djl_new_zhongzhi_jiujiang", "djl_new_laijiju", "djl_new_bfedy", "djl_new_bf_ddzsr", "djl_jj_gdy",
            "djl_duole_gj", "djl_wzcy", "djl_wl_sk", "djl_rrytmj", "djl_rmqp_ttmj", "djl_qyyl",
            "djl_new_zhongzhi_ts", "djl_new_xlgdmj", "djl_new_nbmjgfhbwx", "djl_new_bf_gd4", "djl_jsmj",
            "djl_fcgg_wsk", "djl_dz_hlbymj", "djl_bfddzfwx", "djl_xxcnmj", "djl_trxxyl", "djl_sjzmj",
            "djl_qsmj_gd3", "djl_panpan", "djl_new_xianyi2", "djl_new_wxnbmjg", "djl_new_qhqphn",
            "djl_new_lyfjmj", "djl_new_hnsfmj", "djl_new_bfgdahwx", "djl_hhddz_ddz", "djl_fzssd_ths",
            "djl_cnmj_py", "djl_clddz", "djl_92ddz"};

    /**
     * Platforms (id, name, the keyword the home search matches) and games (platform id, game id, name),
     * named as GameIntentRouter routes them.
     */
    static final String[][] PLATS = {{"1", "JJ比赛", "JJ"}, {"2", "途游斗地主", "途游"}, {"3", "QQ游戏", "QQ"},
            {"4", "多乐游戏", "多乐"}};
    static final String[][] GAMES = {{"1", "101", "经典斗地主"}, {"1", "102", "跑得快"}, {"1", "103", "二人斗地主"},
            {"2", "201", "途游斗地主"}, {"3", "301", "欢乐斗地主"}, {"3", "302", "跑得快3人"}, {"4", "401", "多乐跑得快"}};
    static final String MENU = "时长套餐";
    static final String NEVER = "1970-01-01 00:00:00";
    /** Exchange items: id, days, price in coins (ExchangeappActivity reads days, price, gift days, coins paid). */
    static final int[][] PAIDS = {{1, 1, 10}, {2, 30, 200}};

    static class User {
        int id;
        String phone;
        String password;
        String unionid = "";
        String sponsor = "0";
        int coins;
        String inTime;
        String outTime;
        String upTime;
        String device = "";
        String deviceDay = "";
        List<String> coinLog = new ArrayList<String>();
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
    private final File uploadDir;
    private final File tessdata;
    private final String appVersion;
    private final boolean fullAd;
    private byte[] tessBytes;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        uploadDir = Files.createTempDirectory("backend-uploads").toFile();
        tessdata = new File(System.getProperty("backend.tessdata",
                "/usr/share/tesseract-ocr/5/tessdata/eng.traineddata"));
        appVersion = System.getProperty("backend.app_version", "1");
        fullAd = Boolean.getBoolean("backend.fullad");
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "8765"));
        BackendServer backend = new BackendServer(port);
        backend.start();
        System.out.println("backend on " + backend.baseUrl() + ", config at " + backend.baseUrl() + CONFIG_PATH);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The only way coins come in: a test's or operator's own call. */
    public synchronized void addCoins(String phone, int n) {
        User u = users.get(phone);
        if (u == null) {
            throw new IllegalArgumentException("no user " + phone);
        }
        u.coins += n;
        u.coinLog.add(now() + " +" + n);
    }

    /** Feedback forms received, in order. */
    public synchronized List<Map<String, String>> feedbacks() {
        return new ArrayList<Map<String, String>>(feedbacks);
    }

    // ---------------------------------------------------------------- config

    /** The config file that core2/ConfigLoader parses: sections of key=value lines, one blank line after each. */
    String configText() throws IOException {
        String b = baseUrl();
        StringBuilder s = new StringBuilder();
        s.append("[base]\n")
                .append("base_url=").append(b).append('\n')
                .append("common_num=").append(LANGS.length + 1).append('\n')
                .append("plat_num=").append(PLATS.length).append('\n')
                .append("menu_num=1\n")
                .append("paid_num=").append(PAIDS.length).append('\n')
                .append("game_num=").append(GAMES.length).append('\n')
                .append("app_version=").append(appVersion).append('\n')
                .append("mainad_num=1\n")
                .append("notice=欢迎使用\n")
                .append("update_info=无\n")
                .append("config_version=1\n")
                .append("site_num=").append(SITE_KEYS.length).append('\n')
                .append("banner_interval=5\n")
                .append("exchange_banner=").append(b).append("/static/exchange.png\n")
                .append("data_version=1\n")
                .append("open_switch=open\n")
                .append("wechat_switch=open\n")
                .append("fullad_num=1\n")
                .append("sensor_s=").append(fullAd ? 1 : 0).append('\n')
                .append("sensor_t=").append(fullAd ? 100 : 3).append('\n')
                .append("update_switch=").append(appVersion.equals("1") ? "0" : "open").append('\n')
                .append("value_p=0\n")
                .append("help_url=").append(b).append("/use_url\n")
                .append("extra_info=0\n\n");
        String md5 = md5Hex(tessBytes());
        for (int i = 0; i < LANGS.length; i++) {
            String name = LANGS[i] + ".traineddata";
            s.append("[common").append(i).append("]\n")
                    .append("url=").append(b).append("/common/").append(name).append('\n')
                    .append("name=").append(name).append('\n')
                    .append("size=").append(tessBytes().length).append('\n')
                    .append("md5=").append(md5).append("\n\n");
        }
        // the splash's ad image: not a traineddata file, so the start saves it directly under commonDir
        byte[] ad = png("/static/fullad0.png");
        s.append("[common").append(LANGS.length).append("]\n")
                .append("url=").append(b).append("/static/fullad0.png\n")
                .append("name=fullad0.png\n")
                .append("size=").append(ad.length).append('\n')
                .append("md5=").append(md5Hex(ad)).append("\n\n");
        s.append("[mainad0]\nkey=static/mainad0.png\nvalue=").append(b).append("/use_news\nlabel=main\nremark=公告\n\n");
        s.append("[fullad0]\ncode=fullad0.png\nvalue=").append(b).append("/use_news\nlabel=#\nremark=启动页\n\n");
        s.append("[menu0]\ntitle=" + MENU + "\nd1=10\nd7=60\nd30=200\nd90=500\nd180=900\n\n");
        for (int i = 0; i < PAIDS.length; i++) {
            int[] p = PAIDS[i];
            s.append("[paid").append(i).append("]\nid=").append(p[0]).append("\ndays=").append(p[1])
                    .append("\nprice=").append(p[2]).append("\nwidth=0\nzs_day=0\npay_coin=").append(p[2])
                    .append("\nicon=").append(b).append("/static/paid").append(i).append(".png\n\n");
        }
        for (int i = 0; i < SITE_KEYS.length; i++) {
            s.append("[Sitee").append(i).append("]\nkey=").append(SITE_KEYS[i]).append("\nurl=").append(b)
                    .append('/').append(SITE_KEYS[i]).append("\n\n");
        }
        for (int i = 0; i < PLATS.length; i++) {
            s.append("[plat").append(i).append("]\nid=").append(PLATS[i][0]).append("\nname=").append(PLATS[i][1])
                    .append("\npackage=none\nversion=1\ndownload=").append(b).append("/app_dw_url\nicon=").append(b)
                    .append("/static/plat").append(PLATS[i][0]).append(".png\nmtc=").append(PLATS[i][2]).append("\n\n");
        }
        for (int i = 0; i < GAMES.length; i++) {
            String[] g = GAMES[i];
            s.append("[game").append(i).append("]\npath=").append(g[1]).append("\ncode=").append(g[1])
                    .append("\ncategory=").append(g[0]).append("\nname=").append(g[2]).append("\norder=").append(i)
                    .append("\nmanifest=").append(MENU).append("\nicon=").append(b).append("/static/game").append(g[1])
                    .append(".png\ndescription=").append(g[2]).append("\nauthor=0\ncreate_time=2026-01-01\nremark=0\n\n");
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.equals(CONFIG_PATH)) {
                send(ex, 200, "text/plain; charset=utf-8", configText().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/common/") && path.endsWith(".traineddata")
                    && isLang(path.substring(8, path.length() - 12))) {
                send(ex, 200, "application/octet-stream", tessBytes());
            } else if (path.startsWith("/static/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path));
            } else if (path.equals("/apk_url")) {
                send(ex, 200, "application/vnd.android.package-archive", apk());
            } else if (path.equals("/mad_jl")) {
                redirect(ex, p);
            } else {
                String key = path.substring(1);
                String answer = answer(key, p);
                if (answer == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "error:not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = answer.startsWith("<?xml") ? "text/xml" : answer.startsWith("<html") ? "text/html" : "text/plain";
                    send(ex, 200, type + "; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", ("error:" + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String answer(String key, Map<String, String> p) throws IOException {
        switch (key) {
            case "login_url": return login(p);
            case "wxlogin_url": return wxLogin(p);
            case "checkcode_url": return sendCode(p, false);
            case "pwdcheckcode_url": return sendCode(p, true);
            case "register_url": return register(p);
            case "forget_url": return resetPassword(p);
            case "channel_info": return channelInfo(p);
            case "gameGetTime_url": return usageTime(p);
            case "device_url": return device(p);
            case "exchange_url": return exchange(p);
            case "userLoginLog_url": return byId(p.get("usersid")) == null ? "error:用户不存在" : "success";
            case "upload_url": return upload(p);
            case "feedback_url": return feedback(p);
            case "jp_qust_url":
            case "useScreenErr":
            case "cn_seach_url":
            case "cn_fbl_url": return "success";
            case "userPallet_url": return byId(p.get("numb")) == null ? page("钱包", "用户不存在") : page("钱包", "余额：" + byId(p.get("numb")).coins + "乐币");
            case "channel_fxuser": return page("渠道信息", "暂无分销会员。");
            case "recharge_url": return "error:未支付";
            case "gametrial_url": return "error:暂无试用";
            case "coin_log": return coinLog(p);
            case "err_page_url": return page("访问出错", p.get("rec"));
            case "kefu_url": return page("客服", "请留言，客服会尽快回复。");
            case "use_url": return page("使用帮助", "打开游戏，在游戏列表中点击开始。");
            case "use_news": return page("公告", "暂无公告。");
            case "use_meth": return page("记牌问题", "不记牌时：确认已在游戏列表中点击开始，并已允许悬浮窗和录屏。");
            case "user_xieyi": return page("用户协议", "使用本软件即表示同意本协议。");
            case "use_free": return page("免费时长", "暂无免费时长。");
            case "plat_dingzhi": return page("定制", "用户" + p.get("numb") + "：请联系客服定制。");
            case "channel_reg": return page("申请分销", "用户" + p.get("numb") + "：请联系客服申请。");
            case "channel_reg_dl": return page("代理", "请联系客服申请代理。");
            case "channel_reg_user":
            case "hy_reg_user": return page("注册", "邀请人：" + p.get("sides"));
            case "app_dw_url": return page("下载", "暂无安装包。");
            case "smsout_url": return page("验证码", codes.containsKey(p.get("umob")) ? "验证码已发送" : "没有待用的验证码");
            default: return null;
        }
    }

    // ---------------------------------------------------------------- account

    private String login(Map<String, String> p) {
        User u = users.get(p.get("name"));
        if (u == null) {
            return "error:用户不存在";
        }
        if (!u.password.equals(p.get("passw"))) {
            return "error:密码错误";
        }
        return loginXml(u);
    }

    private String wxLogin(Map<String, String> p) {
        String unionid = p.get("unionid");
        for (User u : users.values()) {
            if (unionid != null && unionid.length() > 0 && unionid.equals(u.unionid)) {
                return loginXml(u);
            }
        }
        return "error:该微信未绑定手机账号";
    }

    private String loginXml(User u) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><data>"
                + el("id", u.id) + el("name", u.phone) + el("credits0", u.coins) + el("exp", 0)
                + el("wc_nickname", "") + el("wc_unionid", u.unionid)
                + el("password", md5Hex(u.password.getBytes(StandardCharsets.UTF_8))) + el("roles", 0)
                + el("sponsorid", u.sponsor) + el("agent_id", 0) + "</data></root>";
    }

    private String sendCode(Map<String, String> p, boolean forReset) {
        String phone = p.get("name");
        if (phone == null || !phone.matches("1[3-9]\\d{9}")) {
            return "error:手机号码格式错误";
        }
        if (forReset && !users.containsKey(phone)) {
            return "error:该手机号未注册";
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(phone, code);
        return code;
    }

    private boolean codeMatches(String phone, String code) {
        return phone != null && code != null && code.equals(codes.get(phone));
    }

    private String register(Map<String, String> p) {
        String phone = p.get("name");
        String password = p.get("password");
        if (!codeMatches(phone, p.get("videfy"))) {
            return "error:验证码错误";
        }
        if (password == null || password.length() == 0) {
            return "error:密码不能为空";
        }
        boolean bind = "1".equals(p.get("wx_account")) && p.get("unionid") != null && p.get("unionid").length() > 0;
        User u = users.get(phone);
        if (u != null && !bind) {
            return "error:该手机号已注册";
        }
        codes.remove(phone);
        if (u == null) {
            u = new User();
            u.id = users.size() + 1;
            u.phone = phone;
            u.inTime = now();
            // no usage time bought: the time ran out long ago
            u.outTime = NEVER;
            u.upTime = u.inTime;
            String sponsor = p.get("sponsorid");
            u.sponsor = sponsor != null && sponsor.matches("\\d+") ? sponsor : "0";
            users.put(phone, u);
        }
        u.password = password;
        if (bind) {
            u.unionid = p.get("unionid");
        }
        return "success";
    }

    private String resetPassword(Map<String, String> p) {
        String phone = p.get("login_name");
        User u = users.get(phone);
        if (u == null) {
            return "error:该手机号未注册";
        }
        if (!codeMatches(phone, p.get("videfy"))) {
            return "error:验证码错误";
        }
        String password = p.get("password");
        if (password == null || password.length() == 0) {
            return "error:密码不能为空";
        }
        codes.remove(phone);
        u.password = password;
        return "success";
    }

    private User byId(String id) {
        for (User u : users.values()) {
            if (String.valueOf(u.id).equals(id)) {
                return u;
            }
        }
        return null;
    }

    private String channelInfo(Map<String, String> p) {
        User u = byId(p.get("userid"));
        if (u == null) {
            return "error:用户不存在";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><data>"
                + el("user_id", u.id) + el("id", 0) + el("agent_levelid", 0) + el("parent_userid", u.sponsor)
                + el("agent_name", "") + el("credits0", u.coins) + el("money_able", 0) + el("money_post", 0)
                + el("money_geted", 0) + el("exptime", 0) + el("pay_bzj", 0) + "</data></root>";
    }

    private String usageTime(Map<String, String> p) {
        User u = byId(p.get("uid"));
        if (u == null) {
            return "error:用户不存在";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><data>"
                + el("user_id", u.id) + el("role_id", 0) + el("intime", u.inTime) + el("outtime", u.outTime)
                + el("uptime", u.upTime) + el("note", "") + "</data></root>";
    }

    private String device(Map<String, String> p) {
        User u = byId(p.get("uid"));
        if (u == null) {
            return "error:用户不存在";
        }
        String andid = p.get("andid") == null ? "" : p.get("andid");
        String today = now().substring(0, 10);
        if (today.equals(u.deviceDay) && !u.device.equals(andid)) {
            return "error:该账号今天已在其他设备登录";
        }
        u.device = andid;
        u.deviceDay = today;
        return "success";
    }

    private String exchange(Map<String, String> p) {
        User u = byId(p.get("uid"));
        if (u == null) {
            return "error:用户不存在";
        }
        int price = num(p.get("money"));
        int days = p.containsKey("org_day") ? num(p.get("org_day")) + num(p.get("zs_day")) : num(p.get("realexchange"));
        if (price <= 0 || days <= 0) {
            return "error:兑换项目无效";
        }
        if (u.coins < price) {
            return "error:乐币不足，请先充值";
        }
        u.coins -= price;
        String from = u.outTime.compareTo(now()) > 0 ? u.outTime : now();
        u.outTime = plusDays(from, days);
        u.upTime = now();
        u.coinLog.add(now() + " -" + price + " 兑换" + days + "天");
        return "success";
    }

    private String upload(Map<String, String> p) throws IOException {
        String name = p.get("file.filename");
        String data = p.get("file");
        if (name == null || data == null) {
            return "error:没有上传文件";
        }
        File saved = new File(uploadDir, System.currentTimeMillis() + "_" + new File(name).getName());
        Files.write(saved.toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
        return "\"uploads/" + saved.getName() + "\"";
    }

    private String feedback(Map<String, String> p) {
        if (p.get("unote") == null || p.get("unote").length() == 0) {
            return "error:反馈内容不能为空";
        }
        feedbacks.add(new LinkedHashMap<String, String>(p));
        return "success";
    }

    private String coinLog(Map<String, String> p) {
        User u = byId(p.get("numb"));
        if (u == null) {
            return page("乐币明细", "用户不存在");
        }
        StringBuilder s = new StringBuilder("余额：" + u.coins);
        for (String line : u.coinLog) {
            s.append("<br>").append(esc(line));
        }
        return page("乐币明细", s.toString());
    }

    private void redirect(HttpExchange ex, Map<String, String> p) throws IOException {
        String url = p.get("url");
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            send(ex, 200, "text/html; charset=utf-8", page("跳转", "网址无效").getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Location", url);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    // ---------------------------------------------------------------- helpers

    private static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>" + (body == null ? "" : body) + "</p></body></html>";
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String plusDays(String dateTime, int days) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(dateTime));
            c.add(Calendar.DAY_OF_MONTH, days);
            return f.format(c.getTime());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                s.append(String.format("%02x", b));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isLang(String name) {
        for (String l : LANGS) {
            if (l.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private synchronized byte[] tessBytes() throws IOException {
        if (tessBytes == null) {
            tessBytes = readAll(new FileInputStream(tessdata));
        }
        return tessBytes;
    }

    /** The package apk_url serves: a zip whose one entry names the announced version. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("version.txt"));
        zip.write(appVersion.getBytes(StandardCharsets.UTF_8));
        zip.close();
        return out.toByteArray();
    }

    /** A small one-colour PNG for the images the config names. */
    private static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Color c = new Color(Math.abs(path.hashCode()) & 0x7f7f7f | 0x404040);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Query and body parameters: form-encoded, or multipart (a file part as name, name.filename). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(new String(body, StandardCharsets.ISO_8859_1), type.substring(type.indexOf("boundary=") + 9), p);
        } else {
            form(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null || s.length() == 0) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void multipart(String body, String boundary, Map<String, String> p) {
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attr(headers, "name");
            if (name == null) {
                continue;
            }
            String fileName = attr(headers, "filename");
            if (fileName != null) {
                p.put(name + ".filename", fileName);
                p.put(name, content);
            } else {
                p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attr(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }
}
