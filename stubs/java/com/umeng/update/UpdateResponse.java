/*
 * Stand-in for umeng's UpdateResponse: the update an update check found, handed on by MenuUtils to
 * UmengUpdateAgent.showUpdateDialog. The stand-in update check finds none, so it holds nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
