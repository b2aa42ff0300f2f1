/*
 * Stores share title, description and content templates in preferences and returns them with #key#
 * placeholders filled from a caller's map. The setters write to preference keys that the matching
 * getters read back, so templates must be set before the getters return anything but the empty
 * default. The constructor switches to the container context when given an LYContext, so reads and
 * writes use that context's preferences.
 */
package com.ZaldaTo.rec;

import android.content.Context;

import com.ZaldaTo.rec.ui.LYContext;
import com.ZaldaTo.rec.utils.PreferencesUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * <pre>
 * 应该先配置好分享内容。
 * 分享的标题、描述规则可以动态变化。根据传入的数据自动动态产生。
 *
 * 标题规则:TITLE_RULE
 * 描述规则:DESC_RULE
 * 分享内容动态规则:
 * 可以根据需求自定义一套规则。比如游戏需要在分享内容中动态替换玩家等级 
 * 那就可以在分享内容中设置 玩家等级规则 #level#
 * 在传入数据时key为level的数据，分享时会自动将#level#替换为分享者真实的等级。
 * </pre>
 */
public class ShareConfig {
    private Context mContext;

    /**
     * 标题规则
     */
    public final static String TITLE_RULE = "#TITLE#";
    /**
     * 描述规则
     */
    public final static String DESC_RULE = "#DESC#";

    public ShareConfig(Context context) {
        // Unwrapping LYContext keeps reads and writes on the same container preferences whichever
        // context the caller passes.
        if (context instanceof LYContext) {
            this.mContext = ((LYContext) context).getContainerContext();
        } else {
            this.mContext = context;
        }
    }

    /**
     * 设置默认的标题
     */
    public void setDefaultTitle(String title) {
        PreferencesUtils.putString(mContext, "share_title", title);
    }

    /**
     * 设置默认的描述
     */
    public void setDefaultDesc(String desc) {
        PreferencesUtils.putString(mContext, "share_desc", desc);
    }

    /**
     * 设置分享内容
     */
    public void setShareContent(String shareContent) {
        PreferencesUtils.putString(mContext, "share_content", shareContent);
    }

    /**
     * 获取描述
     */
    public String getDesc(Map<String, Object> data) {
        String desc = PreferencesUtils.getString(mContext, "share_desc", "");
        // A null or empty map returns the stored template unchanged, which is "" if nothing was
        // saved.
        if (data == null || data.isEmpty()) {
            return desc;
        }
        Iterator<String> iterator = data.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object obj = data.get(key);
            // Every map key replaces all its #key# markers through String.replaceAll, so the key
            // acts as a regular expression and the value as replacement text; a null value removes
            // the marker.
            desc = desc.replaceAll("#" + key + "#", obj == null ? "" : obj.toString());
        }
        return desc;
    }

    /**
     * 获取标题
     */
    public String getTitle(Map<String, Object> data) {
        String title = PreferencesUtils.getString(mContext, "share_title", "");
        if (data == null || data.isEmpty()) {
            return title;
        }
        Iterator<String> iterator = data.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object obj = data.get(key);
            // Same substitution as getDesc; for example "Lv #level#" with level=5 gives "Lv 5".
            title = title.replaceAll("#" + key + "#", obj == null ? "" : obj.toString());
        }
        return title;
    }

    /**
     * 获取分享内容
     */
    public String getShareContent(Map<String, Object> data) {
        String content = PreferencesUtils.getString(mContext, "share_content", "");
        if (data == null || data.isEmpty()) {
            return content;
        }
        Iterator<String> iterator = data.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object obj = data.get(key);
            // Markers whose key is not in the map stay in the returned text unchanged.
            content = content.replaceAll("#" + key + "#", obj == null ? "" : obj.toString());
        }
        return content;
    }
}
