/*
 * Lists the result codes reported to the game. Each constant's ordinal is the number sent, and
 * BusinessException passes it to EventException. Because the codes are ordinals, inserting or
 * reordering constants shifts the code of every constant after that point, so new entries belong
 * at the end.
 */
package com.pridavo.sdk.business

/**
 * Result codes reported to the game (ordinals are the in-process message codes). [resKey] names the
 * string resource with the localized text.
 */
enum class ResultCode(val resKey: String) {
    /**
     * Ordinal 0 is the success code that FullScreenAdModule sends with every successful preload
     * callback.
     */
    Success("stardust_res_text_success"),
    Fail("stardust_res_text_fail"),
    FailWithRetry("stardust_res_text_fail_with_retry"),
    NotReady("stardust_res_text_not_ready"),
    Timeout("stardust_res_text_timeout"),
    Unknown("stardust_res_text_unknown"),
    LoginFail("stardust_res_text_login_fail"),
    LoginCancel("stardust_res_text_login_cancel"),
    LinkAlready("stardust_res_text_link_already"),
    LinkTypeInValid("stardust_res_text_link_type_in_valid"),
    /**
     * Ordinal 10 is sent when a preload ends with no platform ready, and its text is resolved when
     * a show fails.
     */
    AdFail("stardust_res_text_ad_fail"),
    AdRewardFail("stardust_res_text_ad_reward_fail"),
    AdAppOpenStop("stardust_res_text_ad_app_open_stop"),
    ChargeNotSupport("stardust_res_text_charge_not_support"),
    ChargeNotifyDelay("stardust_res_text_charge_notify_delay"),
    ChargeOrderFail("stardust_res_text_charge_order_fail"),
    ChargeParamsError("stardust_res_text_charge_params_error"),
    ChargeProductError("stardust_res_text_charge_product_error"),
    ChargeProductFail("stardust_res_text_charge_product_fail"),
    ChargeTransactionCancel("stardust_res_text_charge_transaction_cancel"),
    ChargeTransactionFail("stardust_res_text_charge_transaction_fail"),
    ChargeTransactionInvalid("stardust_res_text_charge_transaction_invalid"),
    ChargeTransactionTimeout("stardust_res_text_charge_transaction_timeout"),
    ChargeTranscationOwned("stardust_res_text_charge_transcation_owned"),
    ChargeNotItemRestored("stardust_res_text_charge_not_item_restored"),
    TransferDataInvalid("stardust_res_text_transfer_data_invalid"),
    TransferDataNotFound("stardust_res_text_transfer_data_not_found"),
    /**
     * The entries from here on hold text keys for buttons and the exit dialog, yet still take
     * ordinals 27 to 31.
     */
    UIButtonOK("stardust_res_text_ui_button_ok"),
    UIButtonCancel("stardust_res_text_ui_button_cancel"),
    UIDownloadFromAppStore("stardust_res_text_ui_download_from_app_store"),
    UIExitTitle("stardust_res_text_ui_exit_title"),
    UIExitContent("stardust_res_text_ui_exit_content");
}
