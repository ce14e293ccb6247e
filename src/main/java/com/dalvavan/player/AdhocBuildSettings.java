package com.dalvavan.player;

/**
 * BugSense の API Key をまとめるクラス。
 */
public final class AdhocBuildSettings {

    /**
     * BugSense の API Key。
     */
    public static final String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";

    /**
     * このクラスはインスタンスを生成しない。
     */
    private AdhocBuildSettings() {
    }

}
