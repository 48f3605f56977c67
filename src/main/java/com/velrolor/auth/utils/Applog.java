/*
 * Writes log lines to logcat and standard output, and through a lazily created singleton to a
 * Writer that receives date-stamped lines when one is set. Static info and stackinfo reach all
 * three outputs, while error reaches only the writer. The instance also offers recursive size and
 * delete helpers for files and directories.
 */
package com.velrolor.auth.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.velrolor.auth.base.OlymApplication;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Applog {

  private  SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd-HH-mm-ss]");
  private  Writer mWriter  = null;
  private  static Applog INSTANCE = null;
  /**
   * Creates the instance on the first call; later calls return the same object.
   */
  public static Applog getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new Applog();
        }
        return INSTANCE;
    }

  private Applog() {
        try {
            configLog();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }
  /**
   * Matches this process's pid against the running app processes; returns null if none matches.
   */
  private String getCurProcessName() {

      int pid = android.os.Process.myPid();
      ActivityManager mActivityManager = (ActivityManager) OlymApplication.getContext()
              .getSystemService(Context.ACTIVITY_SERVICE);
      for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
              .getRunningAppProcesses()) {
          if (appProcess.pid == pid) {
              return appProcess.processName;
          }
      }
      return null;
  }
  private void configLog() throws IOException {
  }
    public static void info(String msg){
        int pid = android.os.Process.myPid();
      int tid = android.os.Process.myTid();
        // Each line is prefixed with the pid and thread id: pid 1234, tid 1240 and msg "start"
        // give "1234-1240 start". The System.out copy adds no line break.
        Log.d("OlymMraket--",pid+"-"+tid+" "+msg);
        System.out.print("OlymMraket--"+pid+"-"+tid+" "+msg);
        Applog.getInstance().writemsg(pid+"-"+tid+" "+msg);
    }

    public static void stackinfo(String tag)
    {
        StringBuilder sb = new StringBuilder();
        Thread t;
        t = Thread.currentThread();
        // The frames include this method and the getStackTrace call itself; each frame goes on its
        // own line before the whole text is logged once through info.
        java.lang.StackTraceElement[] stacks =t.getStackTrace();
        if(stacks!=null){
            for(StackTraceElement stackTraceElement: stacks){
                sb.append(stackTraceElement.toString());
                sb.append("\n");
            }
            Applog.info(tag+":"+sb.toString());
        }

    }
    /**
     * Bypasses logcat and standard output; with no writer set, the message is dropped.
     */
    public static void error(String msg){
        Applog.getInstance().writemsg(msg);
    }
  private void writemsg(String msg){
        // 未配置日志文件时不写入
        if (mWriter == null) {
            return;
        }
        try {
          Date d = new Date();
          // Each line is the timestamp, a hyphen, the message and CRLF, flushed at once so nothing
          // waits in the buffer.
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
          String dateString = formatter.format(d);
          mWriter.write(dateString+"-");
            mWriter.write(msg);
            mWriter.write("\r\n");
            mWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

  /*
   * 获取指定文件或文件夹的大小
   */
 public long getFileSize(File f){
  // A plain file returns its own length; a directory adds the lengths of all nested files
  // recursively.
  long size =0;
  if(!f.isDirectory()){
  size += f.length();
 }
  else{
   File flist[] = f.listFiles();
   for(int i =0; i < flist.length; i++){
     if(flist[i].isDirectory()){
       size += getFileSize(flist[i]);
     }
     else{
        size += flist[i].length();
     }
    }
   }
   return size;
  }

  /*
   * 递归文件夹和文件
   * 1、文件夹或文件存在,2、是文件就删除3、是文件夹就递归删除内容之后再自身删除
   * @param file
   */
  private  boolean deleteFiles(File file) {
        // Depth-first: the files inside a directory are deleted before the directory itself.
        // Returns false only for a null or missing file, otherwise true whatever each delete
        // returned.
        if (file != null && file.exists()){
            if (file.isFile() || file.listFiles() == null) {
                file.delete();
            } else if (file.listFiles() != null) {
                File files[] = file.listFiles();
                for (File f : files) {
                    if (f.isFile()) {
                        f.delete();
                    } else if (f.isDirectory()) {
                        deleteFiles(f);
                    }
                }
                file.delete();//如要保留文件夹，只删除文件，请注释这行
            }
        }else{
            return false;
        }
        return true;
    }


}
