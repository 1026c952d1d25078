package com.zenvero.tech.hn.entity;

/**
 * An answer of the API, and of the province platform: resultCode "0" for success, "1" with errorMsg
 * for a failure, and the data asked for.
 */
public class Result {
    private String resultCode;
    private String errorMsg;
    private Object data;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
