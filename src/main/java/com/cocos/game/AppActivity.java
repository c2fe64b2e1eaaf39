/*
 * Connects the game's script layer to an external login, payment, ad and analytics SDK on Android.
 * Public static methods, most taking a string argument, start an SDK request; SDK callbacks report
 * results back by posting JavaScript calls on window.DataManager to the game thread through
 * CocosHelper.runOnGameThread and CocosJavascriptJavaBridge.evalString. The static instance field,
 * set in onCreate just before initSDK runs, gives those static methods their Context and instance
 * calls. When initialization finishes, a reward ad is preloaded and product prices load with timed
 * retries. The lifecycle overrides forward each event to SDKWrapper and, for several of them, to
 * Stardust_SDKAndroid.
 */
package com.cocos.game;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.service.SDKWrapper;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.pridavo.sdk.Stardust_ChargeOptions;
import com.pridavo.sdk.Stardust_DataCharge;
import com.pridavo.sdk.Stardust_DataChargeProduct;
import com.pridavo.sdk.Stardust_DataInit;
import com.pridavo.sdk.Stardust_DataLogin;
import com.pridavo.sdk.Stardust_SDK;
import com.pridavo.sdk.Stardust_SDKAndroid;
import com.pridavo.sdk.Stardust_SDKCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Game activity whose lifecycle, back-key and touch hooks feed the SDK layers, and whose static
 * methods make up the whole Java side of the SDK integration.
 */
public class AppActivity extends CocosActivity {

    /********************* SDK对接需要自己写的内容 **********************/
    private static String TAG = "测试";
    /**
     * Assigned in onCreate; every static method that touches instance needs onCreate to have run
     * first, or it fails with a NullPointerException.
     */
    private static AppActivity instance;
    /**
     * Version string handed to Stardust_SDK.init; it is not read anywhere else.
     */
    private static String VERSION = "1.0.0";
    /** 初始化接口 */
    public static void initSDK() {
        Log.i(TAG, "initSDK");
        PushEvent("Login_data", "Login_step", "SDK初始化");
        // The init callback takes a status, a message and optional init data; only the device id
        // from that data is logged.
        Stardust_SDK.init(VERSION, new Function3<Integer, String, Stardust_DataInit, Unit>() {
            @Override
            public Unit invoke(Integer status, String msg, Stardust_DataInit data) {
                // 初始化完成
                // A failed init carries no data.
                Log.i(TAG, "did: " + status + (data != null ? data.getDid() : null));
                // initSDKFinish runs for every init status, so the ad preload and the
                // product-price request also start when initialization reports a failure.
                instance.initSDKFinish();
                return null;
            }
        });
    }

    /**
     * Preloads one reward ad so ShowAD can play without waiting, then starts the product-price
     * request at attempt number 0.
     */
    public static void initSDKFinish(){
        Log.i(TAG, "initSDKFinish");
        // 视频广告预加载
        Stardust_SDK.rewardAdPreload();
        // 商品价格加载
        instance.chargeProDucts(0);
        Log.i(TAG, "initSDKFinish");
    }

    // 支付回调
    public static void setGPChargeCallBack(String str) {
        Log.i(TAG, "setGPChargeCallBack");
        // Registers a single charge-result callback that only logs the type, message, order
        // number, consume extension and product id; nothing here passes the result to the game or
        // confirms the order.
        Stardust_SDK.chargeSetCallback(new Function3<Integer, String, Stardust_DataCharge, Unit>() {
            @Override
            public Unit invoke(Integer type, String msg, Stardust_DataCharge data) {
                Log.i(TAG, "支付回调: " + type + " | " + msg);
                Log.i(TAG, "订单号: " + data.getOrderSn());
                Log.i(TAG, "消耗型商品的透传字段: " + data.getConsume_ext());
                Log.i(TAG, "商品id: " + data.getProductId());
                return null;
            }
        });
    }

