package com.ZaldaTo.rec.http;

/**
 * 服务器返回的通用结构 {"result_code": int, "result_msg": string, "result_data": ...}，0 为成功。
 */
public class Result<T> {
    // A reply without result_code is not taken as success (Gson keeps this initial value).
    private int result_code = -1;
    private String result_msg;
    private T result_data;

    public int getResult_code() {
        return result_code;
    }

    public T getResult_data() {
        return result_data;
    }

    public boolean isSuccess() {
        return result_code == 0;
    }

    @Override
    public String toString() {
        return "Result [result_code=" + result_code + ", result_msg=" + result_msg
                + ", result_data=" + result_data + "]";
    }
}
