package com.dalralor.x1;

/**
 * Java's answers to the game's Lua scripts; implemented in the library "game" that X1 loads.
 */
public class Channel {
  public static native void sendMessageToLua(String event, String args);
}
