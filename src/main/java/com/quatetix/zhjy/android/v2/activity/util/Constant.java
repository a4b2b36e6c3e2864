/*
 * Collects the app's shared constants: preference file and key names, user-facing tip strings,
 * type codes, storage paths and the face tables. XIAOYU names both the preferences file
 * CrashHandler writes to and the root folder that HTTP builds its paths from. When first used,
 * Faces fills a lookup from each face code to its drawable, plus PIC_KEY and FACE_PIC, which hold
 * the codes and drawables in the same order. EmotionUtils reads Faces.DATA to draw faces, and
 * getFaceWord uses Faces.words to turn the same codes into bracketed text words.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.os.Environment;

import com.quatetix.zhjy.android.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 类的介绍：常量类
 */
public class Constant {
    
    // 偏好文件名及根目录名
    public static final String XIAOYU = "zhjy";
    
    //偏好名字
    public static final String USERID = "userid";
    public static final String PASSWORD = "password";
    public static final String PASSPORT = "passport";
    public static final String SESSIONVIEW_NOTIFY = "is_notify_action";
    public static final String SESSION_VIEW_DATA = "session_view_list_";
    public static final String SESSION_VIEW_DATA_NEW_LIST =  "SESSION_VIEW_DATA_NEW_LIST_";
    
    // tip info
    public static final String TEST = "1111";
    public static final String NET_DISCONNECT = "您的网络连接好像有问题，检查下吧！";
    public static final String LOGIN_WARNING = "当前账户在其余地方登录，请确认帐号安全。";
    public static final String WRONG_CELLPHONE = "这个号码有误，检查一下好么？";
    
    public static final String CUSTOMER_SERVICE_PHONE = "0000-00000000";

    /**
     * Extensions are listed lowercase and without a leading dot, so a case-sensitive comparison
     * will not match "PNG" or ".png".
     */
    public static final String[] IMAGETYPE = {"png", "jpg", "jfif", "jpe", "jpeg"};
    
    // 崩溃信息的偏好键
    public static final String XIAOYU_ERROR_CONTENT = "error_content";
    /**
     * CrashHandler sets this to true and stores the exception message under XIAOYU_ERROR_CONTENT
     * before passing a crash on.
     */
    public static final String XIAOYU_ERROR_REPORT = "is_report";
    
    /**
     * A zero-length array holds no data; being one shared object, it can serve as a common monitor
     * for synchronized blocks.
     */
    public static final byte[] _WRITELOCK = new byte[0];
    public static final String MESSAGE_LIST = "message_list_";
    public static final String ADDRESS_LIST = "address_list_";
    
    public static final String FIND_PASSWORD_CODE = "find_password_code";
    public static final String FIND_PASSWORD_CODE_TIME = "find_password_code_time";
    public static final String CHANGE_PHONE_CODE = "change_phone_code";
    public static final String CHANGE_PHONE_CODE_TIME = "change_phone_code_time";
    
    /**
     * These flag values are strings, not booleans, so they are compared with equals against "1"
     * and "0".
     */
    public static final String CHECKED = "1";
    public static final String UNCHECKED = "0";
    
    public static final String SHARED_PREFERENCE_MESSAGE = "message_preferences";
    
    public static final String GUIDE = "guide";
    
    public static final class HTTP {     
        /**
         * HOST, OLDHOST, IPADDRESS and NOTIFY_PORT are not final, so they can be reassigned at run time; every other field
         * here is fixed.
         */
        public static String HOST = "http://api.example/1/";
        public static String OLDHOST = "http://api.example/";
        public static String IPADDRESS = "203.0.113.6";
        public static final int TIMEOUT = 30 * 1000;
        public static int NOTIFY_PORT = 5222;
        public static final String NOACTION = "-1";
        public static final String NOTIFY_DATA = "notify_data";
        
        /**
         * Evaluated once, when HTTP is loaded, so a later change of external storage is not picked
         * up. With a storage root of /storage/x this is /storage/x/zhjy/, DATAPATH is
         * /storage/x/zhjy/data/ and CachePath is /storage/x/zhjy/data/Cache/; every path ends in a
         * separator so that file names can be appended directly.
         */
        public static final String BASEURL = Environment.getExternalStorageDirectory() + File.separator + XIAOYU +File.separator;
        public static final String DATAPATH = HTTP.BASEURL + "data" + File.separator;
        public static final String CachePath = HTTP.DATAPATH + "Cache" + File.separator;
        
