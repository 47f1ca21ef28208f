/*
 * Application subclass that stores itself as a static instance and, in onCreate, installs the
 * crash handler, records the screen size with the shorter side as width, sets up the image loader
 * and registers a connectivity receiver. It sits in front of the "account" SharedPreferences for
 * login and S3 values. A non-null field wins, and otherwise the stored value is read.
 * saveLoginInfo fills these values at login and logout clears them. It also keeps a static list of
 * open activities, which exit finishes before it kills the process.
 */
package com.elnera.mbm.model;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.MbmImageDownloader;
import com.elnera.mbm.broadcast.NetWorkBroadcastReceiver;
import com.elnera.mbm.broadcast.ScreenActionReceiver;
import com.elnera.mbm.dao.UserDao;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.socket.MessageMinaServer;
import com.elnera.mbm.socket.MessageServer;
import com.elnera.mbm.util.CrashHandler;
import com.elnera.mbm.util.Encrypt;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LocationUtil;
import com.elnera.mbm.util.ProtoIds;
import com.elnera.mbm.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;

/**
 * entrance and private data information
 * 
 */
public class MbmApplication extends Application {
	
	/**
	 * Assigned in the constructor, so getInstance works once the framework has built the
	 * application object.
	 */
	private static MbmApplication instance;
    private SharedPreferences settings;
    private String loginEmail;
    private String loginPwd;
    /**
     * Static: it is loaded lazily by getUser_2 from UserDao, replaced by setUser and set to null
     * at the end of logout.
     */
    private static User user;
    private String s3Account;
    private String s3Pwd;
    private String s3BucketName;
    private String chatKeyID;
    private String chatKey;
    private String chatBucket;
    private String s3Url;
    public static String LIMIT_SHOW_BUCKET_NAME = "mbmshare";
    // network
    private BroadcastReceiver netEventReceiver;
    //offline
    private long intervalTime = 0;
    /**
     * Kept in memory only and never written to preferences.
     */
    private boolean isOffLineUsing = false;
    //tools: baidu map init flag
    public static boolean isBaiduMapInit = false;
    /**
     * Written into preferences as strings by saveLoginInfo.
     */
    public static double lon,lat;
    
    // for activity manage
    private static List<Activity> activityList = new LinkedList<Activity>();
    public static String versionName;
    public MbmApplication() {
		super();
		instance = this;
	}

