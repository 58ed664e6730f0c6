/*
 * Stand-in for Umeng push's message entity: the one field this project reads.
 */
package com.umeng.message.entity;

public class UMessage {
    public String text;
}