        public static final String DOWNLOADPATH = HTTP.BASEURL + "download" + File.separator;
        
        public static final String IMAGE_SIZE_ORIGINAL = "original";
        public static final String IMAGE_SIZE_MIDDLE = "middle";
        public static final String IMAGE_SIZE_SMALL = "small";
        public static final String IMAGE_SIZE_THUMB = "thumb";
        
        public static final String MESSAGE_IMAGE_SMALL = "small";
        /**
         * Same value as IMAGE_SIZE_ORIGINAL ("original"), so changing that constant changes this
         * one too.
         */
        public static final String MESSAGE_IMAGE_BIG = IMAGE_SIZE_ORIGINAL;
        
        public static final String SCHOOLPICPATH = HTTP.BASEURL + "school" + File.separator;
    }
    
    /**
     * The int groups from here on reuse the values 0, 1 and 2, so a value only has meaning
     * together with its group.
     */
    public static final int IMAGE_TYPE_IDENTITY = 0;
    public static final int IMAGE_TYPE_MESSAGE = 1;
    public static final int IMAGE_TYPE_SCHOOL = 2;
    public static final int IS_CURRENT_USER = 1;
    public static final int SHOW_CELLPHONE = 0;
    public static final int UNSHOW_CELLPHONE = 1;
    public static final int IDENTITY_USER_TYPE_PARENT = 0;
    public static final int IDENTITY_USER_TYPE_TEACHER = 1;
    public static final int IDENTITY_USER_TYPE_EMPLOYEE = 2;
    
    // 教师角色
    public static final int TEACHER_ROLE_ADVISER = 0;
    public static final int TEACHER_ROLE_OTHERS = 1;
    
    public static final class CONTACT {
        public static final int PERSON = 0;
        public static final int GROUP = 1;
        public static final int CLASS = 2;
    }

    
    /**
     * Builds a fresh map from index 0–4 to raw sound resources on each call and looks the index
     * up. Any other index yields null, and unboxing that null to the int return value throws
     * NullPointerException.
     */
    public static int getVoiceResource(int index){
        HashMap<Integer, Integer> bellMap = new HashMap<Integer, Integer>();
        bellMap.put(0, R.raw.a);
        bellMap.put(1, R.raw.b);
        bellMap.put(2, R.raw.c);
        bellMap.put(3, R.raw.d);
        bellMap.put(4, R.raw.e);
        return bellMap.get(index);
    }
    
    /**
     * Returns a new list on each call, holding the eight default head drawables from head_1 to
     * head_8, so index i holds head_(i+1) and callers may change the list freely.
     */
    public static ArrayList<Integer> getDefaultHeadList(){
        ArrayList<Integer> head_list = new ArrayList<Integer>();
        head_list.add(R.drawable.head_1);
        head_list.add(R.drawable.head_2);
        head_list.add(R.drawable.head_3);
        head_list.add(R.drawable.head_4);
        head_list.add(R.drawable.head_5);
        head_list.add(R.drawable.head_6);
        head_list.add(R.drawable.head_7);
        head_list.add(R.drawable.head_8);
        return head_list;
    }
    
    /**
     * Replaces every occurrence of each face code in content with its bracketed word from
     * Faces.words. For one code, the loop keeps searching from the start of the updated string
     * until indexOf finds nothing; end_flag only keeps the loop running. Example: "hi U0001F604!"
     * becomes "hi [憨笑]!". Codes are visited in HashMap order, which is unspecified, and a null
     * content throws NullPointerException at the first indexOf.
     */
    public static String getFaceWord(String content){
        for(Map.Entry<String, String> e : Faces.words.entrySet()){
            int start = 0;
            int end_flag = 0;
            while(end_flag >= 0){
                start = content.indexOf(e.getKey());
                if(start < 0){//查找完一个后退出循环
                    break;
                }
                end_flag = start + 1;
                // Rebuilds the string around the match, so the next indexOf sees the replacement
                // instead of the code.
                content = content.substring(0, start) + e.getValue() + content.substring(start + e.getKey().length(), content.length());
            }
        }
        return content;
    }
    