	@Override
	public void onCreate() {
	    try {
            // Loads AsyncTask on the main thread before anything else can. On older Android
            // versions this binds its static handler to the main looper; a missing class is
            // ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(this);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // The smaller side is always stored as the width. For example, a 1920x1080 landscape
        // reading becomes width 1080 and height 1920. This must happen before initImageLoader,
        // which reads these values.
        if (metrics.widthPixels < metrics.heightPixels) {
            Constant.screenWidth = metrics.widthPixels;
            Constant.screenHeight = metrics.heightPixels;
        } else {
            Constant.screenWidth = metrics.heightPixels;
            Constant.screenHeight = metrics.widthPixels;
        }

        // imageloader
        initImageLoader(this);

        // network listen
        networkListener();
	}
	
	/***
     * get SharedPreferences contents
     * 
     */
    public SharedPreferences getSettings() {
        // Opens the private "account" file on first use; every getter and setter below goes
        // through it.
        if (null == settings) {
            settings = getSharedPreferences("account", Context.MODE_PRIVATE);
        }
        return settings;
    }
    
    
	@Override
	public void onTerminate() {
	    super.onTerminate();
	    // Releases the receiver that networkListener registered.
	    unregisterReceiver(netEventReceiver);
	}


	/**
	 * Returns a reference to application object.
	 * 
	 * @return application object
	 */
	public static MbmApplication getInstance() {
		return instance;
	}
	
	/**
     * set login email
     * 
     * @param the email for login
     */
    public void setLoginEmail(final String loginEmail) {
        this.loginEmail = loginEmail;
    }

    /**
     * get login email
     * 
     * @return the email for login
     */
    public String getLoginEmail() {
        // Falls back to the stored "email" value whenever the field is empty by StringUtil's test,
        // caching what it reads; the default is "".
        if (StringUtil.isEmptyString(loginEmail)) {
            loginEmail = getSettings().getString("email", "");
        }
        return loginEmail;
    }
    
    /**
     * set login pwd
     * 
     * @param the pwd for login
     */
    public void setLoginPwd(final String loginPwd) {
        this.loginPwd = loginPwd;
    }
    
    /**
     * get login pwd
     * 
     * @return the pwd for login
     */
    public String getLoginPwd() {
        // Same fallback as the email, using the stored "pwd" value.
        if (StringUtil.isEmptyString(loginPwd)) {
            loginPwd = getSettings().getString("pwd", "");
        }
        return loginPwd;
    }
	
	/***
     * get User from the db
     * 
     * @return User model
     */
	public User getUser_2() {
        if (null == user) {
            user = UserDao.getInstance(this).getLoginUser();
        }
        return user;
    }
	
	/***
     * set s3Acount
     * 
     * @param s3Acount for s3
     */
    public void setS3Account(String s3Account) {
        this.s3Account = s3Account;
        // Each S3 setter updates the field and commits the value to preferences at once, before it
        // returns.
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString("s3Account", s3Account);
        editor.commit();
    }
    
    /***
     * get s3Acount
     * 
     * @return s3Acount for s3
     */
    public String getS3Account() {
        // Falls back only when the field is null, so an empty string set in memory is returned as
        // it is. The email and password getters differ here, since they also fall back on empty.
        return (null == s3Account) ? getSettings().getString("s3Account", "") : s3Account;
    }
    
    /***
     * set s3 pwd
     * 
     * @param s3 pwd for s3
     */
    public void setS3Pwd(String s3Pwd) {
        this.s3Pwd = s3Pwd;
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString("s3Pwd", s3Pwd);
        editor.commit();
    }
    
    /***
     * get s3 pwd
     * 
     * @return s3 pwd
     */
    public String getS3Pwd() {
        return (null == s3Pwd) ? getSettings().getString("s3Pwd", "") : s3Pwd;
    }
    
    /***
     * set s3 bucket name
     * 
     * @param s3 bucket name 
     */
    public void setS3BucketName(String s3BucketName) {
        this.s3BucketName = s3BucketName;
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString("s3BucketName", s3BucketName);
        editor.commit();
    }
    
    /***
     * get s3 bucket name
     * 
     * @return  s3 bucket name
     */
    public String getS3BucketName() {
        return (null == s3BucketName) ? getSettings().getString("s3BucketName", "") : s3BucketName;
    }
    
    /***
     * set s3 chat key id
     * 
     * @param s3 chat key id 
     */
    public void setS3ChatKeyID(String chatKeyID) {
        this.chatKeyID = chatKeyID;
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString("s3ChatKeyId", chatKeyID);
        editor.commit();
    }
    
    /***
     * get s3 chat key id
     * 
     * @return  s3 chat key id
     */
    public String getS3ChatKeyID() {
        return (null == chatKeyID) ? getSettings().getString("s3ChatKeyId", "") : chatKeyID;
    }
    
    /***
     * set s3 chat key
     * 
     * @param s3 chat key
     */
    public void setS3ChatKey(String chatKey) {
        this.chatKey = chatKey;
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString("s3ChatKey", chatKey);
        editor.commit();
    }
    
    /***
     * get s3 chat key 
     * 
     * @return  s3 chat key
     */
    public String getS3ChatKey() {
        return (null == chatKey) ? getSettings().getString("s3ChatKey", "") : chatKey;
    }
    
    /***
     * set s3 chat bucket
     * 
     * @param s3 chat bucket 
     */
    public void setS3ChatBucket(String chatBucket) {
        this.chatBucket = chatBucket;
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString("s3ChatBucket", chatBucket);
        editor.commit();
    }
    
    /***
     * get s3 chat bucket
     * 
     * @return  s3 chat bucket
     */
    public String getS3ChatBucket() {
        return (null == chatBucket) ? getSettings().getString("s3ChatBucket", "") : chatBucket;
    }
    
    /***
     * set s3 url
     * 
     * @param s3 url 
     */
    public void setS3Url(String s3Url) {
        this.s3Url = s3Url;
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString("s3Url", s3Url);
        editor.commit();
    }
    
    /***
     * get s3 url
     * 
     * @return  s3 url
     */
    public String getS3Url() {
        return (null == s3Url) ? getSettings().getString("s3Url", "") : s3Url;
    }

    /***
     * set user 
     * 
     * @param User
     */
    public void setUser(User mUser) {
    	// A user whose userInfo is null is ignored: neither the static field nor the database is
    	// updated.
    	if(mUser.getUserInfo()!=null){
        user = mUser;
        UserDao.getInstance(this).saveLoginUser(user);
    	}
    }

    /***
     * judge whether has logIn before
     * 
     * @return true(login) false(no login)
     */
    public boolean isHasLogIn() {
        // Both the stored flag and a non-empty password are needed. logout clears the flag and
        // removes "pwd", so it fails either way after logout.
        boolean isLogin = getSettings().getBoolean("isLogin", false);
        return isLogin && !StringUtil.isEmptyString(getLoginPwd());
    }

    /***
     * set whether has logIn before
     */
    public void setHasLogIn(boolean hasLogIn) {
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putBoolean("isLogin", hasLogIn);
        editor.commit();
    }
    
     /**
     * initialize the imageloader configuration
     * 
     * @param context application context
     */
    public static void initImageLoader(Context context) {
        // The memory cache's maximum image size starts at 230x480 and is capped by the screen. A
        // 200x400 screen gives 200x400, and a 1080x1920 screen keeps 230x480. LIFO order loads the
        // most recent request first, and MD5 names are used for disc cache files.
        int maxImgWidth = 230;
        int maxImgHeight = 480;
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
        		.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator());
        // memory cache size is limited by the screen size
        if (Constant.screenWidth < maxImgWidth) {
            maxImgWidth = Constant.screenWidth;
        }

        if (Constant.screenHeight < maxImgHeight) {
            maxImgHeight = Constant.screenHeight;
        }
        ImageLoaderConfiguration config = builder.memoryCacheExtraOptions(maxImgWidth, maxImgHeight)
                .imageDownloader(new MbmImageDownloader(context))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }
    
