// Stand-in for the account SDK (com.baidu.sapi2): the settings SapiAccountManager.init takes.
package com.baidu.sapi2;

import android.content.Context;

import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.sapi2.utils.enums.LoginShareStrategy;
import com.baidu.sapi2.utils.enums.Switch;

/**
 * Account SDK settings. The stand-in signs in locally, so it keeps only the context (for its
 * preferences) and the skin (the login form's style sheet); the other settings have no effect.
 */
public class SapiConfiguration {
    final Context context;
    final String skin;

    private SapiConfiguration(Builder builder) {
        context = builder.context;
        skin = builder.skin;
    }

    /** Options for SMS login. */
    public static class SmsLoginConfig {
        public SmsLoginConfig(Switch first, Switch second, Switch third) {
        }
    }

    /** Builds a SapiConfiguration. */
    public static class Builder {
        private final Context context;
        private String skin;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /** Product line, app id and app key; unused by the local sign-in. */
        public Builder setProductLineInfo(String tpl, String appId, String appKey) {
            return this;
        }

        /** How sign-ins are shared between apps; the stand-in shares none. */
        public Builder initialShareStrategy(LoginShareStrategy strategy) {
            return this;
        }

        /** SMS login options; the stand-in has no SMS login. */
        public Builder smsLoginConfig(SmsLoginConfig config) {
            return this;
        }

        /** URL of the style sheet for the login form. */
        public Builder skin(String skinUrl) {
            skin = skinUrl;
            return this;
        }

        /** Debug mode; the stand-in logs the same either way. */
        public Builder debug(boolean debug) {
            return this;
        }

        /** Server environment; the stand-in talks to no server. */
        public Builder setRuntimeEnvironment(Domain domain) {
            return this;
        }

        public SapiConfiguration build() {
            return new SapiConfiguration(this);
        }
    }
}
