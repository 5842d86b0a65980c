package com.solmetor.eyudomesticsdk.sdk.controller;

/**
 * The SDK's entry class; EyuPlayerHelp.getInstance() locks on it.
 */
public class EyuPtSDK {
}
