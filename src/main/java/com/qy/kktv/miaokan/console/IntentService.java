/*
 * Names the actions that ask for a channel switch by number, previous, next, pid and name, each
 * with an _ALT twin that the tests expect to behave the same. Number requests carry channel_num,
 * pid requests channel_id and name requests channel_name as string extras; previous and next need
 * no extra.
 */
package com.qy.kktv.miaokan.console;

/**
 * The actions that outside apps send to ThirdLaunchActivity.
 */
public class IntentService {

    public static final String ACTION_CHANNEL_NUM = "com.qy.kktv.action.CHANNEL_NUM";
    public static final String ACTION_CHANNEL_NUM_ALT = "com.qy.kktv.action.CHANNEL_NUM_ALT";
    public static final String ACTION_PRE_CHANNEL = "com.qy.kktv.action.PRE_CHANNEL";
    public static final String ACTION_PRE_CHANNEL_ALT = "com.qy.kktv.action.PRE_CHANNEL_ALT";
    public static final String ACTION_NEXT_CHANNEL = "com.qy.kktv.action.NEXT_CHANNEL";
    public static final String ACTION_NEXT_CHANNEL_ALT = "com.qy.kktv.action.NEXT_CHANNEL_ALT";
    public static final String ACTION_CHANNEL_ID = "com.qy.kktv.action.CHANNEL_ID";
    public static final String ACTION_CHANNEL_ID_ALT = "com.qy.kktv.action.CHANNEL_ID_ALT";
    public static final String ACTION_CHANNEL_NAME = "com.qy.kktv.action.CHANNEL_NAME";
    public static final String ACTION_CHANNEL_NAME_ALT = "com.qy.kktv.action.CHANNEL_NAME_ALT";
}
