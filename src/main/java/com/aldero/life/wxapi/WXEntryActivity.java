/*
 * Receives WeChat's answer to a login (SendAuth) request, the same way WXPayEntryActivity receives
 * a pay answer.
 */
package com.aldero.life.wxapi;

public class WXEntryActivity extends WXPayEntryActivity {}
