/*
 * Stand-in: a plain stand-in for the umeng update service, which can't be had (see
 * UmengUpdateAgent).
 */
package com.umeng.update;

/**
 * Describes an available update. The stand-in never has one, so nothing makes this and it
 * holds nothing.
 */
public class UpdateResponse {
}
