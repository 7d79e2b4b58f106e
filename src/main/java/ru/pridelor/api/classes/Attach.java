/*
 * Holds one attachment as a small and a large image source plus its BB code. Each source getter
 * falls back to the other source when its own is empty.
 */
package ru.pridelor.api.classes;

import android.text.TextUtils;

import java.io.Serializable;

public class Attach implements Serializable {
    private String littleSrc;
    private String bigSrc;
    private String bbCode;

    public String getLittleSrc() {
        return !TextUtils.isEmpty(littleSrc) ? littleSrc : bigSrc;
    }

    public void setLittleSrc(String little) {
        this.littleSrc = little;
    }

    public String getBigSrc() {
        return !TextUtils.isEmpty(bigSrc) ? bigSrc : littleSrc;
    }

    public void setBigSrc(String big) {
        this.bigSrc = big;
    }

    public String getBbCode() {
        return bbCode;
    }

    public void setBbCode(String bbCode) {
        this.bbCode = bbCode;
    }

}
