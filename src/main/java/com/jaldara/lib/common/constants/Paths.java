/*
 * Holds server base addresses and endpoint paths as string constants. Each prefix is a full https
 * origin with no trailing slash, and each path starts with a slash, so prefix plus path forms a
 * complete URL. ICONPATH already contains a query string, so extra parameters go after it with &
 * rather than ?. The prefixes are not final and can be reassigned at run time, with the new value
 * seen by every later reader; the paths are final.
 */
package com.jaldara.lib.common.constants;

public class Paths {

    /**
     * GENERAL prefixes point at api hosts and WWW prefixes at www hosts, with TW, NORMAL and
     * default variants of each pair.
     */
    public static String PATH_PREFIX_GENERAL_TW = "https://twapi.gamestore.example";
    //域名访问地址
    public static String PATH_PREFIX_WWW_TW = "https://tw.gamestore.example";
	//域名访问地址
    public static String PATH_PREFIX_GENERAL_NORMAL = "https://api.gamestore.example";
    //域名访问地址
    public static String PATH_PREFIX_WWW_NORMAL = "https://www.gamestore.example";
    //域名访问地址--正式/测试
    public static String PATH_PREFIX_GENERAL = "https://test.api.gamestore.example";
    //域名访问地址--正式/测试
    public static String PATH_PREFIX_WWW = "https://www.gamestore.example";

    //下载行为分析
    public static final String PATH_DOWNLOAD_ANALYTIC = "/mzw4m/mzw_usrbehaviour.php".intern();
    /**
     * Finals set from a plain literal are compile-time constants, copied into calling classes when
     * those are compiled. Those built with intern() are not constant expressions, though the
     * literal is already interned, so intern() returns that same instance.
     */
    public static final String DEVELOPER_LIST = "/mzw4m/mzw_topdevlist.php";
    public static final String USERACTION = "/mzw4m/mzw_user_action.php";
    // APP的评论
    public static final String PATH_COMMENTGAME = "/mzw4m/mzw_ifgood.php".intern();
    // 用户相同设备
    public static final String SAMEDEVICEDOWN = "/mzw4m/mzw_user_device_down.php";
    /**
     * Paths under /mzw420/ and /mzw4m/ are separate server directories; pick the one matching the
     * endpoint set in use.
     */
    public static final String PATH_MY_INFO_COUNT = "/mzw420/mzw_myinfo_count.php";
    public static final String COMMENT_ACTION = "/mzw4m/mzw_comment_action.php";
    public static final String PATH_MY_ACTION = "/mzw420/mzw_my_action.php";
    public static final String PATH_FAV_RECORD = "/mzw420/mzw_fav_record.php";
    public static final String PATH_FAV_QUERY = "/mzw420/mzw_fav_query.php";
    public static final String PATH_ONLINE_GIFTS = "/mzw420/mzw_online_gifts.php";
    public static final String PATH_ONLINE_RECEIVE_GIFTS = "/mzw420/mzw_online_receive_gifts.php";
    public static final String PATH_ONLINE_ZONE = "/mzw420/mzw_online_zone.php";
    public static final String PATH_ONLINE_OPENSERVER = "/mzw420/mzw_online_openserver.php";
    public static final String PATH_ONLINE_SELECTED = "/mzw420/mzw_online_selected.php";
    public static final String PATH_ONLINE_BANNER = "/mzw420/mzw_online_banner.php";
    /**
     * Registration and login sit under /api/ rather than a versioned directory.
     */
    public static final String PATH_REG = "/api/mzw_user_reg.php";
    public static final String PATH_LOGIN = "/api/mzw_user_login.php";
    public static final String PATH_CATEGORY = "/mzw4m/mzw_category.php";
    public static final String PATH_GENERAL = "/mzw4m/mzw_index.php";
    /**
     * Same file name as PATH_CATEGORY but a different directory, so the two are different
     * endpoints.
     */
    public static final String PATH_420_CATEGORY = "/mzw420/mzw_category.php";

    public static final String PATH_APPLIST_SEARCH = "/mzw420/mzw_applist_search.php";

    public static final String PATH_420_GENERAL = "/mzw420/mzw_index.php";
    /**
     * Differs from PATH_420_GENERAL only by the _test suffix in the file name.
     */
    public static final String PATH_420_GENERAL_TEST = "/mzw420/mzw_index_test.php";
    public static final String PATH_APPLIST_HISTORYVERSION = "/mzw420/mzw_applist_historyversion.php";
    public static final String PATH_DETAIL = "/mzw4m/mzw_detail.php";
    public static final String PATH_DETAIL_NUM_RT = "/mzw4m/mzw_detail_num_rt.php";
    public static final String PATH_DETAIL_NEW = "/mzw4m/mzw_detail_new.php";
    public static final String PATH_APPLIST_BANNER = "/mzw420/mzw_applist_banner.php";
    public static final String PATH_APPLIST_RANK = "/mzw420/mzw_applist_rank.php";
    public static final String PATH_APPLIST_UPDATE = "/mzw420/mzw_applist_update.php";
    public static final String PATH_SDK_CHECKUPDATES = "/mzw420/mzw_sdk_checkupdate.php";
    public static final String PATH_APP_DETAIL = "/mzw420/mzw_app_detail.php";
    //玩家发布的帖子
    public static final String PATH_COMMENTS = "/mzw4m/mzw_comment_new.php";
    //个人信息头像地址
    public static final String ICONPATH = "/bbs/uc_server/avatar.php?size=middle";

    public static final String PATH_SPLASH = "/mzw4m/mzw_splash.php";
    public static final String PATH_COMMENTLIST = "/mzw4m/mzw_commentlist.php";

    public static final String PATH_UPDATE = "/mzw4m/mzw_compare.php";
    public static final String PATH_HOTWORD = "/mzw4m/mzw_hotword.php";
    public static final String PATH_SAME_APP = "/mzw4m/mzw_sameapp.php";
    public static final String USERDOWNLIST = "/mzw4m/mzw_user_downlist.php";
    public static final String PATH_TOPLIST = "/mzw4m/mzw_toplist.php";
    public static final String DEVELOPER = "/mzw4m/mzw_topdev.php";
    public static final String PATH_TOPICLIST = "/mzw4m/mzw_topiclist.php";
    public static final String PATH_TOPIC = "/mzw4m/mzw_topicinfo.php";

    public static final String PATH_TIME = "/mzw4m/mzw_time.php";
    /**
     * The only path under /mzwhelper/.
     */
    public static final String PATH_GAME_DATA_DIC = "/mzwhelper/mzw_game_data_dic.php";
	/**
	 * Also under /api/, alongside the registration and login paths.
	 */
	public static final String LYL = "/api/mzw_user_shake.php";
}
