/*
 * Carries one image record: a terminal ID, a time string, a declared length and the image content
 * as a string. Jackson maps it by the exact JSON keys, and bean validation enforces presence on
 * every field.
 */
package com.zenvero.tech.hn.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * The explicit JSON names keep the upper-case keys. Without them, Jackson would derive names such
 * as vmeid and ptime from the getters.
 */
public class JobImg implements Serializable {
    @NotBlank
    @JsonProperty("VMEID")
    private String VMEID;
    @NotBlank
    @JsonProperty("PTime")
    private String PTime;
    /**
     * An Integer cannot be blank, so this field is only checked for null. Nothing here compares
     * ImgLen with the real length of ImgCtx.
     */
    @NotNull
    @JsonProperty("ImgLen")
    private Integer ImgLen;
    @NotBlank
    @JsonProperty("ImgCtx")
    private String ImgCtx;

    public String getVMEID() {
        return VMEID;
    }

    public void setVMEID(String VMEID) {
        this.VMEID = VMEID;
    }

    public String getPTime() {
        return PTime;
    }

    public void setPTime(String PTime) {
        this.PTime = PTime;
    }

    public Integer getImgLen() {
        return ImgLen;
    }

    public void setImgLen(Integer imgLen) {
        ImgLen = imgLen;
    }

    public String getImgCtx() {
        return ImgCtx;
    }

    public void setImgCtx(String imgCtx) {
        ImgCtx = imgCtx;
    }

    /**
     * Prints ImgCtx in full, so a large image produces a very long string.
     */
    @Override
    public String toString() {
        return "JobImg{" +
                "VMEID='" + VMEID + '\'' +
                ", PTime='" + PTime + '\'' +
                ", ImgLen=" + ImgLen +
                ", ImgCtx='" + ImgCtx + '\'' +
                '}';
    }
}
