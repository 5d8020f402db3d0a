/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): the answer slot of one DNS lookup. */
package io.nekohasekai.libbox;

public final class ExchangeContext {
    private int errorCode = -1;
    private String result;

    public void errorCode(int code) { errorCode = code; }

    /** Addresses, one per line. */
    public void success(String result) { this.result = result; }

    public int getErrorCode() { return errorCode; }

    public String getResult() { return result; }
}
