/*
 * Holds a configuration request address and five key strings whose values equal their field names,
 * all as public non-final statics.
 */
package com.jalvovia.metrosb.xl;

/**
 * @类名：Constants
 * @描述：静态全局变量
 */
public class Constants {
    public static String URL = "http://www.app-config.example/index.php?c=api&m=app&appid=YOUR_APP_ID";
    public static String ifShow = "ifShow";
    public static String ShowWeb = "ShowWeb";
    public static String Url = "Url";
    public static String UpdateUrl = "UpdateUrl";
    public static String IsUpdate = "IsUpdate";


}