    public static final class Faces{
        public static int PAGESIZE = 18;
        public static HashMap<String,Integer> DATA =new HashMap<String, Integer>();
        /**
         * The static block sets this to the code array, so PIC_KEY[i] and FACE_PIC.get(i) describe
         * the same face.
         */
        public static String[] PIC_KEY;
        public static ArrayList<Integer> FACE_PIC = new ArrayList<Integer>();
        /**
         * An anonymous HashMap subclass filled in its instance initializer; it holds the same 28
         * codes as the static block, each mapped to a bracketed word rather than a drawable.
         */
        public static final Map<String,String> words = new HashMap<String,String>() {
            {
            	put("U0001F604", "[憨笑]");
            	put("U0001F60A", "[微笑]");
            	put("U0001F603", "[大笑]");
            	put("u263A", "[可耐]");
            	put("U0001F609", "[淘气]");
            	put("U0001F60D", "[色色]");
             	put("U0001F618", "[飞吻]");
            	put("U0001F61A", "[亲]");
            	put("U0001F633", "[吃惊]");
            	put("U0001F60C", "[安逸]");
            	put("U0001F601", "[呲牙]");
            	put("U0001F61C", "[鬼脸]");
            	put("U0001F61D", "[吐舌]");
               	put("U0001F612", "[沮丧]");
            	put("U0001F60F", "[坏笑]");
            	put("U0001F613", "[汗]");
            	put("U0001F614", "[闭目]");
            	put("U0001F61E", "[伤心]");
            	put("U0001F616", "[痛苦]");
            	put("U0001F625", "[诧异]");
            	put("U0001F630", "[略汗]");
           	    put("U0001F628", "[惊吓]");
            	put("U0001F623", "[哀怨]");
            	put("U0001F622", "[滴泪]");
            	put("U0001F62D", "[痛哭]");
            	put("U0001F602", "[哇哇哭]");
            	put("U0001F632", "[晕掉]");
            	put("U0001F631", "[尖叫]");
            	}
        };
        static {
	        // The two arrays are parallel: the face at index i has code face_codes_new[i] and
	        // drawable face_pic[i]. Adding a face means adding to both arrays at the same index;
	        // otherwise the loop below pairs the wrong entries or runs past the end of face_pic.
	        String[] face_codes_new  = new String[]{"U0001F604","U0001F60A","U0001F603","u263A","U0001F609","U0001F60D",
	        		                                "U0001F618","U0001F61A","U0001F633","U0001F60C","U0001F601","U0001F61C",
	        		                                "U0001F61D","U0001F612","U0001F60F","U0001F613","U0001F614","U0001F61E",
	        		                                "U0001F616","U0001F625","U0001F630","U0001F628","U0001F623","U0001F622",
	        		                                "U0001F62D","U0001F602","U0001F632","U0001F631"};
	        int [] face_pic = {R.drawable.emo_001_2x,R.drawable.emo_002_2x,R.drawable.emo_003_2x,R.drawable.emo_004_2x,R.drawable.emo_005_2x,R.drawable.emo_006_2x,
	        		           R.drawable.emo_007_2x,R.drawable.emo_008_2x,R.drawable.emo_009_2x,R.drawable.emo_010_2x,R.drawable.emo_011_2x,R.drawable.emo_012_2x,
	        		           R.drawable.emo_013_2x,R.drawable.emo_014_2x,R.drawable.emo_015_2x,R.drawable.emo_016_2x,R.drawable.emo_017_2x,R.drawable.emo_018_2x,
	        		           R.drawable.emo_019_2x,R.drawable.emo_020_2x,R.drawable.emo_021_2x,R.drawable.emo_022_2x,R.drawable.emo_023_2x,R.drawable.emo_024_2x,
	        		           R.drawable.emo_025_2x,R.drawable.emo_026_2x,R.drawable.emo_027_2x,R.drawable.emo_028_2x};
	        PIC_KEY = face_codes_new;
	        // Fills DATA for lookup by code and FACE_PIC for lookup by position, both from the
	        // same pairs. A code repeated in the array would overwrite its DATA entry yet add a
	        // second FACE_PIC entry.
	        for (int i = 0; i < face_codes_new.length; i++) {
	            DATA.put(face_codes_new[i], face_pic[i]);
	            FACE_PIC.add(face_pic[i]);
	        }
        }
    }

}