    // 渠道商品，失败时每5秒重试，最多重试到第10次
    public void chargeProDucts(Integer num){
        Log.i(TAG, "chargeProDucts" + num);
        // An empty product-id list is passed to the SDK. Result 0 schedules a retry, result 1
        // pushes every product to the game, and any other result does nothing.
        Stardust_SDK.chargeProducts(new ArrayList<String>(), new Stardust_SDKCallback<List<Stardust_DataChargeProduct>>() {
            @Override
            public void handle(int result, String msg, List<Stardust_DataChargeProduct> data) {
                if (result == 0) {
                    Log.e(TAG, "chargeProDuctsFail" + String.valueOf(num) + msg);
                    // num counts attempts from 0. Failures at attempts 0 through 9 each schedule
                    // the next one, and a failure at attempt 10 stops, so there are at most 11
                    // requests in all.
                    if (num < 10) {
                        // The 5-second wait runs on a new thread so that the callback's own thread
                        // is not blocked by sleep.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(5000); // 5秒
                                    // 等待5秒后的操作
                                    instance.chargeProDucts(num + 1);
                                } catch (InterruptedException e) {
                                    // 线程被中断时的异常处理
                                    Log.e(TAG, "thFail" + String.valueOf(num) + msg);
                                    // An interrupt ends the waiting thread with an unchecked
                                    // exception, so no further retry is made from that chain.
                                    throw new RuntimeException(e);
                                }
                            }
                        }).start();
                    }
                } else if (result == 1) {
                    Log.i(TAG, "chargeProDuctsSuc" + String.valueOf(num) + msg);
                    // 请求成功
                    for (Stardust_DataChargeProduct product : data) {
                        String priceString = product.getMoney();
                        String productId = product.getProductId();
                        String money = product.getCurrency();
                        String originalprice = product.getNum();

                        Log.i(TAG, "chargeProDucts返回：" + priceString + "_" + productId + "_" + money + "_" + originalprice);

                        // 在游戏线程中调用 JavaScript 代码
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                // 调用 JavaScript 代码，传递参数
                                String evalStr = "\"" + priceString + "\", \"" + productId + "\",\"" + money + "\",\"" + originalprice + "\"";
                                CocosJavascriptJavaBridge.evalString("window.DataManager.pushGPProductId(" + evalStr + ")");
                            }
                        });
                    }
                }
            }
        });
    }

    // SDK登录，失败时2秒后重试
    public static void login(String str) {
        Log.i(TAG, "login");
        // On success the uid and sid from the login data go to loginDone; every failure is
        // reported as an analytics event and the login is retried.
        Stardust_SDK.login(new Function3<Integer, String, Stardust_DataLogin, Unit>() {
            @Override
            public Unit invoke(Integer type, String msg, Stardust_DataLogin data) {
                //type:1=登录成功，其他=登录失败
                Log.i(TAG, "SDK login下行: " + data + msg);
                // Only type 1 counts as success; every other value takes the retry branch.
                if (type == 1){
                    PushEvent("Login_data", "Login_step", "SDK登录成功");
                    loginDone(data.getUid(), data.getSid());
                } else {
                    Log.e(TAG, "loginFail" + msg + type);
                    PushEvent("Login_data", "Login_step", "SDK登录失败");
                    // SDK登录失败
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000); // 2秒
                                // 等待2秒后的操作
                                login(msg);
                            } catch (InterruptedException e) {
                                // 线程被中断时的异常处理
                                Log.e(TAG, "loginFail");
                                throw new RuntimeException(e);
                            }
                        }
                    }).start();
                }
                return null;
            }
        });
    }

    // 【选调】游戏自定义第三方登录
    public static void customLoginToken(String str) {
        Log.i(TAG, "customLoginToken");
        Stardust_SDK.customLoginToken(new Stardust_SDKCallback<Stardust_DataLogin>() {
            @Override
            public void handle(int result, String msg, Stardust_DataLogin data) {
                // Both branches only sort the outcome; uid and sid are not passed on, and the game
                // learns nothing beyond the numeric result.
                if (result == 0) {
                    // SDK登录失败
                } else if(result == 1) {
                    String sid = data.getSid();
                    String uid = data.getUid();
                }
                Log.i(TAG, "customLoginToken下行"+result);
                // 在游戏线程中调用 JavaScript 代码
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        // 调用 JavaScript 代码，传递参数
                        CocosJavascriptJavaBridge.evalString("window.DataManager.SDKCustomLoginDone(" + result + ")");
                    }
                });
            }
        });
    }

    // 【选调】游戏自定义第三方登录
    public static void customLogin(String type){
        Log.i(TAG, "customLogin" + type);
        Stardust_SDK.customLogin(type, new Stardust_SDKCallback<Stardust_DataLogin>() {
            @Override
            public void handle(int result, String msg, Stardust_DataLogin data) {
                // Any result other than 1 is only logged; the game is not notified on failure.
                if (result != 1) {
                    // SDK登录失败
                    Log.e(TAG, "customLoginFail:" + type+ msg);
                } else {
                    String uid = data.getUid();
                    String sid = data.getSid();
                    Log.i(TAG, "sid received: " + (sid != null));
                    Log.i(TAG, "玩家第三方登录了:" + type + uid);

                    // 在游戏线程中调用 JavaScript 代码
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            // 调用 JavaScript 代码，传递参数
                            String evalStr = "\"" + uid + "\", \"" + sid + "\"";
                            CocosJavascriptJavaBridge.evalString("window.DataManager.initGPLoginDone(" + evalStr + ")");
                        }
                    });
                    // 在游戏线程中调用 JavaScript 代码
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            // 调用 JavaScript 代码
                            CocosJavascriptJavaBridge.evalString("window.DataManager.showTips(" + "\""+"Logged in"+"\")");
                        }
                    });
                }
            }
        });
    }

    // 【选调】上报角色信息
    static void pushRoleData(String id, String name, String other){
        Log.i(TAG, "上报角色信息:" + id + name +other);
        // Passes the three strings to the SDK unchanged.
        Stardust_SDK.pushRoleData(id, name, other);
    }


    // 登录完成后把绑定列表、机型和登录信息传给游戏
    public static void loginDone(String userID, String sid) {
        // Reads the SDK's list of linked accounts and posts each entry to setLinkList as its own
        // game-thread call.
        List<String> gpList = Stardust_SDK.getLinkedList();
        // A null list is only reported; the model and login data below are still sent.
        if (gpList != null) {
            for (String link : gpList) {
                // 在这里处理每个link参数
                System.out.println(link);
                Log.i(TAG, "绑定第三方:" + link);
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        CocosJavascriptJavaBridge.evalString("window.DataManager.setLinkList(\""+ link +"\")");
                    }
                });
            }
        } else {
            // 处理获取到的gpList为null的情况
            System.out.println("Failed to get the link list.");
        }
        // Posted after the link runnables, so the phone model and the login handoff follow the
        // link entries in the game-thread queue.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run()
            {
                String muserID =  userID;
                // Build.MODEL is the device model string reported by Android, sent to
                // setPhoneModel before initGPLoginDone.
                String brand = Build.MODEL;
                Log.i(TAG, "玩家登录了:"+userID);
                Log.i(TAG, "型号:"+brand);

                // 调用 JavaScript 方法
                String code = "window.DataManager.setPhoneModel(\"" + brand + "\")";
                CocosJavascriptJavaBridge.evalString(code);

                // 调用 JavaScript 代码，传递参数
                String evalStr = "\"" + muserID + "\", \"" + sid + "\"";
                CocosJavascriptJavaBridge.evalString("window.DataManager.initGPLoginDone(" + evalStr + ")");

            }
        });
    }
    // 发起充值
    public static void charge(String str, String str2){
        Log.i(TAG, "charge" + str + "_" + str2);
        // Only the first two option fields are filled from the two arguments; the remaining four
        // are passed as null.
        Stardust_ChargeOptions option = new Stardust_ChargeOptions(str, str2, null, null, null, null);
        Stardust_SDK.charge(option);
    }

    // 通知SDK订单完成
    public static void ChargeFinish(String orderNo) {
        Log.i(TAG, "ChargeFinish" + orderNo);
        // Tells the SDK that the given order number has been fulfilled.
        Stardust_SDK.chargeFinish(orderNo);
    }

    /*****  第三方数据上报（跟sdk相关）  ******/
    public static void PushEvent(String eventName ,String key,String value )
    {
        Log.i(TAG, "_event: " +eventName + "key"+ key + "value"+ value);
        // Wraps one key/value pair in a map, because the SDK's pushEvent takes a parameter map.
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        Stardust_SDK.pushEvent(eventName, params);
    }

    // object 为逗号分隔的键值对，最多取7对
    public static void PushEvent2(String eventName,String object){
        Log.e("android接收海外打点", "_event:::" +eventName + " object:::"+ object);
        Map<String, Object> params = new HashMap<>();

        // String.split drops trailing empty strings, so "level,3,coins," yields three items and
        // only the pair level→3 is used.
        List<String> arrayList = Arrays.asList(object.split(","));

        Log.e("android接收海外打点arrayList", "arrayList:::" + arrayList);

        // Items are read in key,value pairs at indices 0–1 through 12–13. An odd trailing item is
        // ignored, anything past the fourteenth is dropped, and a repeated key keeps the later
        // value.
        if (arrayList.size() >= 2) {
            params.put(arrayList.get(0), arrayList.get(1));
        }

        if (arrayList.size() >= 4) {
            params.put(arrayList.get(2), arrayList.get(3));
        }

        if (arrayList.size() >= 6) {
            params.put(arrayList.get(4), arrayList.get(5));
        }

        if (arrayList.size() >= 8) {
            params.put(arrayList.get(6), arrayList.get(7));
        }

        if (arrayList.size() >= 10) {
            params.put(arrayList.get(8), arrayList.get(9));
        }

        if (arrayList.size() >= 12) {
            params.put(arrayList.get(10), arrayList.get(11));
        }

        if (arrayList.size() >= 14) {
            params.put(arrayList.get(12), arrayList.get(13));
        }
        // All values stay strings; no number conversion is made before the map goes to the SDK.
        Log.e("android接收海外打点2::", "_event:::" +eventName + " dictionary:::"+ params);
        Stardust_SDK.pushEvent(eventName, params);
    }


    // 普通登出
    public static void logout(String str) {
        Log.i(TAG, "logout");
        // The result is reported to the game on both outcomes, each through a game-thread post.
        Stardust_SDK.logout(new Stardust_SDKCallback<Object>() {
            @Override
            public void handle(int result, String msg, Object data) {
                Log.i(TAG, "登出结果"+result+msg);
                // 在游戏线程中调用 JavaScript 代码
                if(result == 1){
                    // Only result 1 reaches SDKlogoutDone, so that call always receives 1.
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            // 调用 JavaScript 代码，传递参数
                            CocosJavascriptJavaBridge.evalString("window.DataManager.SDKlogoutDone(" + result + ")");
                        }
                    });
                } else {
                    // Every non-1 result shows the same fixed tip text, whatever the SDK's message
                    // says.
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            // 调用 JavaScript 代码
                            CocosJavascriptJavaBridge.evalString("window.DataManager.showTips(" + "\""+"Logout Failed: Account has been bound."+"\")");
                        }
                    });
                }
            }
        });
    }

    // 【选调】现有账号绑定
    public static void link(String str) {
        String uid = str;
        // The argument goes to the SDK as the link target; on success that same string is added to
        // the game's link list.
        Stardust_SDK.link(uid, new Stardust_SDKCallback<Object>() {
            @Override
            public void handle(int result, String msg, Object data) {
                if(result == 1){
                    Log.i(TAG, "sdk绑定成功" + uid + msg);
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            CocosJavascriptJavaBridge.evalString("window.DataManager.setLinkList(\""+ uid +"\")");
                        }
                    });
                    // Posted after the setLinkList runnable, so the link list updates before the
                    // success tip appears.
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            // 调用 JavaScript 代码
                            CocosJavascriptJavaBridge.evalString("window.DataManager.showTips(" + "\""+"Bind Success"+"\")");
                        }
                    });
                } else {
                    Log.e(TAG, "sdk绑定失败"+ uid + msg + result);
                    //绑定失败提示
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            // 调用 JavaScript 代码
                            CocosJavascriptJavaBridge.evalString("window.DataManager.showTips(" + "\""+"Bound Failed: Bind Fail"+"\")");
                        }
                    });
                }
            }
        });
    }


    // 【选调】解除绑定
    public static void unlink(String str) {
        String uid = str;
        // Mirrors link: success sends the same string to setUnLink, and failure shows a fixed tip.
        Stardust_SDK.unlink(uid, new Stardust_SDKCallback<Object>() {
            @Override
            public void handle(int result, String msg, Object data) {
                if(result == 1){
                    Log.i(TAG, "SDK解除绑定成功"+ uid + msg);
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            CocosJavascriptJavaBridge.evalString("window.DataManager.setUnLink(\""+ uid +"\")");
                        }
                    });
                } else {
                    Log.e(TAG, "SDK解除绑定失败"+ uid + msg);
                    //解除绑定失败提示
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            // 调用 JavaScript 代码
                            CocosJavascriptJavaBridge.evalString("window.DataManager.showTips(" + "\""+"Unbound failed: Unbind Fail"+"\")");
                        }
                    });
                }
            }
        });
    }

    //视频广告播放
    public static void ShowAD(String str) {
        String id = str;
        // The callback reports the outcome to the game first and then reacts to it.
        Stardust_SDK.rewardAdShow(id, new Function3<Integer, String, String, Unit>() {
            @Override
            public Unit invoke(Integer success, String msg, String data) {
                // The game gets the outcome for every result, success or not, before any preload
                // starts.
                instance.showADDone(success);
                // A successful play uses up the preloaded ad, so another one is preloaded for the
                // next call.
                if(success == 1){
                    //广告播放成功，预加载下一个广告
                    Stardust_SDK.rewardAdPreload();
                } else {
                    //广告播放失败
                    Log.e(TAG, "视频播放失败"+ msg + data);
                }
                return null;
            }
        });
    }

    // 视频广告播放结果通知游戏
    public static void showADDone(Integer result) {
        // 在游戏线程中调用 JavaScript 代码
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                //调用 JavaScript 代码，传递参数
                Log.i("====", "玩家视频结束:"+String.valueOf(result));
                // String.valueOf on the Integer gives the number as JavaScript source, for example
                // 1 becomes gpVideoDone(1), and a null result becomes gpVideoDone(null).
                CocosJavascriptJavaBridge.evalString("window.DataManager.gpVideoDone(" + String.valueOf(result) + ")");
            }
        });
    }

    public static void shock(String str){
        Vibrator vibrator = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
        // The argument must be a decimal integer in milliseconds; text such as "abc" makes
        // parseInt throw NumberFormatException.
        Integer time = Integer.valueOf(Integer.parseInt(str));
        // The Integer is unboxed and widened to the long duration that Vibrator.vibrate expects,
        // for example "200" vibrates for 200 ms.
        vibrator.vibrate(time);
    }

    public static void copy(String str) {
        String textToCopy = str;

        // Creates a plain-text clip whose description label is the fixed string "label" and places
        // it on the system clipboard.
        ClipData clipData = ClipData.newPlainText("label", textToCopy);
        ClipboardManager clipboardManager = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(clipData);
    }
    /********************* SDK对接需要自己写的内容 **********************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        // The base class must run its onCreate before SDKWrapper is initialized with this
        // activity.
        super.onCreate(savedInstanceState);

        SDKWrapper.shared().init(this);

        // DO OTHER INITIALIZATION BELOW
        instance = this;
        //保持屏幕常亮
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        // By this point instance has already been set, which initSDK's callback needs when it
        // calls initSDKFinish; the SDK's Android layer also receives the activity before init
        // starts.
        Stardust_SDKAndroid.onCreate(this);
        initSDK();
    }
    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.shared().onResume();
        Stardust_SDKAndroid.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.shared().onPause();
        Stardust_SDKAndroid.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // SDKWrapper is torn down only when this activity is the root of its task; any other
        // instance returns here without notifying it.
        if (!isTaskRoot()) {
            return;
        }
        SDKWrapper.shared().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
        Stardust_SDKAndroid.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.shared().onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.shared().onStop();
        Stardust_SDKAndroid.onStop();
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.shared().onBackPressed();
        // The SDK may show its exit confirmation instead of the default Back handling.
        if (Stardust_SDKAndroid.onBackPressed()) {
            return;
        }
        // Reached only when the SDK did not consume the Back key; the default handling may then
        // finish the activity.
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Several hooks from here on call SDKWrapper before the base class rather than after it.
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.shared().onStart();
        super.onStart();
    }

    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch event is first handed to DetectTouchUtils together with a fixed identifier
        // string; normal dispatch then runs, and its result is returned unchanged.
        DetectTouchUtils.activityOnTouch("com.chukong.cocosplay", ev);
        return super.dispatchTouchEvent(ev);
    }
}
