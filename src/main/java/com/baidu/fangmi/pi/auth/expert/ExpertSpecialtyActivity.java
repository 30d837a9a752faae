/*
 * Configures the shared SpecialtyActivity for expert specialties: it supplies the layouts, the
 * Constants.SEXPERTSPECIALTY options, a title, a limit of two selections and result code 50.
 */
package com.baidu.fangmi.pi.auth.expert;

import com.baidu.fangmi.R;
import com.baidu.fangmi.pi.auth.SpecialtyActivity;
import com.baidu.fangmi.util.Constants;

public class ExpertSpecialtyActivity extends SpecialtyActivity {

	@Override
	public int getContentItemXml() {
		return R.layout.fm_areaadpter_item;
	}

	@Override
	public String[] getContentString() {
		return Constants.SEXPERTSPECIALTY;
	}

	@Override
	public int getContentXml() {
		return R.layout.fm_expert_specialty;
	}

	@Override
	public int getMaxNum() {
		return 2;
	}

	@Override
	public int getReturnCode() {
		return 50;
	}

	@Override
	public String getTitleString() {
		return getString(R.string.professional);
	}
}
