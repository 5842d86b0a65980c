package com.solmetor.eyudomesticsdk.core.base.bean;

public class RealNameInfo {

    /**
     * 1: the identify dialog can't be closed until the user has identified.
     */
    public int isForceRealName;
}