    /**
     * listen to the network changed event
     */
    protected void networkListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        netEventReceiver = new NetWorkBroadcastReceiver();
        // The receiver is kept in a field so onTerminate can unregister it, and the reflection
        // loop in logout skips this field by its type.
        registerReceiver(netEventReceiver, filter);
    }
    
	/**
	 * judge whether the application is offline using
	 * 
	 * @return true(is offline using)
	 */
	public boolean isOffLineUsing() {
		return isOffLineUsing;
	}

	/**
	 * set the value whether the application is offline using
	 * 
	 * @param true(is offline using)
	 */
	public void setOffLineUsing(boolean isOffLineUsing) {
		this.isOffLineUsing = isOffLineUsing;
	}
	
	/**
     * get interval Time
     */
    public long getIntervalTime() {
        // A zero field is taken as unset and the stored value is read, so a real offset of zero
        // looks the same as no offset.
        return intervalTime == 0 ? getSettings().getLong("intervalTime", 0) : intervalTime;
    }

    /**
     * set interval time
     */
    public void setIntervalTime(long intervalTime) {
        // saveLoginInfo passes the server time minus the local clock. For example, server 1000 and
        // local 400 give 600.
        this.intervalTime = intervalTime;
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putLong("intervalTime", intervalTime);
        editor.commit();
    }
    
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    public int getActivityListSize() {
        return activityList.size();
    }

    public List<Activity> getActivityList() {
        return activityList;
    }
    
    /**
     * Finishes the activities from last added to first, then empties the list.
     */
    public void clearActivityList() {
        int actSize = activityList.size();
        for (int i = actSize - 1; i >= 0; i--) {
            Activity activity = activityList.get(i);
            activity.finish();
        }
        activityList.clear();
    }
    
    public void resumeStatService(Activity activity) {
        // These three methods pass straight through to Baidu's StatService for page and event
        // statistics.
        StatService.onResume(activity);
    }

    public void pauseStatService(Activity activity) {
        StatService.onPause(activity);
    }

    public void onStatEvent(Activity activity,String eventId,String eventName) {
        StatService.onEvent(activity, eventId, eventName);
    }
    
    public void startAppServer() {
    	// Starts the MessageServer service; stopAppService stops both it and the Mina server.
    	Intent msgIntent = new Intent(getInstance(), MessageServer.class);
        getInstance().startService(msgIntent);
    }
    
    public void stopAppService() {
        Intent msgIntent = new Intent(MbmApplication.this, MessageServer.class);
        stopService(msgIntent);
        MessageMinaServer.getInstance(MbmApplication.this).stopServer();
    }
    
    public void exit() {
    	// Stops image loading and releases services and helpers, then finishes every tracked
    	// activity before it kills the process.
    	ImageLoader.getInstance().stop();
        destroyData();
        clearActivityList();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    
    public void destroyData() {
        // Stops the message services, deinitialises the REST and location helpers, clears screen
        // listeners and marks the socket as disconnected.
        stopAppService();
        RestfulHelper.deinit();
        LocationUtil.getInstance().deInit();
        ScreenActionReceiver.clearScreenListenerList();
        ProtoIds.isSocketConn = false;
    }

    /**
     * Writes the email, and the current password only for a non-Weibo login with a non-empty
     * password. A Weibo login instead stores "isCheckVersion" as false. After that first commit,
     * each decoded S3 value is committed by its own setter. The chat values are stored only when
     * all three are non-null.
     */
    public void saveLoginInfo(String resultStr, User user, boolean isWeiboLogin) {
        SharedPreferences preferences = getSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("email", user.getEmail());
        if (!isWeiboLogin) {
            if(!StringUtil.isEmptyString(getLoginPwd())) {
                editor.putString("pwd", getLoginPwd());
            }
        } else {
            editor.putBoolean("isCheckVersion", false);
        }
        
        editor.putBoolean("isweibologin", isWeiboLogin);
        editor.putString("lon", String.valueOf(lon));
        editor.putString("lat", String.valueOf(lat));
        editor.putInt("userid", user.getUserID());

        editor.commit();

        setS3Account(Encrypt.decode(user.getKeyID()));
        setS3Pwd(Encrypt.decode(user.getKey()));
        setS3BucketName(Encrypt.decode(user.getBucket()));
        setS3Url(Encrypt.decode(user.getUrl()));
        if (user.getChatKeyID() != null && user.getChatKey() != null && user.getChatBucket() != null) {
            setS3ChatKeyID(Encrypt.decode(user.getChatKeyID()));
            setS3ChatKey(Encrypt.decode(user.getChatKey()));
            setS3ChatBucket(Encrypt.decode(user.getChatBucket()));
        }
        setUser(user);
        setIntervalTime(user.getTimeNow() - System.currentTimeMillis());
        int shareAuth = 0;
        try {
            // If "shareAuth" is missing, or not an Integer, the exception is caught, shareAuth
            // stays 0 and "share.auth" becomes false.
            shareAuth = (Integer) JsonUtil.getObject(resultStr, "shareAuth");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The editor made at the start is reused and committed a second time, after the other
        // values are saved.
        editor.putBoolean("share.auth", shareAuth != 0);
        editor.commit();
    }
    
    //unLogin
    public void logout() {
        // This is the same "account" file that getSettings uses. In SharedPreferences, putString
        // with null removes the key.
        SharedPreferences preferences = getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pwd", null);
        editor.putInt("userid", 0);
        
        editor.putString("weiuserid", null);
        editor.putBoolean("isweibologin", false);
        editor.putString("weibopwd", null);
        editor.commit();
        
        setHasLogIn(false);
        
        ShareSDK.getPlatform(getInstance(), SinaWeibo.NAME).removeAccount();
        ShareSDK.getPlatform(getInstance(), TencentWeibo.NAME).removeAccount();
        
        stopAppService();
        // reset all instance fields but the registered network receiver; primitive fields fail here and are reset below
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() != BroadcastReceiver.class) {
                field.setAccessible(true);
                try {
                    field.set(this, null);
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                }
            }
        }
        // The primitives are reset by hand, and user is cleared here because the loop skips static
        // fields.
        intervalTime = 0;
        isOffLineUsing = false;
        user = null;
    }
}
