// Stand-in for the RongCloud IM kit: the conversation screen. It shows only whom the conversation
// is with (no messages).
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

/** Conversation for a rong://<package>/conversation/<type>?targetId=..&title=.. uri. */
public class ConversationFragment extends Fragment {
    private Uri uri;
    private TextView nameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        nameView = new TextView(inflater.getContext());
        showTarget();
        return nameView;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
        if (nameView != null) {
            showTarget();
        }
    }

    /** Shows the target's cached user name, else the uri's title, else the target id. */
    private void showTarget() {
        if (uri == null) {
            return;
        }
        String targetId = uri.getQueryParameter("targetId");
        UserInfo info = RongIM.getInstance().getUserInfo(targetId);
        String name = info != null ? info.getName() : null;
        if (TextUtils.isEmpty(name)) {
            name = uri.getQueryParameter("title");
        }
        if (TextUtils.isEmpty(name)) {
            name = targetId;
        }
        nameView.setText(name);
    }
}
