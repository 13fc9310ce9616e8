package com.welnotix.cert;

/**
 * 資源<br>
 */
public final class R {

    private R() {
    }

    /**
     * 字串
     */
    public static final class string {
        public static final int tmc_dialog_button_apply = 2131690107;

        public static final int tmc_dialog_button_cancel = 2131690108;

        public static final int tmc_dialog_button_ok = 2131690109;

        public static final int tmc_dialog_button_renew = 2131690110;

        public static final int tmc_dialog_message_apply_failed = 2131690111;

        public static final int tmc_dialog_message_apply_ok = 2131690112;

        public static final int tmc_dialog_message_cert_content = 2131690113;

        public static final int tmc_dialog_message_check_cert_expiring = 2131690114;

        public static final int tmc_dialog_message_check_cert_no = 2131690115;

        public static final int tmc_dialog_message_check_failed = 2131690116;

        public static final int tmc_dialog_message_query_cert_expired = 2131690117;

        public static final int tmc_dialog_message_query_cert_expiring = 2131690118;

        public static final int tmc_dialog_message_query_cert_info = 2131690119;

        public static final int tmc_dialog_message_query_cert_no = 2131690120;

        public static final int tmc_dialog_message_renew_failed = 2131690121;

        public static final int tmc_dialog_message_renew_ok = 2131690122;

        public static final int tmc_dialog_progress_message = 2131690123;

        public static final int tmc_dialog_title = 2131690124;

        public static final int tmc_setting_agent_gateway = 2131690126;

        public static final int tmc_setting_com_no = 2131690127;

        public static final int tmc_setting_device_type = 2131690128;

        public static final int tmc_setting_key_length = 2131690129;

        public static final int tmc_setting_web_sn = 2131690130;

        private string() {
        }
    }
}
