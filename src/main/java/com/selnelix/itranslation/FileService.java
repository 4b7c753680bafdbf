/*
 * Persists the app's small local state in its private files directory. User details, settings and
 * a cookie are stored as delimited text, and message, address, invoice-title and language data as
 * Java-serialized objects. Each save method overwrites its whole file, and each getter rereads it,
 * so a save must come before the matching get for real data to come back. Text getters split on
 * the same delimiter their saver joins with. Most getters turn a missing or malformed file into
 * empty or default values; only the message pair passes exceptions to the caller.
 */
package com.selnelix.itranslation;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class FileService {
    /**
     * Supplies getFilesDir for every path, so all files live in the app's private storage.
     */
    private Context context;

    public FileService(Context context) {
        this.context = context;
    }

    /**
     * Joins the three values with "<S>" into userInfo.txt, replacing any earlier content, and
     * returns false only when writing throws. Example: ("Ann", "123", "C9") is stored as
     * "Ann<S>123<S>C9".
     */
    public boolean saveUserInfo(String userName, String userTel,String customerId) {
        try {
            String toStores=userName+"<S>"+userTel+"<S>"+customerId;
            File file = new File(context.getFilesDir(), "userInfo.txt");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(toStores.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }//将用户信息保存

    /**
     * Reads userInfo.txt back and maps the split parts by position to userName, userTel and unit,
     * so the third saved value, customerId, comes back under "unit". Any failure, including a
     * missing file, yields all three keys mapped to empty strings.
     */
    public Map<String,String> getUserInfo() {
        try {
            File file = new File(context.getFilesDir()+"/userInfo.txt");
            FileInputStream fis = new FileInputStream(file);
            byte[] result = StreamTools.getBytes(fis); // 流转为二进制数据
            String allResult = new String(result);   // 二进制数据转为字符串
            // String.split drops trailing empty parts, so "Ann<S>123<S>" splits into two parts.
            // Index 2 then throws and the catch returns the all-empty map. A value that itself
            // contains "<S>" shifts the later fields.
            String[] userInfo = allResult.split("<S>");

            Map<String,String> userInfoMap = new HashMap<>();
            userInfoMap.put("userName",userInfo[0]);
            userInfoMap.put("userTel",userInfo[1]);
            userInfoMap.put("unit",userInfo[2]);
            return userInfoMap;
        } catch (Exception e) {
            e.getStackTrace();
            Map<String,String> userInfoMap = new HashMap<>();
            userInfoMap.put("userName","");
            userInfoMap.put("userTel","");
            userInfoMap.put("unit","");
            return userInfoMap;
        }
    }//获取用户信息

    /**
     * Same layout as getUserInfo, but for userMailInfo.txt, whose second field maps to "userMail";
     * the same empty-string fallback applies.
     */
    public Map<String,String> getUserMailInfo() {
        try {
            File file = new File(context.getFilesDir()+"/userMailInfo.txt");
            FileInputStream fis = new FileInputStream(file);
            byte[] result = StreamTools.getBytes(fis); // 流转为二进制数据
            String allResult = new String(result);   // 二进制数据转为字符串
            String[] userInfo = allResult.split("<S>");

            Map<String,String> userInfoMap = new HashMap<>();
            userInfoMap.put("userName",userInfo[0]);
            userInfoMap.put("userMail",userInfo[1]);
            userInfoMap.put("unit",userInfo[2]);
            return userInfoMap;
        } catch (Exception e) {
            e.getStackTrace();
            Map<String,String> userInfoMap = new HashMap<>();
            userInfoMap.put("userName","");
            userInfoMap.put("userMail","");
            userInfoMap.put("unit","");
            return userInfoMap;
        }
    }//获取用户信息

    /**
     * Serializes the whole list into the named file, overwriting it. Try-with-resources closes the
     * object stream and then the file stream. Unlike most savers here, failures propagate to the
     * caller.
     */
    public  void saveMsgToRom(List<ChatMsgEntity> data, String fileName) throws Exception {
        File file=new File(context.getFilesDir(), fileName);
        try (FileOutputStream fos=new FileOutputStream(file);
             ObjectOutputStream oos=new ObjectOutputStream(fos)) {
            oos.writeObject(data);
            oos.flush();
        }
    }//将Message消息数据实体List序列化保存在 ROM
    /**
     * Always reads "yuntrans.dat", so it returns what saveMsgToRom wrote only when that was called
     * with the same name. A missing file or a stream that does not hold a List throws to the
     * caller.
     */
    public List<ChatMsgEntity> getMsgInfo() throws Exception {
        File file=new File(context.getFilesDir(), "yuntrans.dat");
        try (FileInputStream fis=new FileInputStream(file);
             ObjectInputStream ois=new ObjectInputStream(fis)) {
            List<ChatMsgEntity> data=(List<ChatMsgEntity>) ois.readObject();
            return data;
        }
    }//反序列化数据

    /**
     * Deletes only a regular file; a missing name or a directory is logged instead.
     */
    public void deleteFile(String  fileName){
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists() && file.isFile())
            file.delete();
        else Log.e("--Method--", "删除文件失败");
    }
    /**
     * Stores both flags as text such as "true:false" in settings.txt; write errors are printed and
     * otherwise ignored.
     */
    public void saveSettings(boolean pronounce,boolean autoSpeak){
        try {
            String toStores=pronounce+":"+autoSpeak;
            File file = new File(context.getFilesDir(), "settings.txt");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(toStores.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//将设置保存
    /**
     * Splits settings.txt on ":" and parses each side with Boolean.valueOf, which yields true only
     * for "true" in any letter case. If the file is missing or has fewer than two parts, the
     * defaults are pronounce false and autoSpeak true.
     */
    public Map<String,Boolean> getSettings(){
        Map<String,Boolean> settingMap = new HashMap<>();
        try {
            File file = new File(context.getFilesDir()+"/settings.txt");
            FileInputStream fis = new FileInputStream(file);
            byte[] result = StreamTools.getBytes(fis); // 流转为二进制数据
            String allResult = new String(result);   // 二进制数据转为字符串
            String[] settings = allResult.split(":");
            settingMap.put("pronounce",Boolean.valueOf(settings[0]));
            settingMap.put("autoSpeak",Boolean.valueOf(settings[1]));
            return settingMap;
        } catch (Exception e) {
            e.getStackTrace();
            settingMap.put("pronounce", false);
            settingMap.put("autoSpeak", true);
            return settingMap;
        }
    }//获取用户设置
    /**
     * Writes the cookie string as the entire content of cookie.txt, replacing the previous one.
     */
    public void saveCookie(String cookie){
        try {
            File file = new File(context.getFilesDir(), "cookie.txt");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(cookie.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Returns the full content of cookie.txt, or "" when it cannot be read, so callers can send it
     * as a header without a null check.
     */
    public String getCookie(){
        try {
            File file = new File(context.getFilesDir()+"/cookie.txt");
            FileInputStream fis = new FileInputStream(file);
            byte[] result = StreamTools.getBytes(fis); // 流转为二进制数据
            String allResult = new String(result);   // 二进制数据转为字符串
            return allResult;
        } catch (Exception e) {
            e.getStackTrace();
            return "";
        }
    }
    /**
     * Serializes the address list to addr.dat; errors are printed, not thrown.
     */
    public void saveAddress(ArrayList<addressEntity> addressEntities){
        File file = new File(context.getFilesDir(), "addr.dat");
        try (FileOutputStream fos = new FileOutputStream(file);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(addressEntities);
            oos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads addr.dat and returns a list in every case: a stored null, or any read or cast failure,
     * becomes a new empty list.
     */
    public ArrayList<addressEntity> getAddress() {
        File file = new File(context.getFilesDir()+"/addr.dat");
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            ArrayList<addressEntity> addressEntities = (ArrayList<addressEntity>) ois.readObject();
            if (addressEntities==null){
                return new ArrayList<addressEntity>();
            }
            return addressEntities;
        } catch (Exception e) {
            e.getStackTrace();
            return new ArrayList<>();
        }
    }
    /**
     * Serializes the invoice-title list to invTitle.dat, overwriting it; errors are printed.
     */
    public void saveInvoiceTitle(ArrayList<invoicesEntity> invoiceTitles){
        File file = new File(context.getFilesDir(), "invTitle.dat");
        try (FileOutputStream fos = new FileOutputStream(file);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(invoiceTitles);
            oos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same contract as getAddress, for invTitle.dat: the result is never null.
     */
    public ArrayList<invoicesEntity> getInvoiceTitle() {
        File file = new File(context.getFilesDir()+"/invTitle.dat");
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            ArrayList<invoicesEntity> invoiceTitles = (ArrayList<invoicesEntity>) ois.readObject();
            if (invoiceTitles==null){
                return new ArrayList<>();
            }
            return invoiceTitles;
        } catch (Exception e) {
            e.getStackTrace();
            return new ArrayList<>();
        }
    }
    /**
     * Serializes the map to language_datas.dat. LinkedHashMap serialization keeps insertion order,
     * so the reader gets its entries in the same order.
     */
    public void saveLanguageDatas( LinkedHashMap<String,JSONObject> languageDatas){
        File file = new File(context.getFilesDir(), "language_datas.dat");
        try (FileOutputStream fos = new FileOutputStream(file);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(languageDatas);
            oos.flush();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Returns the stored map as read, or a new empty map when the file is missing or unreadable.
     */
    public LinkedHashMap<String,JSONObject>getLanguageDatas(){
        File file = new File(context.getFilesDir(), "language_datas.dat");
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            LinkedHashMap<String,JSONObject> languageDatas = (LinkedHashMap<String,JSONObject>) ois.readObject();
            return languageDatas;
        } catch (Exception e) {
            e.getStackTrace();
            return new LinkedHashMap<>();
        }
    }
}
