/*
 * Plain data holder for one album entry: panorama id, name, thumbnail key, type and default flag.
 */
package com.baidu.panosdk.plugin.indoor.model;

public class PhotoInfo {
    public boolean isDefault;
    public String pid;
    public String photoName;
    public String photoURL;
    public int type;// 0为照片，1为退出室内

}
