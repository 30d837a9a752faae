/*
 * Shows the app version and, when opened with isneedupgrade true, an update button labelled with
 * the new version plus scrollable release notes. The first tap starts a download through Upgrade.
 * The static SREFRESH blocks further downloads until finishProgress clears it. The public static
 * SFINISHDOWNLOAD, when true, turns the button into an install action relabelled on resume.
 * mIsInstalling allows one installApk call per visit and is reset in onStop.
 */
package com.baidu.fangmi.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.fangmi.R;
import com.baidu.fangmi.util.Utils;

public class AboutActivity extends Activity implements View.OnClickListener, Upgrade.ProgressCallBack {

    private Boolean mIsResume;
    /**
     * Static, so the in-progress guard is shared by every instance of this screen. It is true from
     * the download request until finishProgress.
     */
    private static Boolean SREFRESH = false;
    private ImageView mBack;
    private TextView mTitle;
    private TextView mVersion;
    private Button mRefresh;
    private String mUpgradeUrl;
    private TextView mUpgradeinfo;
    private Upgrade mUpgrade;
    /**
     * When true, taps install instead of downloading. It is cleared when the screen opens with no
     * upgrade on offer.
     */
    public static Boolean SFINISHDOWNLOAD = false;
    private Boolean mIsInstalling=false;

    private void init() {
        mTitle = (TextView) findViewById(R.id.fm_title_txt);
        mTitle.setText(getString(R.string.about));

        mBack = (ImageView) findViewById(R.id.fm_back_btn);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);

        mVersion = (TextView) findViewById(R.id.version);
        String versionString = getString(R.string.version) + "V" + Utils.getPackageInfo(this).versionName;
        mVersion.setText(versionString);

        mRefresh = (Button) findViewById(R.id.fm_refresh);
        mRefresh.setOnClickListener(this);
        mUpgradeinfo = (TextView) findViewById(R.id.upgradeinfo);
        mUpgradeinfo.setMovementMethod(ScrollingMovementMethod.getInstance());
        mUpgradeinfo.setVisibility(View.GONE);

        Intent intent = getIntent();
        mUpgrade = new Upgrade(this, this, mRefresh);
        // The version, url and notes extras are only read in this branch, so callers must supply
        // them whenever isneedupgrade is true.
        if (intent.getBooleanExtra("isneedupgrade", false) == true) {
            String text = "更新 V" + intent.getStringExtra("version");
            mRefresh.setText(text);
            mRefresh.setVisibility(View.VISIBLE);
            mUpgradeUrl = intent.getStringExtra("url");
            mUpgradeinfo.setText(intent.getStringExtra("upgradeinfo"));
            mUpgradeinfo.setVisibility(View.VISIBLE);
        } else {
            mRefresh.setVisibility(View.GONE);
            // No upgrade is offered, so a finished-download flag left from an earlier visit is
            // reset.
            SFINISHDOWNLOAD = false;
        }
    }

    private void refreshVersion() {
        // Two quick taps call downLoadApk only once, because the second finds SREFRESH already
        // true.
        if (SREFRESH == false) {
            SREFRESH = true;
            mUpgrade.downLoadApk(mUpgradeUrl);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.fm_back_btn:
            finish();
            break;
        case R.id.fm_refresh:
            if (SFINISHDOWNLOAD) {
                // One install attempt per visit. After onStop clears the flag, returning to the
                // screen allows another.
                if (mIsInstalling==false) {
                    mUpgrade.installApk();
                    mIsInstalling = true;
                }
            } else {
                refreshVersion();
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_about);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResume = true;
        // Checked on every resume, so a download that finished while the screen was hidden
        // relabels the button to install.
        if (SFINISHDOWNLOAD) {
            mRefresh.setText(getString(R.string.install));
            mRefresh.invalidate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsResume = false;
        mIsInstalling=false;
    }

    @Override
    public void finishProgress() {
        // Clears the guard so refreshVersion can start another download.
        SREFRESH = false;
    }

}
