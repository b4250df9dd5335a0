/*
 * Holds the server endpoints the channel screens use, each read once from the config list by its
 * key through ChannelConfig.getConfig. The fields are static finals, so they are filled when the
 * class is first initialized. A key that is absent at that moment stays "" for the rest of the
 * process, even if the list is loaded later. Screens add their own query strings:
 * CoinRecordActivity appends "?numb=" to coinLog, and ErcodeActivity appends "?sides=" to
 * channelRegUser.
 */
package com.ixtazo.mn.activity.channel;

public class ChannelUrls {

    /**
     * Fields initialize top to bottom on first access to ChannelUrls, so MyApp.gameRepository must
     * already hold its config list by then.
     */
    public static final String mdkUrl = ChannelConfig.getConfig("mdk_url");
    /**
     * CoinRecordActivity loads this page whenever its WebView reports a load error, or, below
     * Android M, shows a title that looks like an error.
     */
    public static final String errPageUrl = ChannelConfig.getConfig("err_page_url");//访问出错页面

    public static final String applyUrl = ChannelConfig.getConfig("channel_reg");//渠道注册
    public static final String agentUrl = ChannelConfig.getConfig("channel_reg_dl");//渠道建立代理
    public static final String channelRegUser = ChannelConfig.getConfig("channel_reg_user");//渠道新人注册

    public static final String channelRecharge = ChannelConfig.getConfig("channel_recharge");//渠道充值
    public static final String channelTixian = ChannelConfig.getConfig("channel_tixian");//渠道提现
    public static final String channelFxuser = ChannelConfig.getConfig("channel_fxuser");//渠道分销会员记录
    public static final String channelFxrmb = ChannelConfig.getConfig("channel_fxrmb");//渠道分销会员汇款记录
    public static final String coinLog = ChannelConfig.getConfig("coin_log");//会员乐币明细

    /**
     * Unlike ChannelConfig.loadUrl, these fields have no PrefStore fallback. Keys such as
     * channel_info, login_url, checkcode_url, register_url and gameGetTime_url therefore read as
     * "" here when the list lacks them.
     */
    public static final String userInfoUrl = ChannelConfig.getConfig("channel_info");//渠道详情
    public static final String userXieyi = ChannelConfig.getConfig("user_xieyi");//用户协议
    public static final String useNews = ChannelConfig.getConfig("use_news");//公告
    /**
     * Field names need not match their keys; inviteUrl reads "hy_reg_user". Lookups use
     * String.equals, so each key must match its config entry exactly, including case.
     */
    public static final String inviteUrl = ChannelConfig.getConfig("hy_reg_user");//会员注册
    public static final String channelRegEasy = ChannelConfig.getConfig("channel_reg_easy");//渠道快速注册
    public static final String postUrl = ChannelConfig.getConfig("plat_dingzhi");
    public static final String freeUrl = ChannelConfig.getConfig("use_free");
    public static final String useMeth = ChannelConfig.getConfig("use_meth");

    /**
     * Both hosts come from config. Nothing in this class chooses between them.
     */
    public static final String  masterUrl= ChannelConfig.getConfig("master_url");//主域名
    public static final String  slaveUrl= ChannelConfig.getConfig("slave_url");//备用域名

    public static final String  loginUrl= ChannelConfig.getConfig("login_url");//登陆
    public static final String  wechatLoginUrl= ChannelConfig.getConfig("wxlogin_url");//微信登陆
    public static final String  sendCodeUrl0= ChannelConfig.getConfig("checkcode_url");//验证码
    public static final String  registerUrl= ChannelConfig.getConfig("register_url");//用户注册
    public static final String  sendCodeUrl1= ChannelConfig.getConfig("pwdcheckcode_url");//忘记密码发送验证码
    public static final String  resetPasswordUrl= ChannelConfig.getConfig("forget_url");//忘记密码
    public static final String  rechargeUrl= ChannelConfig.getConfig("recharge_url");//充值
    public static final String  userPalletUrl= ChannelConfig.getConfig("userPallet_url");//用户余额查询
    public static final String  kefuUrl= ChannelConfig.getConfig("kefu_url");//客服
    public static final String  HELP_URL= ChannelConfig.getConfig("use_url");
    public static final String  feedbackUploadUrl= ChannelConfig.getConfig("upload_url");//上传
    public static final String  submitInfoUrl= ChannelConfig.getConfig("feedback_url");//客户反馈
    public static final String  USAGE_REPORT_URL= ChannelConfig.getConfig("jp_qust_url");
    public static final String  coinExchangeUrl= ChannelConfig.getConfig("exchange_url");//兑换
    public static final String  extraUrl= ChannelConfig.getConfig("gametrial_url");//免费试玩


    public static final String  LOGIN_CHECK_URL= ChannelConfig.getConfig("userLoginLog_url");//用户登录记录
    public static final String  gameGetTimeUrl= ChannelConfig.getConfig("gameGetTime_url");

    public static final String  deviceCheckUrl= ChannelConfig.getConfig("device_url");//设备
    public static final String  APK_DOWNLOAD_URL= ChannelConfig.getConfig("apk_url");
    public static final String  REPORT_URL= ChannelConfig.getConfig("useScreenErr");

    public static final String  REDIRECT_URL= ChannelConfig.getConfig("mad_jl");
    public static final String  yuming= ChannelConfig.getConfig("yuming");//域名
    public static final String  smsUrl= ChannelConfig.getConfig("smsout_url");
    public static final String  cnycUrl= ChannelConfig.getConfig("cnyc_url");
    public static final String  cnSeachUrl= ChannelConfig.getConfig("cn_seach_url");
    public static final String  cnFblUrl= ChannelConfig.getConfig("cn_fbl_url");

    public static final String  DOWNLOAD_PAGE_URL= ChannelConfig.getConfig("app_dw_url");//app下载
}
