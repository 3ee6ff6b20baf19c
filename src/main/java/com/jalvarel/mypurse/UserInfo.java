package com.jalvarel.mypurse;

/**
 * 用户信息
 */
public class UserInfo {
}
