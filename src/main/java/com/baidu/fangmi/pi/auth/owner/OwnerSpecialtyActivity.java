/*
 * Hooks the shared SpecialtyActivity screen up for owners. It supplies return code 40, the
 * professional title, the owner layouts, the Constants.SOWNERSPECIALTY options and a maximum of 5.
 */
package com.baidu.fangmi.pi.auth.owner;

import com.baidu.fangmi.R;
import com.baidu.fangmi.pi.auth.SpecialtyActivity;
import com.baidu.fangmi.util.Constants;

public class OwnerSpecialtyActivity extends SpecialtyActivity {
    public int getReturnCode() {
        return 40;
    }

    public String getTitleString() {
        return getString(R.string.professional);
    }

    public int getMaxNum() {
        return 5;
    }

    public int getContentXml() {
        return R.layout.fm_owner_specialty;
    }

    public int getContentItemXml() {
        return R.layout.fm_areaadpter_item;
    }

    public String[] getContentString() {
        return Constants.SOWNERSPECIALTY;
    }

}
